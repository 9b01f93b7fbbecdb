/*
 * Holds the contacts a locator can choose from, keyed by contact id and filled from a server
 * reply. getRequestData describes the fetch. parseReply merges the JSON array into the map, adding
 * new Contact objects or refreshing existing ones, and then notifies observers with the map. Each
 * parsed reply leaves a placeholder contact with id 0, named from a string resource, in the map.
 */
package com.talrovan.ilo001.model.contacts;

import android.content.Context;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.operations.RefreshOperationDelegate;
import com.talrovan.ilo001.operations.ReplyParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailableContacts extends Observable implements RefreshOperationDelegate {
    private String mServerAddress;
    private Integer mLocatorId;
    // Contacts missing from a later reply are kept in the map.
    private Map<Integer, Contact> mAvailableContactsById;

    public Integer getLocatorId() {
        return mLocatorId;
    }

    public Map<Integer, Contact> getAvailableContactsById() {
        return mAvailableContactsById;
    }

    @Override
    public String getServerAddress() {
        return mServerAddress;
    }

    public AvailableContacts(final Integer locatorId, final String serverAddress) {
        mServerAddress = serverAddress;
        mLocatorId = locatorId;
        mAvailableContactsById = new TreeMap<Integer, Contact>();
    }

    @Override
    public List<NameValuePair> getRequestData() {
        List<NameValuePair> requestData = new ArrayList<NameValuePair>(3);
        requestData.add(new BasicNameValuePair("action", "get"));
        requestData.add(new BasicNameValuePair("desc", "contacts"));
        requestData.add(new BasicNameValuePair("locator_id", mLocatorId.toString()));
        return requestData;
    }

    @Override
    public void parseReply(Context context, String reply) throws ReplyParseException {
        // Starts from a clean changed flag, so only changes made by this reply trigger observers.
        clearChanged();
        try {
            if ("".equals(reply) || "null".equals(reply)) // An empty or "null"
                                                          // reply leaves only
                                                          // the "no one"
                                                          // contact.
            {
                // Clearing and re-adding always marks the map changed, even if it already held
                // just the placeholder.
                mAvailableContactsById.clear();
                setChanged();
                Contact contact = new Contact(0, mLocatorId, context.getString(R.string.contact_no_one));
                mAvailableContactsById.put(0, contact);
            } else {
                // Re-adds the placeholder only if it is absent, so a reply that omits id 0 still
                // leaves it available.
                if (!mAvailableContactsById.containsKey(0)) {
                    setChanged();
                    Contact contact = new Contact(0, mLocatorId, context.getString(R.string.contact_no_one));
                    mAvailableContactsById.put(0, contact);
                }
                JSONArray root = new JSONArray(reply);
                for (int i = 0; i < root.length(); i++) {
                    JSONObject availableContactsDictionary = root.getJSONObject(i);
                    Integer contactId = availableContactsDictionary.getInt("id");
                    // Existing contacts are refreshed in place. This notifies that Contact's own
                    // observers but does not mark this map changed; only additions do.
                    Contact contact = mAvailableContactsById.get(contactId);
                    if (contact == null) {
                        setChanged();
                        contact = new Contact(availableContactsDictionary);
                        mAvailableContactsById.put(contactId, contact);
                    } else {
                        contact.refresh(availableContactsDictionary);
                    }
                }
            }
        } catch (JSONException e) {
            throw new ReplyParseException(e);
        } finally {
            // Also runs after a JSONException, so contacts added before the bad element are still
            // reported.
            notifyObservers(mAvailableContactsById);
        }
    }
}
