/*
 * Callback that Reachability invokes with the new connection state whenever it changes.
 */
package com.talrovan.ilo001.model;

public interface OnReachabilityChangeListener
{
	void onReachabilityChange(boolean b);
}
