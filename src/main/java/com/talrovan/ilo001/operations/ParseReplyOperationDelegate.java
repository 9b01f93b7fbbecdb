/*
 * Contract for turning a server reply string into model data, failing with ReplyParseException.
 */
package com.talrovan.ilo001.operations;

import android.content.Context;

public interface ParseReplyOperationDelegate {

	void parseReply(Context context, String reply) throws ReplyParseException;
}
