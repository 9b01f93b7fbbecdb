/*
 * Joins both delegate roles, so one object can serve both a post and the parse of its reply.
 */
package com.talrovan.ilo001.operations;

public interface RefreshOperationDelegate extends PostOperationDelegate, ParseReplyOperationDelegate {
}
