/*
 * Turns a beacon's schedules into form-field POST requests and back. A fetch sends action
 * get_schedules with the beacon id as watchtower_id, parses the JSON array reply into
 * BeaconSchedule objects and refills mBeaconSchedules, the same list object that getSchedules
 * returns. A save sends add_schedules or update_schedules, chosen by the schedule id, with the
 * schedule as a one-element JSON array; a delete sends the schedule's id in a one-element list.
 * Save and delete only log their outcome, so the list reflects them only after another fetch.
 */
package com.quadario.model.beacons;

import android.content.Context;
import android.util.Log;

import com.talrovan.ilo001.operations.Operation;
import com.talrovan.ilo001.operations.OperationCreator;
import com.talrovan.ilo001.operations.OperationDelegate;
import com.talrovan.ilo001.operations.PostOperationDelegate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches, saves and deletes the schedules of one beacon with POST operations to mServerAddress.
 * A fetch stores its beacon in a field that its delegate reads, so the request carries whatever
 * beacon the latest fetch stored. A save or delete request carries the schedule it was called with.
 */
public class BeaconSchedules {
	/**
	 * Created once in the constructor and never replaced, only cleared and refilled, so a
	 * reference taken from getSchedules sees each later fetch.
	 */
	private ArrayList<BeaconSchedule> mBeaconSchedules;
	private String mServerAddress;
	/**
	 * Must be set by getBeaconScheduleByBeaconId before either getRequestData method runs, since
	 * both read its id.
	 */
	private Beacon mBeacon;
	
	/**
	 * Returns the live list, as the latest getBeaconScheduleByBeaconId left it.
	 */
	public ArrayList<BeaconSchedule> getSchedules(){
		return this.mBeaconSchedules;
	}
	
	public String getServerAddress(){
		return this.mServerAddress;
	}

	public BeaconSchedules(String serverAddress){
		mServerAddress = serverAddress;
		mBeaconSchedules = new ArrayList<BeaconSchedule>();
	}

	/**
	 * Builds the same fields as the fetch delegate: a beacon with id 12 gives action=get_schedules
	 * and watchtower_id=12.
	 */
	public List<NameValuePair> getRequestData(){
		List<NameValuePair> requestData = new ArrayList<NameValuePair>(2);
        requestData.add(new BasicNameValuePair("action", "get_schedules"));
        requestData.add(new BasicNameValuePair("watchtower_id", String.format("%d", mBeacon.getBeaconId())));
		return requestData;
	}
	
