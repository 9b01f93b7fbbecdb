/*
 * Hosts five tabs, each running its own activity, keeps portrait orientation, and while resumed
 * owns reachability and keeps the shared Model refreshing automatically. An inactivity timer
 * restarts on each user interaction and on resume and stops on stop. After 30 minutes it flags
 * LoginActivity.disconnected and presses back; a missing session found on resume takes the same
 * path. The activity observes the Model and the alert notification queue, re-subscribing to a new
 * queue on Model updates and opening or refreshing one non-cancelable alert dialog on Integer
 * queue updates. Its buttons call displayNextAlert, which advances the queue under the alerts
 * lock.
 */
package com.talrovan.ilo001.ui.activities;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.OnReachabilityChangeListener;
import com.talrovan.ilo001.model.alerts.Alert;
import com.talrovan.ilo001.model.alerts.AlertNotificationQueue;
import com.talrovan.ilo001.ui.dialog.AlertNotificationDialog;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class MainTabHostActivity extends TabActivity implements Observer {
    /**
     * Managed-dialog id shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int ALERT_QUEUE_DIALOG_ID = 0;
    private AlertNotificationQueue  mAlertNotificationQueue;
    /**
     * Built once by onCreateDialog and reused by later showDialog calls; null until the first
     * alert is shown.
     */
    private AlertNotificationDialog mAlertQueueDialog;
        
    /**
     * False for the first onResume only, so the first startAutomaticRefresh call gets false and
     * every later one gets true.
     */
    private boolean mRefreshImmediately = false;
    
    public static final long DISCONNECT_TIMEOUT = 1800000L;  // 30 min in milliseconds
    
    
    /**
     * Static, so every instance schedules on the same Handler; handleMessage is empty and the
     * handler is used only to post mDisconnectCallback.
     */
    private static Handler sDisconnectHandler = new Handler()
    {
     @Override
     public void handleMessage(Message msg)
     {
     }
    };
    /**
     * Sets the logged-out flag, clears it again after 2000 ms, and presses back. LoginActivity,
     * which started this screen, shows its notice only if it resumes within that window.
     */
    private Runnable mDisconnectCallback = new Runnable()
    {
     @Override
     public void run()
     {
      // Perform any required operation on disconnect
      
      LoginActivity.disconnected = true;
      Handler handler = new Handler();
 		 handler.postDelayed(new Runnable() {
 		  public void run() {
 		   LoginActivity.disconnected = false;
 		  }
 		 }, 2000);
      onBackPressed();
      
     }
    };
       
    /**
     * Removing first leaves at most one pending callback, so each call moves the deadline to 30
     * minutes from now.
     */
    public void resetDisconnectTimer() {
     sDisconnectHandler.removeCallbacks(mDisconnectCallback);
     sDisconnectHandler.postDelayed(mDisconnectCallback, DISCONNECT_TIMEOUT);
    }
    public void stopDisconnectTimer() {
     // Removes the pending callback without rescheduling; resetDisconnectTimer must be called to
     // restart the countdown.
     sDisconnectHandler.removeCallbacks(mDisconnectCallback);
    }
    
    
    @Override
    public void onUserInteraction() {
     // Every user interaction with this activity restarts the inactivity countdown.
     resetDisconnectTimer();
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );

        // if the layout changes, we should lock the rotation again.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
    }
    
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
        setContentView( R.layout.maintabhostscreen );
        
        Resources res = getResources();
        TabHost tabHost = getTabHost();
        TabHost.TabSpec spec;
        Intent intent;
             
        intent = new Intent(this, LocateTabActivity.class);
        spec = tabHost.newTabSpec("tabmap").setIndicator(getString(R.string.MainTabHostScreen_Locate),
                          res.getDrawable(R.drawable.ic_tab_locate))
                      .setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent(this, HistoryTabActivity.class);        
        spec = tabHost.newTabSpec("tabposition").setIndicator(getString(R.string.MainTabHostScreen_History),
                          res.getDrawable(R.drawable.ic_tab_history))
                      .setContent(intent);       
        tabHost.addTab(spec);

        
        // Alerts tab
        intent = new Intent(this, AlertsTabActivity.class);
        spec = tabHost.newTabSpec("tabalarms").setIndicator(getString(R.string.MainTabHostScreen_Alerts),
                          res.getDrawable(R.drawable.ic_tab_alert))
                      .setContent(intent);
        tabHost.addTab(spec);
        
        // Alarm Settings tab
        intent = new Intent(this, SetupTabActivity.class);
        spec = tabHost.newTabSpec("tabalarmsettings").setIndicator(getString(R.string.MainTabHostScreen_Setup),
                          res.getDrawable(R.drawable.ic_tab_settings))
                      .setContent(intent);
        tabHost.addTab(spec);
        
        // More tab
        intent = new Intent(this, MoreTabActivity.class);
        spec = tabHost.newTabSpec("tabmore").setIndicator(getString(R.string.MainTabHostScreen_More),
                          res.getDrawable(R.drawable.ic_tab_more))
                      .setContent(intent);
        tabHost.addTab(spec);

        //Resize the Fonts of the tabs for French
        
        // Check the screen width and language.
        DisplayMetrics displayMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    int screenWidth = displayMetrics.widthPixels;
	    
       
        // Only for French with a width of 480 px or less; each tab title is set to 10 scaled
        // pixels.
        if( Locale.getDefault().getDisplayLanguage().startsWith("fr") && screenWidth <= 480){
            
            for(int i=0;i<tabHost.getTabWidget().getChildCount();i++){

            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //for Tab Title
            tv.setTextSize(10);
            
            }
        }
        
        //Finish resizing
        
        tabHost.setCurrentTab(0);
        
        // Observes the Model so a replaced alerts object can be followed, and the current queue so
        // new alerts open the dialog.
        Model.getInstance().addObserver(this);
        
        mAlertNotificationQueue = Model.getInstance().getAlerts().getAlertNotificationQueue();
        mAlertNotificationQueue.addObserver(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Restarts the full 30-minute countdown, which onStop cancelled.
        resetDisconnectTimer();
        
        Model.getInstance().getReachability().setOwner(this, new OnReachabilityChangeListener(){

			@Override
			public void onReachabilityChange(boolean isReachable) {
				if (!isReachable) {
					
				    Intent intent = new Intent(getBaseContext(), NetworkNotAvailableActivity.class);
				    Log.v("", "Starting networknotavailableactivity from maintabhost");
				    startActivity( intent );
					
				}
			}
        }) ;
        
        // The first resume passes false and later resumes pass true; onPause stops the refresh
        // again.
        Model.getInstance().startAutomaticRefresh(this, mRefreshImmediately);
        mRefreshImmediately = true;
        
        //If there is no session, redirect to login activity.
        if (!Model.getInstance().getLogin().isLoggedIn())
        {
            LoginActivity.disconnected = true;
            
 		Handler handler = new Handler();
		 handler.postDelayed(new Runnable() {
		  public void run() {
		   LoginActivity.disconnected = false;
		  }
		 }, 2000);
		 onBackPressed();
        
        }
        
        
    }
    
    @Override
    public void onPause() {
        super.onPause();
        Model.getInstance().stopAutomaticRefresh();
    }
    
    @Override
    public void onStop(){
     super.onStop();
     // Stops the countdown so it cannot fire while the activity is not visible.
     stopDisconnectTimer();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribes from both observables before resetting the shared Model.
        Model.getInstance().deleteObserver(this);
        mAlertNotificationQueue.deleteObserver(this);
        
        Model.getInstance().resetAll();
    }
    
    /**
     * Observable notifies on whatever thread changed it, so dialog work is posted to the UI
     * thread. A Model notification re-subscribes to the current queue, and only queue
     * notifications with an Integer payload touch the dialog.
     */
    @Override
    public void update(Observable observable, Object data) { 
        if (observable instanceof Model) {
            // If alerts have been added to the model then we want to monitor the new queue to be added to Alerts observers
            mAlertNotificationQueue = Model.getInstance().getAlerts().getAlertNotificationQueue();
            mAlertNotificationQueue.addObserver(this);
        }
        if ((observable instanceof AlertNotificationQueue) && (data instanceof Integer)) {
            runOnUiThread(new Runnable(){
                public void run() {
                    Model.getInstance().getAlerts().mAlertLock.lock();
                    try {
                        // Under the alerts lock, a visible dialog is refreshed with the head id
                        // and queue size; otherwise the dialog opens only when the queue is
                        // non-empty. The early return still passes through finally and unlocks.
                        if (mAlertQueueDialog != null && mAlertQueueDialog.isShowing()) {
                            Integer curentAlertID = mAlertNotificationQueue.peek();
                            
                            mAlertQueueDialog.refreshLayout(curentAlertID, mAlertNotificationQueue.size());
                        } else {
                            if (mAlertNotificationQueue.peek() != null) {
                                showDialog( ALERT_QUEUE_DIALOG_ID );
                            } else {
                                return;
                            }
                        }
                    } finally {
                        Model.getInstance().getAlerts().mAlertLock.unlock();
                    }                
                }
            });
        }
    } // update()
    
    /**
     * Acts only when the queue head matches the alert the dialog shows, so a click on a stale
     * dialog just refreshes it. Example: with queue [7, 9], dialog on 7 and acknowledge pressed,
     * alert 7 is acknowledged and polled, and the dialog shows 9 with size 1. With queue [9] and
     * the dialog on 7, nothing is polled and the dialog switches to 9.
     */
    private void displayNextAlert(boolean acknowledged, boolean showOnMap) {
        Model.getInstance().getAlerts().mAlertLock.lock();
        try {
            Integer curentAlertID = mAlertNotificationQueue.peek();
            
            if (curentAlertID != null && curentAlertID.intValue() == mAlertQueueDialog.getCurentAlertId().intValue()) {
                if (showOnMap) {
                    // Tab 0 is the Locate tab; the alert's locator becomes the single active one
                    // there. showOnMap is passed true only together with acknowledged.
                    this.getTabHost().setCurrentTab(0); // Switch to first tab
                    
                    Alert alert = Model.getInstance().getAlerts().getAlertsById().get(curentAlertID);
                    Model.getInstance().getLocators().setSingleActiveLocator(alert.getLocatorId());
                } 

                // Note: No point in checking if it has already been acknowledged
                if (acknowledged) {
                    Alert alert = Model.getInstance().getAlerts().getAlertsById().get(curentAlertID);
                    alert.acknowledge(this);
                }
                
                mAlertNotificationQueue.poll();
                
                curentAlertID = mAlertNotificationQueue.peek();
            }
            
            // An empty queue closes the dialog; otherwise it shows the new head and the remaining
            // count.
            if (curentAlertID == null) {
                mAlertQueueDialog.dismiss();
            } else {
                mAlertQueueDialog.refreshLayout(curentAlertID, mAlertNotificationQueue.size());
            }
        } finally {
            Model.getInstance().getAlerts().mAlertLock.unlock();
        }
    } // displayNextAlert
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case ALERT_QUEUE_DIALOG_ID:
                Integer curentAlertID = mAlertNotificationQueue.peek();
                if (curentAlertID == null) {
                    break;
                }
                mAlertQueueDialog  = new AlertNotificationDialog(this, curentAlertID, mAlertNotificationQueue.size());
                
                mAlertQueueDialog.setCancelable(false);
                
                mAlertQueueDialog.setOnIgnoreButtonClickListener( new View.OnClickListener() {                        
                    public void onClick(View v) {
                        Model.getInstance().getAlerts().mAlertLock.lock();
                        try {
                            displayNextAlert(false, false);
                        } finally {
                            Model.getInstance().getAlerts().mAlertLock.unlock();
                        }                    
                    }            
                });
                
                mAlertQueueDialog.setOnAcknowledgeButtonClickListener( new View.OnClickListener() {                        
                    public void onClick(View v) {
                        Model.getInstance().getAlerts().mAlertLock.lock();
                        try {
                            displayNextAlert(true, false);
                        } finally {
                            Model.getInstance().getAlerts().mAlertLock.unlock();
                        }                    
                    }            
                });
                
                mAlertQueueDialog.setOnShowOnMapButtonClickListener( new View.OnClickListener() {                        
                    public void onClick(View v) {
                        Model.getInstance().getAlerts().mAlertLock.lock();
                        try {
                            displayNextAlert(true, true);                        
                        } finally {
                            Model.getInstance().getAlerts().mAlertLock.unlock();
                        }                    
                    }            
                });
                
                dialog = mAlertQueueDialog;
                break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        switch (id) {
            case ALERT_QUEUE_DIALOG_ID:
                Model.getInstance().getAlerts().mAlertLock.lock();
                try {
                    Integer curentAlertID = mAlertNotificationQueue.peek();
                    
                    mAlertQueueDialog.refreshLayout(curentAlertID, mAlertNotificationQueue.size());
                } finally {
                    Model.getInstance().getAlerts().mAlertLock.unlock();
                }                
                break;
        }
    }
}
