/*
 * Shows the terms of use text from the app's assets in a WebView, picking a French or default file
 * from the device locale, and asks for portrait orientation on each configuration change.
 */
package com.talrovan.ilo001.ui.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import com.talrovan.ilo001.R;

import java.util.Locale;

public class TermsOfUseActivity extends Activity
{
    private WebView mWebTermsOfUse;

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Re-requests portrait on every configuration change delivered to this activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // LifeCycle methods
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.termsofusescreen);

        // Read the language in use on the device
        String currentLanguage = Locale.getDefault().getDisplayLanguage();

        // Open the proper ToU file based on the language in use on the device
        if(currentLanguage.startsWith("fr"))
        {

            // Taken when the display language name, given in the default locale's own language,
            // starts with "fr", as "français" does.
            try
            {
                // Any exception from the lookup or the load is only printed, so the view shows
                // nothing.
                mWebTermsOfUse = (WebView) findViewById(R.id.TermsOfUse);
                mWebTermsOfUse.loadUrl("file:///android_asset/termsofuse_fr.txt");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            try
            {
                // Every other display language name, for example "English", loads the default
                // file.
                mWebTermsOfUse = (WebView) findViewById(R.id.TermsOfUse);
                mWebTermsOfUse.loadUrl("file:///android_asset/termsofuse.txt");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
