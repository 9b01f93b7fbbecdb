package com.talrovan.ilo001.operations;

import android.content.Context;

import com.talrovan.ilo001.model.BadHTTPStatusCodeException;
import com.talrovan.ilo001.model.Model;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * Posts the delegate's form fields to the delegate's address with the global HTTP client, whose
 * cookie store carries the login session. The reply body becomes the String result; a failed post
 * leaves an empty one.
 */
public class PostOperation extends BaseOperation implements Operation {

	private PostOperationDelegate mPostOperationDelegate;

	public PostOperation(Context context) {
		super(context);
	}

	public void setPostOperationDelegate(PostOperationDelegate postOperationDelegate) {
		mPostOperationDelegate = postOperationDelegate;
	}

	@Override
	protected void innerExecute() throws Exception {
		setResult("");
		HttpPost post = new HttpPost(mPostOperationDelegate.getServerAddress());
		post.setEntity(new UrlEncodedFormEntity(mPostOperationDelegate.getRequestData(), "UTF-8"));
		HttpResponse response = Model.getInstance().getGlobalHttpClient().execute(post);
		try {
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				throw new BadHTTPStatusCodeException(statusCode, getName() + " got HTTP status " + statusCode);
			}
			setResult(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} finally {
			EntityUtils.consume(response.getEntity());
		}
	}
}
