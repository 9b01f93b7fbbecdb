/*
 * Keeps a per-locator map from alert type id to an enabled flag, which is read from and written to
 * a server through request delegates. The constructor seeds the map with every alert type id from
 * the model's AlertTypes, all false. parseReply then flips flags to match a fetched list and
 * notifies observers with the map. The setters change the map first and then post the whole
 * enabled set asynchronously. The same map is shared by the fetch path, the post delegate and
 * callers of getAlertEnabledStateById.
 */
package com.talrovan.ilo001.model.alerts;

import android.content.Context;

import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.operations.Operation;
import com.talrovan.ilo001.operations.OperationCreator;
import com.talrovan.ilo001.operations.PostOperationDelegate;
import com.talrovan.ilo001.operations.RefreshOperationDelegate;
import com.talrovan.ilo001.operations.ReplyParseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class EnabledAlertTypes extends Observable implements RefreshOperationDelegate {
    private String mServerAddress;
    private Integer mLocatorId;
    private Map<Integer, Boolean> mAlertEnabledStateById;

    public Integer getLocatorId() {
        return mLocatorId;
    }

    public Map<Integer, Boolean> getAlertEnabledStateById() {
        return mAlertEnabledStateById;
    }

    @Override
    public String getServerAddress() {
        return mServerAddress;
    }

    /**
     * Every alert type starts disabled until a reply says otherwise. The ids are copied once here,
     * so alert types added to AlertTypes later are not in this map.
     */
    public EnabledAlertTypes(final Integer locatorId, final String serverAddress) {
        mServerAddress = serverAddress;
        mLocatorId = locatorId;
        Model model = Model.getInstance();
        AlertTypes alertTypes = model.getAlertTypes();
        // A TreeMap, so iteration, and with it the order of the posted alerts_id[] entries,
        // follows ascending id.
        mAlertEnabledStateById = new TreeMap<Integer, Boolean>();
        Iterator<Integer> i = alertTypes.getAlertTypesById().keySet().iterator();
        while (i.hasNext()) {
            Integer alertTypeId = i.next();
            mAlertEnabledStateById.put(alertTypeId, Boolean.FALSE);
        }
    }

    /**
     * Builds the set request from the current map, so the map must be updated before the post is
     * created, as both setters do.
     */
    private final PostOperationDelegate setAlertEnabledStateDelegate = new PostOperationDelegate() {

        @Override
        public String getServerAddress() {
            return mServerAddress;
        }

        @Override
        public List<NameValuePair> getRequestData() {
            List<NameValuePair> requestData = new ArrayList<NameValuePair>();
            requestData.add(new BasicNameValuePair("action", "set"));
            requestData.add(new BasicNameValuePair("desc", "alert setting"));
            requestData.add(new BasicNameValuePair("locator_id", mLocatorId.toString()));
            // Only enabled alert types are sent
            Iterator<Integer> i = mAlertEnabledStateById.keySet().iterator();
            while (i.hasNext()) {
                Integer alertTypeId = i.next();
                // For a map {1=true, 2=false, 4=true} this adds alerts_id[]=1 and alerts_id[]=4.
                // With nothing enabled, only the three fixed fields are sent.
                boolean alertEnabledState = mAlertEnabledStateById.get(alertTypeId);
                if (alertEnabledState) {
                    requestData.add(new BasicNameValuePair("alerts_id[]", alertTypeId.toString()));
                }
            }
            return requestData;
        }
    };

    /**
     * Merges the given flags into the local map before posting, so the delegate sends the merged
     * state; ids not yet in the map are added. Observers are not notified here, since only
     * parseReply notifies.
     */
    public void setAlertEnabledStates(Context context, final Map<Integer, Boolean> alertEnabledStates) {
        mAlertEnabledStateById.putAll(alertEnabledStates);
        Operation op = OperationCreator.createPostOperation(context, setAlertEnabledStateDelegate, this.getClass()
                .getSimpleName() + ".setAlertEnabledState.post");
        op.executeAsynchrone();
    }

    /**
     * Single-id variant, but the post still sends every enabled id, not just this one. Both
     * setters pass the same operation name.
     */
    public void setAlertEnabledState(Context context, Integer alertTypeId, boolean alertEnabledState) {
        mAlertEnabledStateById.put(alertTypeId, alertEnabledState);
        Operation op = OperationCreator.createPostOperation(context, setAlertEnabledStateDelegate, this.getClass()
                .getSimpleName() + ".setAlertEnabledState.post");
        op.executeAsynchrone();
    }

    /**
     * Fetch request for this locator's enabled alert ids, answered through parseReply.
     */
    @Override
    public List<NameValuePair> getRequestData() {
        List<NameValuePair> requestData = new ArrayList<NameValuePair>(3);
        requestData.add(new BasicNameValuePair("action", "get"));
        requestData.add(new BasicNameValuePair("desc", "enabled alerts id"));
        requestData.add(new BasicNameValuePair("locator_id", mLocatorId.toString()));
        return requestData;
    }

    @Override
    public void parseReply(Context context, String reply) throws ReplyParseException {
        try {
            if ("".equals(reply) || "null".equals(reply)) // An empty or "null"
                                                          // reply disables
                                                          // every alert type.
            {
                // Only ids that are currently true are flipped, so setChanged is called only for
                // an id whose state actually changes.
                Iterator<Integer> i = mAlertEnabledStateById.keySet().iterator();
                while (i.hasNext()) {
                    Integer alertTypeId = i.next();
                    boolean oldEnabledState = mAlertEnabledStateById.get(alertTypeId);
                    if (oldEnabledState) {
                        setChanged();
                        mAlertEnabledStateById.put(alertTypeId, false);
                    }
                }
                return;
            } else {
                JSONArray root = new JSONArray(reply);
                Set<Integer> enabledAlertTypeIds = new TreeSet<Integer>();
                for (int index = 0; index < root.length(); index++) {
                    // getInt throws JSONException for a non-numeric element, which surfaces as
                    // ReplyParseException.
                    enabledAlertTypeIds.add(root.getInt(index));
                }
                // Only ids already in the map are considered, and ids in the reply that the map
                // lacks are ignored. Example: the map {1=false, 2=true, 3=false} and the reply
                // [1,5] give {1=true, 2=false, 3=false}, and 5 is dropped.
                Iterator<Integer> i = mAlertEnabledStateById.keySet().iterator();
                while (i.hasNext()) {
                    Integer alertTypeId = i.next();
                    boolean newEnabledState = enabledAlertTypeIds.contains(alertTypeId);
                    boolean oldEnabledState = mAlertEnabledStateById.get(alertTypeId);
                    if (oldEnabledState && !newEnabledState) {
                        setChanged();
                        mAlertEnabledStateById.put(alertTypeId, false);
                    } else if (!oldEnabledState && newEnabledState) {
                        setChanged();
                        mAlertEnabledStateById.put(alertTypeId, true);
                    }
                }
            }
        } catch (JSONException e) {
            throw new ReplyParseException(e);
        } finally {
            // Runs on success, on the empty-reply return and after a parse error. Observable calls
            // observers only when a flip has set the changed flag, and then clears it.
            notifyObservers(mAlertEnabledStateById);
        }
    }
}
