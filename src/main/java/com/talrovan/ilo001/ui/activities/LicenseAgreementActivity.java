/*
 * Shows the license disclaimer in a WebView, loading either a French or a default plain-text file
 * from the app's assets according to the device language. It requests portrait orientation on
 * every configuration change.
 */
package com.talrovan.ilo001.ui.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import com.talrovan.ilo001.R;

import java.util.Locale;

public class LicenseAgreementActivity extends Activity {
	private WebView mWebDisclaimer;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.licenseagreementscreen);
        
        // Same language test as the instructions screen: a display name starting with "fr", such
        // as "français", selects the French file.
        if (Locale.getDefault().getDisplayLanguage().startsWith("fr")) {
			// Any exception thrown while finding the view or loading the file is printed, and the
			// activity keeps the layout as it is.
			try{
				mWebDisclaimer = (WebView) findViewById(R.id.LicenseAgreement_Disclaimer);
			    mWebDisclaimer.loadUrl("file:///android_asset/disclaimer_fr.txt");
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			
		} else {
			try{
				mWebDisclaimer = (WebView) findViewById(R.id.LicenseAgreement_Disclaimer);
			    mWebDisclaimer.loadUrl("file:///android_asset/disclaimer.txt");
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
    }

}
