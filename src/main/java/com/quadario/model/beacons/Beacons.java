package com.quadario.model.beacons;

import android.content.Context;
import android.util.Log;

import com.talrovan.ilo001.operations.Operation;
import com.talrovan.ilo001.operations.OperationCreator;
import com.talrovan.ilo001.operations.OperationDelegate;
import com.talrovan.ilo001.operations.PostOperationDelegate;
import com.talrovan.ilo001.operations.RefreshOperationDelegate;
import com.talrovan.ilo001.operations.ReplyParseException;
import com.talrovan.ilo001.ui.activities.BeaconSetupActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class serves as a point to access beacons in a centralized model. It keeps a list of
 * beacons, in the order they were received from the server, to store beacon information in memory
 * and maintain a collection of all beacons known to the application.
 * It also provides the request data used to register, update, fetch and delete beacons on the server.
 */
public class Beacons 
		extends Observable 
		implements RefreshOperationDelegate
{
	private ArrayList<Beacon> mBeaconsById;
	private String mServerAddress;
	
    /**
     * @return list of known beacons
     */
    public ArrayList<Beacon> getBeaconsById()
    {
    	return mBeaconsById;
    }
    
    /**
     * @return serverAddress
     */
    @Override
    public String getServerAddress()
    {
        return mServerAddress;
    }
    
	/**
	 * Constructor for the Beacons class to get the list of beacons.
	 * 
	 * @param serverAddress URL for the server hosting the database.
	 */
	public Beacons(String serverAddress) 
	{
		mServerAddress = serverAddress;
		mBeaconsById = new ArrayList<Beacon>();
	}
		
	/**
	 * This method implements the RefreshOperationDelegate interface getter method for retrieving
	 * POST parameters to initiate execution of get_all to retrieve all beacons from the database.
	 * 
	 * @return POST parameters to retrieve all beacons from the database.
	 * @see com.talrovan.ilo001.operations.RefreshOperationDelegate#getRequestData()
	 */
	@Override
	public List<NameValuePair> getRequestData() 
	{
		// The only parameter is the action; the server returns every beacon for get_all.
		List<NameValuePair> requestData = new ArrayList<NameValuePair>(1);
		requestData.add(new BasicNameValuePair("action", "get_all"));
		return requestData;
	}
	
	/**
	 * This method is a callback method that is called when the server replies. It parses the reply
	 * and creates an array of beacons.
	 * 
	 * @param reply Reply from the server as described by the JSON structure.
	 * @throws ReplyParseException When the reply is not the expected JSON.
	 * @see com.talrovan.ilo001.operations.RefreshOperationDelegate#parseReply(android.content.Context, java.lang.String)
	 */
	@Override
	public void parseReply(Context context, String reply) throws ReplyParseException
	{
		// The list is cleared before parsing. If the reply is the text "null", the list stays
		// empty. On a JSON error, it keeps only the beacons parsed before the error, and the
		// error is thrown. reply must not be null.
		mBeaconsById.clear();

		try
		{
			if(!(reply.equals("null")))
			{
				JSONArray beaconsArray = new JSONArray(reply);
				Log.v("", reply);                   	
				for (int index = 0; index < beaconsArray.length(); index++)
				{
					JSONObject jsonBeacon = beaconsArray.getJSONObject(index);
                
					// Each key is required. getInt and getString throw on a missing key, and that
					// ends parsing for this and all later entries.
					int id = jsonBeacon.getInt("id");
					String name = jsonBeacon.getString("name");
					int batteryLevel = jsonBeacon.getInt("battery");
					String beaconMACAddress = jsonBeacon.getString("mac");
					boolean perimeter = false;
					// Only the value 1 turns the flag on; any other integer leaves it off.
					if (jsonBeacon.getInt("perimeter") == 1)
					{
						perimeter = true;
					}
					boolean perimeterAlert = false;
					if (jsonBeacon.getInt("perim_on") == 1)
					{
						perimeterAlert = true;
					}
					String communicationRange = jsonBeacon.getString("range");
					String latitude = jsonBeacon.getString("latitude");
					String longitude = jsonBeacon.getString("longitude");
					String timestamp = jsonBeacon.getString("timestamp");
					Beacon newBeacon = new Beacon (id, name, batteryLevel, beaconMACAddress, 
												   perimeter, perimeterAlert, 
												   communicationRange, false, true, 
												   latitude, longitude, 
												   timestamp);
					// A beacon that is equal, by Beacon.equals, to one already in the list is
					// skipped, so the first occurrence in the reply wins.
					if (!mBeaconsById.contains(newBeacon)) 
		            {
						mBeaconsById.add(newBeacon);
		            }
                }   
			}
		} 
		catch (JSONException exception)
		{
			throw new ReplyParseException(exception);
		}
	}
	
	/**
	 * Beacon currently being saved, fetched or deleted.
	 */
	private Beacon mBeacon;
	
	/**
	 * Implements the PostOperationDelegate interface. It returns the server address and the request data
	 * required to be saved for both scenarios (register/new beacon and update/existing beacon). A 
	 * different request data must be issued to the server depending on whether the beacon is known or
	 * unknown. Structure of the request parameters in the POST data: If the beacon is already known and connectable
	 * [<id>, <mac address>, <name>, <latitude>, <longitude>, <battery>, <perimeter mode>, <perimeter on>, <communication range>],
	 * if it is known but not connectable [<id>, <name>, <perimeter on>],
	 * and if the beacon is unknown [<mac address>, <name>, <latitude>, <longitude>, <battery>, <perimeter mode>, <perimeter on>, <communication range>]
	 */
	private final PostOperationDelegate saveBeaconDelegate = new PostOperationDelegate() 
	{
		@Override
		public String getServerAddress() { return mServerAddress; }

		@Override
		public List<NameValuePair> getRequestData()
		{
			// The request always has two pairs: the action and the JSON array under "watchtowers".
			List<NameValuePair> requestData = new ArrayList<NameValuePair>(2);
			String jsonObjectRequest; // holds JSON object for the watchtowers;
			
			// Known beacons are updated by id; unknown ones are registered by MAC with no id.
			if (mBeacon.isKnown())
			{
				requestData.add(new BasicNameValuePair("action", "update"));
				
				String perimeter = "";
				
				if (mBeacon.getPerimeterMode())
				{
					perimeter = "1";
				}
				else
				{
					perimeter = "0";
				}
				
				String perimeterOn = "";
				
				if (mBeacon.getPerimeterAlert())
				{
					perimeterOn = "1";
				}
				else
				{
					perimeterOn = "0";
				}
				
				// These checks rewrite the range on the beacon object itself, so the caller's
				// beacon keeps the English value afterwards. Each check reads the current value,
				// so at most one of them applies. Any other value is sent unchanged.
				if (mBeacon.getCommunicationRange().equals("Courte"))
				{
					mBeacon.setCommunicationRange("Short");
				}
				if (mBeacon.getCommunicationRange().equals("Moyenne"))
				{
					mBeacon.setCommunicationRange("Medium");
				}
				if (mBeacon.getCommunicationRange().equals("Longue"))
				{
					mBeacon.setCommunicationRange("Long");
				}
				
				// A known beacon that is not connectable sends only id, name and perim_on. The
				// full field set goes only with a connectable beacon.
				if (mBeacon.isConnectable() == false)
				{ 
					jsonObjectRequest = String.format("[{\"id\":\"%d\",\"name\":%s,\"perim_on\":\"%s\"}]", 
										mBeacon.getBeaconId(), JSONObject.quote(mBeacon.getBeaconName()), perimeterOn);
				}
				else
				{
					// %d needs an integer value for id and battery, otherwise String.format
					// throws.
					jsonObjectRequest = String.format("[{\"id\":\"%d\",\"mac\":\"%s\",\"name\":%s,"
							+ "\"latitude\":\"%s\",\"longitude\":\"%s\",\"battery\":\"%d\",\"perimeter\":\"%s\","
							+ "\"perim_on\":\"%s\", \"range\":\"%s\"}]", 
							mBeacon.getBeaconId(), mBeacon.getMACAddress(), 
							JSONObject.quote(mBeacon.getBeaconName()), mBeacon.getLatitude(), mBeacon.getLongitude(), 
							mBeacon.getBatteryLevel(), perimeter, perimeterOn, mBeacon.getCommunicationRange());
				}
				Log.v("JSON STRING", jsonObjectRequest);
			}
			else
			{
				requestData.add(new BasicNameValuePair("action", "register"));
				
				String perimeter = "";
				
				if (mBeacon.getPerimeterMode())
				{
					perimeter = "1";
				}
				else
				{
					perimeter = "0";
				}
				
				String perimeterOn = "";
				
				if (mBeacon.getPerimeterAlert())
				{
					perimeterOn = "1";
				}
				else
				{
					perimeterOn = "0";
				}
				
				if (mBeacon.getCommunicationRange().equals("Courte"))
				{
					mBeacon.setCommunicationRange("Short");
				}
				if (mBeacon.getCommunicationRange().equals("Moyenne"))
				{
					mBeacon.setCommunicationRange("Medium");
				}
				if (mBeacon.getCommunicationRange().equals("Longue"))
				{
					mBeacon.setCommunicationRange("Long");
				}
				
				jsonObjectRequest = String.format("[{\"mac\":\"%s\",\"name\":%s,\"latitude\":\"%s\"," 
						+ "\"longitude\":\"%s\",\"battery\":\"%d\",\"perimeter\":\"%s\"," 
						+ "\"perim_on\":\"%s\",\"range\":\"%s\"}]", mBeacon.getMACAddress(), 
						JSONObject.quote(mBeacon.getBeaconName()), mBeacon.getLatitude(), mBeacon.getLongitude(), 
						mBeacon.getBatteryLevel(), perimeter, perimeterOn, mBeacon.getCommunicationRange());
			}

			// jsonObjectRequest is set in every branch above, so this pair is always present.
			requestData.add(new BasicNameValuePair("watchtowers", jsonObjectRequest));                              
			return requestData;
		}

	};

	/**
	 * Saves the beacon to the server. On success the beacon is fetched again by its MAC address to
	 * retrieve its ID; on failure the setup activity is notified.
	 * 
	 * @param context The context of the post operation.
	 * @param beacon Beacon to save.
	 * @param beaconOriginalCopy Copy of the original beacon.
	 * @param sendSetupToBeacon Whether or not to send setup request to the beacon.
	 */
	@SuppressWarnings("deprecation")
	public void saveBeacon(final Context context, Beacon beacon, final Beacon beaconOriginalCopy, final boolean sendSetupToBeacon)
	{	
		// mBeacon is shared by the save, get and delete delegates and callbacks. They read it when
		// the request is built and when the reply arrives, so a later saveBeacon or deleteBeacon
		// call before then changes which beacon is sent and updated.
		mBeacon = beacon;
		Operation saveBeaconOperation = OperationCreator.createPostOperation(context, saveBeaconDelegate, 
				this.getClass().getSimpleName() + ".saveBeacon.post");

		saveBeaconOperation.setOperationDelegate(new OperationDelegate()
		{
			@Override
			public void operationDidFail(Operation operation, Throwable error) 
			{
				Log.v("Save Failed", "" + error.getMessage());
				BeaconSetupActivity.serverDidRefresh(false, mBeacon, beaconOriginalCopy, sendSetupToBeacon);
			}

			@Override
			public void operationDidComplete(Operation operation, Boolean success) 
			{
				// When success is false, neither the activity nor the fetch is called.
				if (success)
				{
					Log.v("Save Succeeded", operation.getResult().toString());
					
					// The server can report a failed session inside a successful reply. That text
					// is treated as a failed save, and the beacon is not fetched back.
					if (operation.getResult().toString().equals("Not logged in"))
					{
						BeaconSetupActivity.serverDidRefresh(false, mBeacon, beaconOriginalCopy, sendSetupToBeacon);
					}
					else
					{
						// The fetch by MAC supplies the id the server assigned and marks the
						// beacon as known.
						getBeaconByMACAddress(context, beaconOriginalCopy, sendSetupToBeacon);
					}
				}
			}
		});
		
		saveBeaconOperation.executeAsynchrone();
	}
	
	/**
	 * For retrieving a single beacon from the database.
	 */
	private final PostOperationDelegate getBeaconDelegate = new PostOperationDelegate() 
	{
		@Override
		public String getServerAddress() { return mServerAddress; }

		@Override
		public List<NameValuePair> getRequestData()
		{
			List<NameValuePair> requestData = new ArrayList<NameValuePair>(2);
			requestData.add(new BasicNameValuePair("action", "get"));                                                                                            
			String jsonObjectRequest; // Holds JSON object for the MACs                     
			// The server expects a one-element array of MAC objects, even for a single beacon.
			jsonObjectRequest = "[{\"mac\":\"" + mBeacon.getMACAddress() + "\"}]"; // Gives String of MAC address
			
			requestData.add(new BasicNameValuePair("watchtower_mac_list", jsonObjectRequest));                              
			return requestData;
		}
	};
	
	/**
	 * Get Beacon after creation so we can retrieve beacon ID and verify that the beacon was created.
	 * 
	 * @param context The context of the get operation.
	 * @param beaconOriginalCopy Copy of the original beacon.
	 * @param sendSetupToBeacon Whether or not to send setup request to the beacon.
	 */
	public void getBeaconByMACAddress(final Context context, final Beacon beaconOriginalCopy, final boolean sendSetupToBeacon)
	{
		// This sends the MAC of mBeacon, which saveBeacon set; beaconOriginalCopy is only passed
		// through to the activity. Calling this before any save or delete has set mBeacon leaves
		// nothing to read.
		Operation getBeaconOperation =  OperationCreator.createPostOperation(context, getBeaconDelegate, 
				this.getClass().getSimpleName() + ".getBeacon.post");

		getBeaconOperation.setOperationDelegate(new OperationDelegate()
		{
			@Override
			public void operationDidFail(Operation operation, Throwable error) 
			{
				Log.v("Get Failed", operation.getResult().toString());
				BeaconSetupActivity.serverDidRefresh(false, mBeacon, beaconOriginalCopy, sendSetupToBeacon);
			}

			@Override
			public void operationDidComplete(Operation operation, Boolean success) 
				{
					if (success)
					{
						Log.v("", "Get Succeeded");
						try
						{
							String reply = operation.getResult().toString();
							JSONArray listObjects = new JSONArray(reply);

				            // serverDidRefresh is called once per object in the reply, each time
				            // with the same mBeacon carrying the latest id. An empty array reports
				            // nothing to the activity.
				            for (int index = 0; index < listObjects.length(); index++)
				            {
				            	int beaconId;
				            	JSONObject dicJSON = listObjects.getJSONObject(index);
				            	beaconId = dicJSON.getInt("id");
				            	mBeacon.setBeaconId(beaconId);
				            	mBeacon.setKnown(true);
				            	BeaconSetupActivity.serverDidRefresh(success, mBeacon, beaconOriginalCopy, sendSetupToBeacon);
				            }
						}
						catch (JSONException exception)
						{
							exception.printStackTrace();
							BeaconSetupActivity.serverDidRefresh(false, mBeacon, beaconOriginalCopy, sendSetupToBeacon);
						}
					}
				}
		});
			
		getBeaconOperation.executeAsynchrone();
	}
	
	/**
	 * Implements the PostOperationDelegate interface. It returns the server address and the request data
	 * required to be deleted (delete action and beacon's MAC address). Send delete request to server.
	 */
	private final PostOperationDelegate deleteBeaconDelegate = new PostOperationDelegate() 
	{
		@Override
		public String getServerAddress() { return mServerAddress; }

		@Override
		public List<NameValuePair> getRequestData()
		{
			List<NameValuePair> requestData = new ArrayList<NameValuePair>(2);
			requestData.add(new BasicNameValuePair("action", "delete"));                                                                                            
			String jsonObjectRequest; // Holds JSON object for the MACs                     
			// Deletion is by MAC address, not by id.
			jsonObjectRequest = "[{\"mac\":\"" + mBeacon.getMACAddress() + "\"}]"; // Gives String of MAC address
			
			requestData.add(new BasicNameValuePair("watchtower_mac_list", jsonObjectRequest));                              
			return requestData;
		}
	};
	
	/**
	 * Delete existing beacon information in the database.
	 * 
	 * @param context The context of the post operation.
	 * @param beacon Beacon to delete.
	 * @param beaconOriginalCopy Copy of the original beacon.
	 */	
	@SuppressWarnings("deprecation")
	public void deleteBeacon(final Context context, Beacon beacon, final Beacon beaconOriginalCopy)
	{
		mBeacon = beacon;
		Operation deleteBeaconOperation = OperationCreator.createPostOperation(context, deleteBeaconDelegate, 
				this.getClass().getSimpleName() + ".deleteBeacon.post");

		deleteBeaconOperation.setOperationDelegate(new OperationDelegate()
		{
			@Override
			public void operationDidFail(Operation operation, Throwable error) 
			{
				Log.v("Delete Failed", "" + error.getMessage());
				BeaconSetupActivity.deleteCompleted(false, mBeacon, beaconOriginalCopy);
			}

			@Override
			public void operationDidComplete(Operation operation, Boolean success) 
			{
				if (success)
				{
					Log.v("Delete Succeeded", operation.getResult().toString());
					try
					{
						String reply = operation.getResult().toString();
						// The reply is a JSON array whose entries say, per MAC, whether the delete
						// happened.
						JSONArray listObjects = new JSONArray(reply);

						boolean deleteStatus = false;
				            // The loop stops at the first entry that either carries the beacon's
				            // MAC (deleted) or has an "Unresolved" key (not deleted). The MAC
				            // check comes first within each entry. If no entry matches,
				            // deleteCompleted is never called.
				            for (int index = 0; index < listObjects.length(); index++)
				            {
				            	JSONObject dicJSON = listObjects.getJSONObject(index);
				            	if (dicJSON.has("mac"))
				            	{
				            		String beaconMAC = dicJSON.getString("mac");
				            		
				            		if (mBeacon.getMACAddress().equals(beaconMAC))
				            		{
				            			deleteStatus = true;
				            			BeaconSetupActivity.deleteCompleted(deleteStatus, mBeacon, beaconOriginalCopy);
				            			break;
				            		}
				            	}
				            	if (dicJSON.has("Unresolved"))
				            	{
				            		deleteStatus = false;
				            		BeaconSetupActivity.deleteCompleted(deleteStatus, mBeacon, beaconOriginalCopy);
				            		break;
				            	}
				            }
					}
					catch (JSONException exception)
					{
						exception.printStackTrace();
						BeaconSetupActivity.deleteCompleted(false, mBeacon, beaconOriginalCopy);
					}
				}
			}
		});

		deleteBeaconOperation.executeAsynchrone();
	}
	
	/**
	 * Remove all entries in the beacon list.
	 */
	public void resetAll()
	{
		// Only the in-memory list is cleared; nothing is sent to the server.
		mBeaconsById.clear();
	}

}
