/*
 * Single shared holder for the app's data objects, the one HTTP client they use and the background
 * refresh timer. The constructor builds the client, derives each endpoint address from the base
 * address, creates every data object with its endpoint and makes the position history observe the
 * locators. startAutomaticRefresh runs a thread that, every 30 seconds, checks connectivity
 * through the Reachability object and, if connected and not stopped, starts an asynchronous
 * refresh-all operation. A lost connection or stopAutomaticRefresh ends that loop. resetAll clears
 * every object and notifies the Model's own observers.
 */
package com.talrovan.ilo001.model;

import android.content.Context;

import com.talrovan.ilo001.model.alerts.AlertTypes;
import com.talrovan.ilo001.model.alerts.Alerts;
import com.talrovan.ilo001.model.locators.Locators;
import com.talrovan.ilo001.model.operatingmode.OperatingModes;
import com.talrovan.ilo001.model.positions.CurrentPositions;
import com.talrovan.ilo001.model.positions.PositionHistory;
import com.talrovan.ilo001.model.preferences.UserPreferences;
import com.talrovan.ilo001.operations.Operation;
import com.talrovan.ilo001.operations.OperationCreator;
import com.quadario.model.beacons.BeaconSchedules;
import com.quadario.model.beacons.Beacons;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Observable;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Model extends Observable
{
	/**
	 * Created by the first getInstance call; every later call returns that same object.
	 */
	private static Model instance = null;
	
	public static Model getInstance()
	{
		if (instance == null)
		{
			instance = new Model();
		}
		
		return instance;
	}

	/**
	 * Milliseconds the refresh thread sleeps between checks, so 30000 gives one refresh attempt
	 * every 30 seconds.
	 */
	private static final long REFRESH_PERIOD = 30000;
	
	// Member pointing to the objects making the model.
	// All owned by the Model.
	///////////////////////////////////////////////////
	private Login mLogin;
	private UserPreferences mUserPreferences;
	private Alerts mAlerts;
	private AlertTypes mAlertTypes;
	private CurrentPositions mCurrentPositions;
	private PositionHistory mPositionHistory;
	private Locators mLocators;
	private OperatingModes mOperatingModes;
	private Beacons mBeacons;
	private BeaconSchedules mBeaconSchedules;
	
	// Reachability
	///////////////
	private Reachability mReachability;
	
	// Auto refresh stuff
	/////////////////////
	private boolean mAutomaticRefreshRunning = false;
	private boolean mAutomaticRefreshStopped = false; // Tells the automatic refresh thread to stop at its next check.
	/**
	 * Identity of the current refresh thread. A loop keeps going only while it is this thread, so
	 * replacing it retires the old one. It is volatile because the loop condition reads it without
	 * holding the lock.
	 */
	private volatile Thread mAutomaticRefreshThread;		
	
	// TODO: Parameterize this more.
	private String mBaseServerAddress = System.getProperty("tracker.server.address", "https://203.0.113.10/~example/tracker");
	/**
	 * Each endpoint is built from the base once, while the object is constructed. For example, the
	 * base plus "/ajax/Account.php" serves both login and preferences.
	 */
	private String mAccountServerAddress = mBaseServerAddress + "/ajax/Account.php";
	private String mAlertServerAddress = mBaseServerAddress + "/ajax/Alert.php";
	private String mMapServerAddress = mBaseServerAddress + "/ajax/Map.php";
	private String mContactServerAddress = mBaseServerAddress + "/ajax/Contact.php";
	private String mLocatorServerAddress = mBaseServerAddress + "/ajax/Locator.php";
	private String mBeaconServerAddress = mBaseServerAddress + "/ajax/Watchtower.php";
	
	// Http client used globally by all the classes.
	private HttpClient globalHttpClient;
	
	// The function to use to get this class' server date format.
	public DateFormat getServerDateFormat()
	{
		// A new SimpleDateFormat is made on each call because that class keeps mutable parsing
		// state. Each caller gets its own instance and can use it on any thread.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	// Private constructor to force the use of the singleton object.
	////////////////////////////////////////////////////////////////
	private Model()
	{
		// HTTP/1.1, utf-8 and no "expect-continue" handshake.
		HttpParams lParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(lParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(lParams, "utf-8");
		
		lParams.setBooleanParameter("http.protocol.expect-continue", false);
		
		// Maps http to port 80 with plain sockets, and https to port 443 with the SSL factory
		// configured above.
		SchemeRegistry lRegistry = new SchemeRegistry();
		lRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		lRegistry.register(new Scheme("https", sslSocketFactory, 443));
		
		// The thread-safe connection manager lets several threads share the one client at the same
		// time.
		ThreadSafeClientConnManager lConMgr = new ThreadSafeClientConnManager(lParams, lRegistry);
		
		globalHttpClient = new DefaultHttpClient(lConMgr, lParams);
				
		// Creates the owned objects. 
		mLogin = new Login(mAccountServerAddress);
		// Login and UserPreferences share the account endpoint, and Alerts and AlertTypes share
		// the alert endpoint. Locators also gets the alert and contact endpoints.
		mUserPreferences = new UserPreferences(mAccountServerAddress);
		mAlerts = new Alerts(mAlertServerAddress);
		mAlertTypes = new AlertTypes(mAlertServerAddress);
		mCurrentPositions = new CurrentPositions(mMapServerAddress);
		mPositionHistory = new PositionHistory(mMapServerAddress);
		mLocators = new Locators(mLocatorServerAddress, mAlertServerAddress, mContactServerAddress);
		mOperatingModes = new OperatingModes(mLocatorServerAddress);
		mBeacons = new Beacons(mBeaconServerAddress);
		mBeaconSchedules = new BeaconSchedules(mBeaconServerAddress);
		
		// Attach the position history object to the locators to get updated automatically.
		mLocators.addObserver(mPositionHistory);
	}
	
	// Accessors.
	/////////////
	
	public HttpClient getGlobalHttpClient()
	{
		return(globalHttpClient);
	}
	
	public Login getLogin()
	{
		return mLogin;
	}
	
	public UserPreferences getUserPreferences()
	{
		return mUserPreferences;
	}
	
	public Alerts getAlerts()
	{
		return mAlerts;
	}
	
	public AlertTypes getAlertTypes()
	{
		return mAlertTypes;
	}
	
	public CurrentPositions getCurrentPositions()
	{
		return mCurrentPositions;
	}
	
	public PositionHistory getPositionHistory()
	{
		return mPositionHistory;
	}
	
	public Locators getLocators()
	{
		return mLocators;
	}

	public Beacons getBeacons()
	{
		return mBeacons;
	}

	public BeaconSchedules getBeaconSchedules()
	{
		return mBeaconSchedules;
	}
	
	public OperatingModes getOperatingModes()
	{
		return mOperatingModes;
	}

	public Reachability getReachability()
	{
		return mReachability;
	}

	public void setReachability(Reachability reachability)
	{
		mReachability = reachability;
	}

	public String getBaseServerAddress()
	{
		return mBaseServerAddress;
	}
	
	public void setBaseServerAddress(String baseServerAddress)
	{
	    this.mBaseServerAddress = baseServerAddress;
	}
	
	// Start refresh all operation at regular time intervals.
	public synchronized void startAutomaticRefresh(final Context context, boolean firstRefreshImmediate)
	{
		// A second start while a loop is running does nothing, even when it passes a different
		// context or firstRefreshImmediate value.
		if (!mAutomaticRefreshRunning)
		{
			// Sets some booleans.
			mAutomaticRefreshStopped = false;
			mAutomaticRefreshRunning = true;
			
			// Create the automatic refresh thread.
			mAutomaticRefreshThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The thread keeps the context from the start call that created it and uses it
					// for every refresh it triggers.
					Context runContext = context;
					// Sleeps first, then refreshes. The loop ends once another thread has replaced
					// this one or updateAutomaticRefresh returns false.
					do
					{
						// Interruptions are ignored, so an interrupt only cuts one sleep short and
						// leads to an earlier check.
						try { Thread.sleep(REFRESH_PERIOD); } catch (InterruptedException e) { }
					} while (mAutomaticRefreshThread == Thread.currentThread() && updateAutomaticRefresh(runContext));
					
					synchronized (Model.this) {
						// Clears the running flag only if no newer thread has taken over;
						// otherwise an old loop ending late would mark the new one as not running.
						if (mAutomaticRefreshThread == Thread.currentThread()) {
							mAutomaticRefreshRunning = false;
						}
					}
				}
			});
			mAutomaticRefreshThread.setName("Automatic_Refresh");
			
			// First run if applicable.
			if (firstRefreshImmediate) {
				// Runs on the calling thread before the timer starts. If it finds no connection it
				// sets the stopped flag, and the new thread exits after its first sleep without
				// refreshing.
				updateAutomaticRefresh(context);
			}
			
			// Starts the thread. 
			mAutomaticRefreshThread.start();
		}
	}
	
	// Stops refresh all operation at regular time intervals.
	public synchronized void stopAutomaticRefresh()
	{		
		if (mAutomaticRefreshRunning)
		{
			// The sleeping thread sees this flag at its next check and exits without starting a
			// refresh.
			mAutomaticRefreshStopped = true;
			// A start before the sleeping thread wakes makes a new thread; the old one then ends.
			mAutomaticRefreshRunning = false;
		}
	}
	
	private synchronized boolean updateAutomaticRefresh(Context context)
	{
		// Requires setReachability to have been called first. A lost connection stops the loop
		// until startAutomaticRefresh is called again.
		if (!mReachability.updateConnectionStatus()) {
			mAutomaticRefreshStopped = true;
		}

		if (mAutomaticRefreshStopped) {
			return false;
			
		} else {
			
			// Start a refresh all operation asynchronously.
			Operation refreshAllOperation = OperationCreator.createRefreshAllOperation(context);
			refreshAllOperation.executeAsynchrone();
			
			// Returning true keeps the loop going for another period.
			return (true);
		}
	}
	
	public void resetAll()
	{
		mLogin.resetAll();
		mUserPreferences.resetAll();
		mAlerts.resetAll();
		mAlertTypes.resetAll();
		mCurrentPositions.resetAll();
		mPositionHistory.resetAll();
		mLocators.resetAll();
		mOperatingModes.resetAll();
		mBeacons.resetAll();
		// Schedules are emptied by clearing their list directly rather than through a resetAll
		// call.
		mBeaconSchedules.getSchedules().clear();
		
		// Attach the position history object to the locators to get updated automatically.
		mLocators.addObserver(mPositionHistory);
		
		// Observable only notifies observers while the changed flag is set, so setChanged is
		// needed for them to hear about the reset.
		setChanged();
		notifyObservers(); 
		clearChanged();
	}

}