	public void getBeaconScheduleByBeaconId(Context context, Beacon beacon){
	    mBeacon = beacon;
		// The shared getBeaconScheduleDelegate is passed, so the fields it builds depend on
		// mBeacon as set on the line above.
		Operation op = OperationCreator.createPostOperation(context, getBeaconScheduleDelegate, getClass().getSimpleName() + ".getBeaconSchedules.post");
		op.setOperationDelegate(new OperationDelegate() {
			@Override
			public void operationDidFail(Operation operation, Throwable throwable) {
				// Failure
				Log.v("Get Failed", operation.getResult().toString());
			}

			@Override
			public void operationDidComplete(Operation operation, Boolean success) {
				// Success
				if(success){
				    // The list is emptied only on success; after a failed call it still holds the
				    // previous fetch's schedules.
				    if(!mBeaconSchedules.isEmpty()){
                        mBeaconSchedules.clear();
                    }
						String strResult = operation.getResult().toString();
						// A reply of the text null means there are no schedules, so the list stays
						// empty after the clear above.
						if(!strResult.equals("null")){
							Log.v("Beacon Schedules:", operation.getResult().toString());
							try {
								JSONArray root = new JSONArray(operation.getResult().toString());
								
								Log.v("", operation.getResult().toString());
								
								// Each element needs all seven keys, with id and watchtower_id as
								// integers. A missing or wrong key throws JSONException, which
								// ends the loop, and entries already added stay. If the third
								// element lacks end_time, the list holds only the first two.
								for(int i = 0; i < root.length(); i++) {
									
									JSONObject scheduleDictionary= root.getJSONObject(i);
									
									int scheduleID = scheduleDictionary.getInt("id");
									int beaconID = scheduleDictionary.getInt("watchtower_id");
									String scheduleName = scheduleDictionary.getString("name");
									String startDay = scheduleDictionary.getString("start_day");
									String startTime = scheduleDictionary.getString("start_time");
									String endDay = scheduleDictionary.getString("end_day");
									String endTime = scheduleDictionary.getString("end_time");

									BeaconSchedule beaconSchedule = new BeaconSchedule(beaconID, scheduleID, scheduleName, 
																									startDay, startTime, 
																										endDay, endTime);
									
                                    // BeaconSchedule keeps Object's equals, so contains matches
                                    // only the same instance, and each newly built schedule is
                                    // appended.
                                    if(!mBeaconSchedules.contains(beaconSchedule)){
                                        mBeaconSchedules.add(beaconSchedule);
                                    }
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
					}
			}
		});
		// This waits for the reply, so call it off the main thread; the schedules list is filled
		// in operationDidComplete before it returns.
		op.executeSynchrone();
	}
	
	/**
	 * One instance serves every fetch; the beacon id it sends is read from mBeacon each time
	 * getRequestData runs.
	 */
	private final PostOperationDelegate getBeaconScheduleDelegate = new PostOperationDelegate() {
		@Override
		public String getServerAddress() {
			return mServerAddress;
		}
		
		@Override
		public List<NameValuePair> getRequestData() {
			List<NameValuePair> requestData = new ArrayList<NameValuePair>(2);
	        requestData.add(new BasicNameValuePair("action", "get_schedules"));
	        requestData.add(new BasicNameValuePair("watchtower_id", String.format("%d", mBeacon.getBeaconId())));
			return requestData;
		}
	};

	public void saveBeaconSchedule(Context context, BeaconSchedule schedule){
		Operation op = OperationCreator.createPostOperation(context, saveBeaconScheduleDelegate(schedule), getClass().getSimpleName() + ".saveBeaconSchedules.post");
		op.setOperationDelegate(new OperationDelegate() {
			@Override
			public void operationDidFail(Operation operation, Throwable throwable) {
				// Failure
				Log.v("Save Failed", operation.getResult().toString());
			}

			@Override
			public void operationDidComplete(Operation operation, Boolean success) {
				if(success){
					Log.v("", operation.getResult().toString());
					Log.v("","Save completed");
				}
			}
		});
		op.executeAsynchrone();
	}

    // Each save builds its own delegate, so a later call can't change the schedule it sends.
    private PostOperationDelegate saveBeaconScheduleDelegate(final BeaconSchedule schedule) {
      return new PostOperationDelegate() {
        @Override
        public String getServerAddress() {
            return mServerAddress;
        }

	   public List<NameValuePair> getRequestData() {

			List<NameValuePair> requestData = new ArrayList<NameValuePair>(3);

			// No schedule id yet: the schedule is new and gets added, otherwise it is updated
			if(schedule.getScheduleId() == 0) {
                // For a new schedule named A from Mon 08:00 to Mon 18:00, the schedules field
                // becomes [{"name":"A","start_day":"Mon", "start_time":"08:00", "end_day":"Mon",
                // "end_time":"18:00"}].
                requestData.add(new BasicNameValuePair("action", "add_schedules"));
                requestData.add(new BasicNameValuePair("watchtower_id", String.format("%d", schedule.getBeaconId())));

                String schedules = "[{";
                // JSONObject.quote wraps each value in double quotes and escapes characters such
                // as quotes and backslashes, so the name can hold them without breaking the JSON.
                schedules += String.format("\"name\":%s,\"start_day\":%s, \"start_time\":%s, \"end_day\":%s, \"end_time\":%s",
							JSONObject.quote(schedule.getScheduleName()),JSONObject.quote(schedule.getStartDay()),
							JSONObject.quote(schedule.getStartTime()),JSONObject.quote(schedule.getEndDay()),
							JSONObject.quote(schedule.getEndTime()));
                schedules += "}]";

			    requestData.add(new BasicNameValuePair("schedules", schedules));
                
			} else {
                requestData.add(new BasicNameValuePair("action", "update_schedules"));
                requestData.add(new BasicNameValuePair("watchtower_id", String.format("%d", schedule.getBeaconId())));

				String schedules_info = "[{";
                // Unlike the other values, the id gets its quotes from the format itself, so
                // schedule 7 is sent as "id":"7", a JSON string rather than a number.
                schedules_info += String.format("\"id\":\"%d\",\"name\":%s,\"start_day\":%s, \"start_time\":%s, \"end_day\":%s, \"end_time\":%s",
							schedule.getScheduleId(),
							JSONObject.quote(schedule.getScheduleName()),JSONObject.quote(schedule.getStartDay()),
							JSONObject.quote(schedule.getStartTime()),JSONObject.quote(schedule.getEndDay()),
							JSONObject.quote(schedule.getEndTime()));
                schedules_info += "}]";

			    requestData.add(new BasicNameValuePair("schedules", schedules_info));
			}
            Log.v("Request Data", requestData.toString());
			return requestData;
	   }
      };
    }
	
	
	
	public void deleteBeaconSchedule(Context context, BeaconSchedule schedule){
		// The delegate is built from this schedule alone, so deleting needs no prior fetch.
		Operation op = OperationCreator.createPostOperation(context, deleteBeaconScheduleDelegate(schedule), getClass().getSimpleName() + ".deleteBeaconSchedules.post");
		op.setOperationDelegate(new OperationDelegate() {
			@Override
			public void operationDidFail(Operation operation, Throwable throwable) {
				// Failure
				Log.v("Delete Failed", operation.getResult().toString());
			}

			@Override
			public void operationDidComplete(Operation operation, Boolean success) {
				// Success
				if(success){
					Log.v("", operation.getResult().toString());
					Log.v("", "Delete completed");
				}
			}
		});
		op.executeAsynchrone();
	}

	 private PostOperationDelegate deleteBeaconScheduleDelegate(final BeaconSchedule schedule) {
	  return new PostOperationDelegate() {
	        @Override
	        public String getServerAddress() {
	            return mServerAddress;
	        }
	        
	        @Override
	        public List<NameValuePair> getRequestData() {
	        	List<NameValuePair> requestData = new ArrayList<NameValuePair>(2);
                requestData.add(new BasicNameValuePair("action", "delete_schedules"));
                requestData.add(new BasicNameValuePair("watchtower_id", String.format("%d", schedule.getBeaconId())));
                // Sends the single id as a JSON array, so schedule 7 gives [7]; the watchtower_id
                // comes from the schedule, not from mBeacon.
                String schedule_id_list = String.format("[%d]", schedule.getScheduleId());
                requestData.add(new BasicNameValuePair("schedules_id_list", schedule_id_list));
        		return requestData;
	        }
	    };
	 }
	
}
