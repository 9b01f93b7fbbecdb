/*
 * Supplies the server address and the form parameters that a post request sends.
 */
package com.talrovan.ilo001.operations;

import java.util.List;

import org.apache.http.NameValuePair;

public interface PostOperationDelegate {

	String getServerAddress();

	List<NameValuePair> getRequestData();
}
