/*
 * Keeps a per-locator history of timed positions and of the path segments joining consecutive
 * positions, loaded from a server as a refresh operation. getRequestData describes the date window
 * to fetch, and parseReply merges each reply into the stored maps. Before each notification it
 * fills the removed or inserted fields, so observers read the change through the getters;
 * afterwards the fields go back to null. As an observer of Locators and of each Locator, it also
 * announces a locator's whole stored history as inserted or removed when its active flag flips.
 */
package com.talrovan.ilo001.model.positions;

import android.content.Context;

import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.locators.Locator;
import com.talrovan.ilo001.model.locators.Locators;
import com.talrovan.ilo001.operations.RefreshOperationDelegate;
import com.talrovan.ilo001.operations.ReplyParseException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PositionHistory extends Observable implements RefreshOperationDelegate, Observer {

    /**
     * Sent as the quantity limit; parseReply compares the reply's total count with the number of
     * positions returned to set the exceeded flag.
     */
    private static final String MAX_POSITIONS = "50";
    /**
     * Used as the upper bound while mToCurrentDate is set, so the window stays open-ended instead
     * of ending at the moment the flag was set.
     */
    private static final String SERVER_MAX_DATE = "2038-01-01 00:00:01";
    private String mServerAddress;
    /**
     * Inner maps are ordered by time, which the headMap and tailMap trimming in parseReply relies
     * on.
     */
    private Map<Integer, NavigableMap<Calendar, Position>> mPositionsByLocatorId;
    /**
     * Each path is keyed by its start time, the time of the earlier of its two positions, so n
     * stored positions give n-1 paths.
     */
    private Map<Integer, NavigableMap<Calendar, LocatorPath>> mPathsByLocatorId;
    /**
     * True when the server reported more positions for a locator than it returned.
     */
    private Map<Integer, Boolean> mHistoryExceedByLocatorId;
    /**
     * Snapshots of each locator as last seen, compared in refreshLocator to detect changes to the
     * active flag.
     */
    private Map<Integer, Locator> mPreviousLocatorsById;
    /**
     * These four fields are only non-null while notifyObservers runs.
     */
    private NavigableMap<Calendar, Position> mRemovedPositions = null;
    private NavigableMap<Calendar, Position> mInsertedPositions = null;
    private NavigableMap<Calendar, LocatorPath> mRemovedPaths = null;
    private NavigableMap<Calendar, LocatorPath> mInsertedPaths = null;
    private Calendar mToDate = Calendar.getInstance();
    private boolean mToCurrentDate = true;
    /**
     * The constructor and resetAll move this back one hour, giving a default window of the last
     * hour.
     */
    private Calendar mFromDate = Calendar.getInstance();

    public Calendar getFromDate() {
        return mFromDate;
    }

    public void setFromDate(Calendar fromDate) {
        mFromDate = fromDate;
    }

    public Calendar getToDate() {
        return mToDate;
    }

    public void setToDate(Calendar toDate) {
        mToDate = toDate;
    }

    public boolean isToCurrentDate() {
        return mToCurrentDate;
    }

    public void setToCurrentDate(boolean toCurrentDate) {
        mToCurrentDate = toCurrentDate;
        // Resets the end date to now whatever value is passed.
        mToDate.setTime(Calendar.getInstance().getTime());
    }

    public Map<Integer, NavigableMap<Calendar, Position>> getPositionsByLocatorId() {
        return mPositionsByLocatorId;
    }

    public Map<Integer, NavigableMap<Calendar, LocatorPath>> getPathsByLocatorId() {
        return mPathsByLocatorId;
    }

    public Map<Integer, Boolean> getHistoryExceedByLocatorId() {
        return mHistoryExceedByLocatorId;
    }

    public PositionHistory(String serverAddress) {
        mFromDate.add(Calendar.HOUR_OF_DAY, -1);
        mServerAddress = serverAddress;
        mPositionsByLocatorId = new TreeMap<>();
        mPathsByLocatorId = new TreeMap<>();
        mHistoryExceedByLocatorId = new TreeMap<>();
        mPreviousLocatorsById = new TreeMap<>();
    }

    public NavigableMap<Calendar, Position> getRemovedPositions() {
        return mRemovedPositions;
    }

    public NavigableMap<Calendar, Position> getInsertedPositions() {
        return mInsertedPositions;
    }

    public NavigableMap<Calendar, LocatorPath> getRemovedPaths() {
        return mRemovedPaths;
    }

    public NavigableMap<Calendar, LocatorPath> getInsertedPaths() {
        return mInsertedPaths;
    }

    @Override
    public String getServerAddress() {
        return mServerAddress;
    }

    @Override
    public List<NameValuePair> getRequestData() {
        List<NameValuePair> requestData = new ArrayList<NameValuePair>(5);
        requestData.add(new BasicNameValuePair("action", "get"));
        requestData.add(new BasicNameValuePair("desc", "positions"));
        requestData.add(new BasicNameValuePair("from", Model.getInstance().getServerDateFormat().format(mFromDate.getTime())));
        if (mToCurrentDate) {
            requestData.add(new BasicNameValuePair("to", SERVER_MAX_DATE));
        } else {
            requestData.add(new BasicNameValuePair("to", Model.getInstance().getServerDateFormat().format(mToDate.getTime())));
        }
        requestData.add(new BasicNameValuePair("quantity", MAX_POSITIONS));
        return requestData;
    }

    @Override
    public synchronized void parseReply(Context context, String reply) throws ReplyParseException {
        NavigableMap<Calendar, Position> reusablePositions, newPositions;
        NavigableMap<Calendar, LocatorPath> reusablePaths;
        // Drops any changed state left from earlier, so only changes found in this reply trigger
        // notifications.
        clearChanged();

        // Copied so one extra notification can be sent at the end if any exceeded flag changed.
        Map<Integer, Boolean> oldHistoryExceedByLocatorId = new TreeMap<>(mHistoryExceedByLocatorId);
        try {
            JSONObject root = new JSONObject(reply);
            Iterator<String> i = root.keys();
            while (i.hasNext()) {
                String locatorIdStr = i.next();
                Integer locatorId = Integer.valueOf(locatorIdStr);
                JSONObject locatorDictionary = root.getJSONObject(locatorIdStr);
                // The count is read as a string and parsed; a non-numeric value throws, and the
                // catch below wraps it in ReplyParseException.
                Integer positionCount = Integer.valueOf(locatorDictionary.getString("total_position_count"));
                // optJSONArray yields null when the key is missing, which is handled as a reply
                // with no positions.
                JSONArray positionsDataArray = locatorDictionary.optJSONArray("positions");

                if (!mPositionsByLocatorId.containsKey(locatorId)) {
                    setChanged();
                    reusablePositions = new TreeMap<>();
                    reusablePaths = new TreeMap<>();
                    mPositionsByLocatorId.put(locatorId, reusablePositions);
                    mPathsByLocatorId.put(locatorId, reusablePaths);
                    mHistoryExceedByLocatorId.put(locatorId, false);
                } else {
                    reusablePositions = mPositionsByLocatorId.get(locatorId);
                    reusablePaths = mPathsByLocatorId.get(locatorId);
                }

                newPositions = new TreeMap<>();
                if (positionsDataArray != null) {
                    // For example, a total of 120 with 50 positions returned sets the flag to
                    // true.
                    mHistoryExceedByLocatorId.put(locatorId, positionCount > positionsDataArray.length());

                    for (int j = 0; j < positionsDataArray.length(); j++) {
                        JSONObject positionDataDictionary = positionsDataArray.getJSONObject(j);
                        Position reusablePosition = new Position(context, positionDataDictionary, locatorId);
                        // Keyed by time, so two reply entries with the same time leave only the
                        // later one.
                        newPositions.put(reusablePosition.getTime(), reusablePosition);
                    }
                } else {
                    mHistoryExceedByLocatorId.put(locatorId, false);
                }

                // An empty reply for a locator clears its whole stored history.
                if (newPositions.size() == 0) {
                    if (reusablePositions.size() != 0) {
                        if (Model.getInstance().getLocators().getLocatorsById().get(locatorId).isActive()) {
                            setChanged();
                            // Observers get the live maps, so they must read them before the clear
                            // below empties them.
                            mRemovedPositions = reusablePositions;
                            mRemovedPaths = reusablePaths;
                            notifyObservers();
                        }

                        reusablePositions.clear();
                        reusablePaths.clear();

                        mRemovedPositions = null;
                        mRemovedPaths = null;
                        clearChanged();
                    }
                } else {
                    // Stored positions outside the new time range are dropped. For example, with
                    // stored times 10, 20, 30, 40 and new times 20, 30, the removed positions are
                    // 10 and 40. The removed paths are 10→20 and 30→40; tailMap is inclusive for
                    // paths because the path keyed at the last new time leads to a dropped
                    // position.
                    mRemovedPositions = new TreeMap<>(reusablePositions.headMap(newPositions.firstKey(), false));
                    mRemovedPaths = new TreeMap<>(reusablePaths.headMap(newPositions.firstKey(), false));

                    mRemovedPositions.putAll(reusablePositions.tailMap(newPositions.lastKey(), false));
                    mRemovedPaths.putAll(reusablePaths.tailMap(newPositions.lastKey(), true));

                    if (mRemovedPositions.size() != 0 || mRemovedPaths.size() != 0) {
                        if (Model.getInstance().getLocators().getLocatorsById().get(locatorId).isActive()) {
                            setChanged();
                            notifyObservers();
                        }

                        for (Calendar c : mRemovedPositions.keySet()) {
                            reusablePositions.remove(c);
                        }
                        for (Calendar c : mRemovedPaths.keySet()) {
                            reusablePaths.remove(c);
                        }
                    }

                    mRemovedPositions = null;
                    mRemovedPaths = null;
                    clearChanged();
                }

                // Runs only when the reply holds more positions than remain stored after trimming,
                // so a reply of equal size adds nothing.
                if (reusablePositions.size() < newPositions.size()) {
                    if (reusablePositions.size() != 0) {
                        // The newest stored position loses its current mark; after the merge, the
                        // newest position overall gets it.
                        reusablePositions.lastEntry().getValue().setCurrent(false, context);
                    }
                    setChanged();

                    if (reusablePositions.size() == 0) {
                        mInsertedPositions = newPositions;
                        mInsertedPaths = createPathMap(locatorId, newPositions);
                    } else {
                        // New positions before and after the stored range are added. For example,
                        // with stored 20, 30 and new 20, 30, 40, 50, the inserted positions are 40
                        // and 50. Inclusive tailMap(30) yields the paths 30→40 and 40→50, so the
                        // new segment joins the stored history.
                        mInsertedPositions = new TreeMap<>(newPositions.headMap(reusablePositions.firstKey(), false));
                        mInsertedPaths = createPathMap(locatorId, newPositions.headMap(reusablePositions.firstKey(), true));

                        mInsertedPositions.putAll(newPositions.tailMap(reusablePositions.lastKey(), false));
                        mInsertedPaths.putAll(createPathMap(locatorId, newPositions.tailMap(reusablePositions.lastKey(), true)));
                    }

                    reusablePositions.putAll(mInsertedPositions);
                    reusablePaths.putAll(mInsertedPaths);

                    reusablePositions.lastEntry().getValue().setCurrent(true, context);

                    if (Model.getInstance().getLocators().getLocatorsById().get(locatorId).isActive()) {
                        notifyObservers();
                    }

                    mInsertedPositions = null;
                    mInsertedPaths = null;
                    clearChanged();
                }
            }

            // Sent even when no positions changed, so observers can update how they show that the
            // history was cut short.
            if (!oldHistoryExceedByLocatorId.equals(mHistoryExceedByLocatorId)) {
                setChanged();
                notifyObservers();
            }
        } catch (JSONException e) {
            throw new ReplyParseException(e);
        } catch (ParseException e) {
            throw new ReplyParseException(e);
        } catch (Exception e) {
            throw new ReplyParseException(e);
        }
    }

    /**
     * Builds one LocatorPath for each pair of consecutive keys, keyed by the earlier time; the
     * first key has no predecessor and is skipped. For example, times 10, 20, 30 give the paths
     * 10→20 and 20→30, while zero or one position gives an empty map.
     */
    private NavigableMap<Calendar, LocatorPath> createPathMap(Integer locatorId, NavigableMap<Calendar, Position> positions) {
        NavigableMap<Calendar, LocatorPath> paths = new TreeMap<>();
        Iterator<Calendar> iterator = positions.keySet().iterator();

        if (iterator.hasNext()) {
            iterator.next();
            while (iterator.hasNext()) {
                Calendar endTime = iterator.next();
                // lowerKey returns the key just before endTime, which is the previous position in
                // the map.
                Calendar startTime = positions.lowerKey(endTime);
                paths.put(startTime, new LocatorPath(startTime, positions.get(startTime).getPoint(),
                                                     endTime, positions.get(endTime).getPoint(), locatorId));
            }
        }

        return paths;
    }

    public void refreshLocators(Set<Integer> locatorIds) {
        for (Integer locatorId : locatorIds) {
            // The locator is fetched by id and passed to refreshLocator, which dereferences it.
            Locator locator = Model.getInstance().getLocators().getLocatorsById().get(locatorId);
            refreshLocator(locator);
        }
    }

    public synchronized void refreshLocator(Locator newLocator) {
        Locator previousLocator = mPreviousLocatorsById.get(newLocator.getLocatorId());

        // On first sight, registers for the locator's own changes and announces any stored history
        // as inserted if the locator is active.
        if (previousLocator == null) {
            newLocator.addObserver(this);
            if (newLocator.isActive()) {
                mInsertedPositions = mPositionsByLocatorId.get(newLocator.getLocatorId());
                mInsertedPaths = mPathsByLocatorId.get(newLocator.getLocatorId());
                if (mInsertedPositions != null || mInsertedPaths != null) {
                    setChanged();
                }
            }
        } else if (newLocator.isActive() && !previousLocator.isActive()) {
            setChanged();
            mInsertedPositions = mPositionsByLocatorId.get(newLocator.getLocatorId());
            mInsertedPaths = mPathsByLocatorId.get(newLocator.getLocatorId());
        } else if (!newLocator.isActive() && previousLocator.isActive()) {
            setChanged();
            mRemovedPositions = mPositionsByLocatorId.get(newLocator.getLocatorId());
            mRemovedPaths = mPathsByLocatorId.get(newLocator.getLocatorId());
        }
        // Called on every path, but Observable sends nothing unless setChanged was called above.
        notifyObservers();

        mInsertedPositions = null;
        mInsertedPaths = null;
        mRemovedPositions = null;
        mRemovedPaths = null;
        clearChanged();

        // Stored as a clone so the next call compares against the state seen now.
        mPreviousLocatorsById.put(newLocator.getLocatorId(), (Locator) newLocator.clone());
    }

    /**
     * Sends no notification; once the snapshots are cleared, the next refreshLocator treats each
     * locator as new, and Observable.addObserver ignores an observer that is already registered.
     */
    public void resetAll() {
        mToDate = Calendar.getInstance();
        mToCurrentDate = true;
        mFromDate = Calendar.getInstance();
        mFromDate.add(Calendar.HOUR_OF_DAY, -1);
        mPositionsByLocatorId.clear();
        mPathsByLocatorId.clear();
        mPreviousLocatorsById.clear();
        mHistoryExceedByLocatorId.clear();
    }

    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof Locators) {
            Locators locators = (Locators) o;
            refreshLocators(locators.getLocatorsById().keySet());
        }
        if (o instanceof Locator) {
            refreshLocator((Locator) o);
        }
    }

}
