package com.talrovan.ilo001.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Properties;
import com.talrovan.ilo001.ui.widgets.ScrollViewExt;

import java.util.Locale;

@SuppressLint("ParserError")
public class DisclaimerActivity extends Activity
{
	/** Holds the button to accept the disclaimer agreement. * */
	private Button			mBtnAccept;
	/** Holds the scroll view with the disclaimer text. * */
	private ScrollViewExt	mScroll;

	private WebView			mWebDisclaimer;

	/**
	 * This is reached only for changes the manifest declares as handled. Other changes recreate
	 * the activity through onCreate.
	 */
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
		this.setContentView(R.layout.disclaimerscreen);

		// A French default locale names its language "français", so it gets the French text.
		if (Locale.getDefault().getDisplayLanguage().startsWith("fr"))
		{
			mWebDisclaimer = (WebView) this.findViewById(R.id.DisclaimerScreen_Disclaimer_Web);
			mWebDisclaimer.loadUrl("file:///android_asset/disclaimer_fr.txt");
		}
		else
		{
			// Load the disclaimer text from the assets.
			try
			{
				mWebDisclaimer = (WebView) this.findViewById(R.id.DisclaimerScreen_Disclaimer_Web);
				mWebDisclaimer.loadUrl("file:///android_asset/disclaimer.txt");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		// Find the views

		mBtnAccept = (Button) findViewById(R.id.DisclaimerScreen_Accept_Button);
		mBtnAccept.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				// saves the preference to have disclaimer read and accepted.
				SharedPreferences preferences = DisclaimerActivity.this.getSharedPreferences(Properties.getAppPrefFileName(),
						Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("DisclaimerAcknowledged", true);
				// commit writes synchronously, so the flag is stored before the login screen
				// starts.
				editor.commit();

				// finish this activity and go to the login
				DisclaimerActivity.this.finish();
				Intent intent = new Intent(DisclaimerActivity.this.getBaseContext(), LoginActivity.class);
				DisclaimerActivity.this.startActivity(intent);
			}
		});

		mScroll = (ScrollViewExt) findViewById(R.id.DisclaimerScreen_Scroll);
		mScroll.setOnBottomReachedListener(new ScrollViewExt.OnBottomReachedListener()
		{
			// enable the accept button once the text was scrolled to the end
			public void onBottomReached(View v)
			{
				// The listener may fire repeatedly. This check turns later calls into no-ops, and
				// nothing here disables the button again.
				if (!mBtnAccept.isEnabled())
				{
					mBtnAccept.setEnabled(true);
				}
			}
		});

	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
}
