/*
 * Shows a network-unavailable screen that closes itself once the device can reach the network
 * again. On each resume it makes itself the owner of the model's Reachability, passing a listener,
 * then activates a ReachabilityUpdate runnable and posts it once after the refresh delay. When the
 * listener reports reachable, it deactivates that updater and finishes the activity. Back sends
 * the user to the home screen instead of closing this screen.
 */
package com.talrovan.ilo001.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.OnReachabilityChangeListener;
import com.talrovan.ilo001.model.Reachability;

public class NetworkNotAvailableActivity extends Activity
{
    /**
     * Delay in milliseconds used both as the updater's refresh rate and as the delay before its
     * first run.
     */
    private static final int REACHABILITY_REFRESH_RATE = 2000;

    private Reachability.ReachabilityUpdate reachabilityUpdate = new Reachability.ReachabilityUpdate();

    // LifeCycle methods
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.networknotavailablescreen);
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called, so this activity is not finished by Back; the home
        // screen is brought to the front instead.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.v("NetworkNotAvailableActivity","Entered onResume()");

        try
        {
            Model.getInstance().getReachability().setOwner(this, new OnReachabilityChangeListener()
            {
                @Override
                public void onReachabilityChange(boolean reachable)
                {
                    // Unreachable reports are ignored, so the screen stays up until a reachable
                    // one arrives.
                    if(reachable)
                    {
                        Log.v("Reachable value:", String.format("%b", reachable));
                        // The updater is marked inactive before the activity finishes.
                        reachabilityUpdate.setActive(false);
                        finish();
                    }
                }
            });

            reachabilityUpdate.setRefreshRate(REACHABILITY_REFRESH_RATE);
            reachabilityUpdate.setActive(true);
            Handler h = new Handler();
            // The first update runs 2000 ms after resume; any exception during this setup is only
            // logged.
            h.postDelayed(reachabilityUpdate, REACHABILITY_REFRESH_RATE);


        } catch (Exception e)
        {
            Log.v("Exception", "" + e.getMessage());
        }
    }

}
