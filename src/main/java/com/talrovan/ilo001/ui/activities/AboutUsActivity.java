/*
 * Shows a screen whose web view displays a plain-text about-us asset, picking a French or default
 * file from the device language, and holds the screen in portrait.
 */
package com.talrovan.ilo001.ui.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import com.talrovan.ilo001.R;

import java.util.Locale;

public class AboutUsActivity extends Activity
{

	private WebView mWebAboutUs;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// keep the screen in portrait
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutusscreen);

				
		// getDisplayLanguage names the language in the default locale's own words, so a French
		// default gives "français", which starts with "fr"; every other language, English
		// included, falls through to the default asset.
		if(Locale.getDefault().getDisplayLanguage().startsWith("fr"))
		{
		// Load the French about-us text from the assets.
		try
		{
			mWebAboutUs = (WebView) this.findViewById(R.id.AboutUs);
			mWebAboutUs.loadUrl("file:///android_asset/aboutus_fr.txt");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		}
		else
		{
			// Load the about-us text from the assets.
			try
			{
				mWebAboutUs = (WebView) this.findViewById(R.id.AboutUs);
				mWebAboutUs.loadUrl("file:///android_asset/aboutus.txt");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
