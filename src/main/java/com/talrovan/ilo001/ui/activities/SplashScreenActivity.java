/*
 * Shows a splash image, then after 3 seconds sends the user to the disclaimer if it is not
 * acknowledged, leaves through Back if already logged in, or opens the login screen. onCreate
 * creates the Reachability and stores it in the model. Each onResume posts the routing runnable
 * and clears the acknowledgment whenever the stored app version is missing or differs from the
 * current one; onPause removes the pending runnable.
 */
package com.talrovan.ilo001.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.Properties;
import com.talrovan.ilo001.model.Reachability;

public class SplashScreenActivity extends Activity
{
    /**
     * Delay counted from each onResume, since the runnable is posted again there.
     */
    private final int SPLASH_SCREEN_DURATION_MS = 3000;

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // LifeCycle methods
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splashscreen);

        //Create a Reachability instance and assign it to the Reachability attribute
        Reachability r = new Reachability(this, null, true);
        // Stored in the model so other screens, such as NetworkNotAvailableActivity, reach it
        // through Model.getInstance().getReachability().
        Model.getInstance().setReachability(r);
        RelativeLayout rellayout =(RelativeLayout)findViewById(R.id.relativeLayout_Splashscreen) ;
        rellayout.setBackgroundResource(R.drawable.default_2x);
    }

    // Holds the delayed move to the next screen, so that leaving the splash screen cancels it.
    private final Handler mSplashHandler = new Handler();

    public void onPause()
    {
        super.onPause();
        // onResume posts the move again.
        mSplashHandler.removeCallbacksAndMessages(null);
    }

    public void onResume()
    {
        super.onResume();

        // Runs 3000 ms after resume unless onPause removes it first.
        mSplashHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Show the Disclaimer until it has been acknowledged
                SharedPreferences appPrefs = getSharedPreferences(Properties.getAppPrefFileName(), Context.MODE_PRIVATE);
                // Defaults to false when never written, so a fresh install shows the disclaimer.
                boolean isDisclaimerAcknowledged = appPrefs.getBoolean("DisclaimerAcknowledged", false);

                if (!isDisclaimerAcknowledged)
                {
                    // Finishing before starting the next screen keeps the splash off the back
                    // stack.
                    finish();
                    Intent i = new Intent(getBaseContext(), DisclaimerActivity.class);
                    startActivity(i);
                }
                else if(Model.getInstance().getLogin().isLoggedIn())
                {
                    // Default Back handling finishes this activity, revealing whatever is below
                    // it.
                    onBackPressed();
                }
                else
                {
                    finish();
                    Intent i = new Intent(getBaseContext(), LoginActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        }, SPLASH_SCREEN_DURATION_MS);

        // This version check runs synchronously in onResume, so any reset is committed before the
        // routing runnable reads the flag 3 seconds later.
        SharedPreferences prefs = getSharedPreferences(Properties.getAppPrefFileName(), Context.MODE_PRIVATE);
        // The string "null" marks a missing version, which is treated like a first launch.
        String appVersion = prefs.getString("AppVersion", "null");
        boolean resetDisclaimer = false;
        if("null".equals(appVersion))
        {
            resetDisclaimer = true;
        }
        else
        {
            // Any stored version different from the current one clears the acknowledgment, so the
            // disclaimer appears again after an update.
            if(!appVersion.equals(Properties.getAppVersion()))
            {
                resetDisclaimer = true;
            }
        }

        if(resetDisclaimer)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("DisclaimerAcknowledged", false);
            editor.putString("AppVersion", Properties.getAppVersion());
            // commit writes synchronously, so the new values are in place before onResume returns.
            editor.commit();
        }
    }
}
