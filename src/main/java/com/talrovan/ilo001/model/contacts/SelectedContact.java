/*
 * Tracks which contact id is selected as the emergency contact for a locator and keeps it in step
 * with a server. parseReply reads the id from a fetch reply and notifies observers with it when it
 * differs. setSelectedContactId stores a new id locally and posts it asynchronously through a
 * separate delegate. Both paths share mContactId, which stays null until one of them runs.
 */
package com.talrovan.ilo001.model.contacts;

import android.content.Context;

import com.talrovan.ilo001.operations.Operation;
import com.talrovan.ilo001.operations.OperationCreator;
import com.talrovan.ilo001.operations.PostOperationDelegate;
import com.talrovan.ilo001.operations.RefreshOperationDelegate;
import com.talrovan.ilo001.operations.ReplyParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SelectedContact extends Observable implements RefreshOperationDelegate {
    private Integer mLocatorId;
    /**
     * Null until the first reply or setter call. The post delegate reads it when it builds its
     * request.
     */
    private Integer mContactId;
    private String mServerAddress;

    public Integer getLocatorId() {
        return mLocatorId;
    }

    public Integer getContactId() {
        return mContactId;
    }

    /**
     * The local value is set before the post is created, so the delegate sends the new id.
     * Observers are not notified here.
     */
    public void setSelectedContactId(Context context, final Integer contactId) {
        mContactId = contactId;
        Operation op = OperationCreator.createPostOperation(context, setSelectedContactIdDelegate, this.getClass()
                .getSimpleName() + ".setSelectedContactId.post");
        op.executeAsynchrone();
    }

    public SelectedContact(final Integer locatorId, final String serverAddress) {
        mServerAddress = serverAddress;
        mLocatorId = locatorId;
    }

    @Override
    public String getServerAddress() {
        return mServerAddress;
    }

    @Override
    public List<NameValuePair> getRequestData() {
        List<NameValuePair> requestData = new ArrayList<NameValuePair>(3);
        requestData.add(new BasicNameValuePair("action", "get"));
        requestData.add(new BasicNameValuePair("desc", "emergency contact id"));
        requestData.add(new BasicNameValuePair("locator_id", mLocatorId.toString()));
        return requestData;
    }

    // The reply is the selected contact id as plain text
    @Override
    public void parseReply(Context context, String reply) throws ReplyParseException {
        clearChanged();
        try {
            // Integer.valueOf does not trim, so a reply such as "12" works but "12\n" or an empty
            // reply throws NumberFormatException.
            Integer newContactId = Integer.valueOf(reply);
            // The first parsed id always counts as a change.
            if (mContactId == null) {
                setChanged();
                mContactId = newContactId;
            } else if (!mContactId.equals(newContactId)) {
                setChanged();
                mContactId = newContactId;
            }
            // Observers receive the id only when it differed, so an unchanged id notifies no one.
            notifyObservers(mContactId);
        } catch (Exception e) {
            // Catches any exception, including one thrown by an observer during notification, and
            // wraps it.
            throw new ReplyParseException(e);
        }
    }

    /**
     * Builds the set request with four fields, adding contact_id to the three fixed ones.
     */
    private final PostOperationDelegate setSelectedContactIdDelegate = new PostOperationDelegate() {

        @Override
        public String getServerAddress() {
            return mServerAddress;
        }

        @Override
        public List<NameValuePair> getRequestData() {
            List<NameValuePair> requestData = new ArrayList<NameValuePair>(4);
            requestData.add(new BasicNameValuePair("action", "set"));
            requestData.add(new BasicNameValuePair("desc", "emergency contact id"));
            requestData.add(new BasicNameValuePair("locator_id", mLocatorId.toString()));
            requestData.add(new BasicNameValuePair("contact_id", mContactId.toString()));
            return requestData;
        }
    };
}
