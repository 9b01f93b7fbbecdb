/*
 * Presents a portrait-locked login form that prefills a remembered username, submits the
 * credentials to the shared Model's Login, and opens MainTabHostActivity on success. A submit
 * starts from the button, or from Enter in the password field, and passes through onLoginSubmit to
 * login. login shows a non-cancelable progress dialog and hands two callbacks to the login model.
 * The completion callback reduces any execution error to its root-cause message and hops to the UI
 * thread to call completeLogin. The static disconnected flag lets another activity make onResume
 * show a red logged-out notice. While resumed, this activity owns reachability and opens
 * NetworkNotAvailableActivity when the network is lost.
 */
package com.talrovan.ilo001.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Login;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.OnReachabilityChangeListener;
import com.talrovan.ilo001.model.Reachability;
import com.talrovan.ilo001.operations.Operation;
import com.talrovan.ilo001.operations.OperationDelegate;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Locale;

public class LoginActivity extends Activity {

	
    /**
     * Display name of the default locale's language, compared by case-sensitive prefix against
     * "fr" to choose French toggle labels, smaller fonts and French error text.
     */
    private String                      language;
	private Button                      mBtnLogin;
    private EditText                    mTxtUsername;
    private EditText                    mTxtPassword;
    private TextView                    mLblError;
    private ProgressDialog              mProgressDialog;
    
    /**
     * Periodic reachability task; onResume sets its rate, activates it and posts its first run
     * after 5000 ms.
     */
    private  Reachability.ReachabilityUpdate reachabilityUpdate = new Reachability.ReachabilityUpdate();
    
    /**
     * Static so MainTabHostActivity can set disconnected before backing out to this screen;
     * onCreate reloads the message from resources and resets the flag to false.
     */
    public static String disconnectedMessage;
    public static boolean disconnected;
    
    /**
     * Private preferences file holding the single key "savedUsername"; an empty string means no
     * username is remembered.
     */
    SharedPreferences					pref;	
    /**
     * Remember-username toggle; its checked state decides whether the username is stored or
     * cleared, both when toggled and after every login attempt.
     */
    Switch								usernameSwitch;
    	 
	/**
	 * Re-requests portrait after any configuration change delivered here, so the form stays in one
	 * orientation.
	 */
	@Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );

        // if the layout changes, we should lock the rotation again.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
    }
	

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginscreen);
        disconnectedMessage = getResources().getString(R.string.LoginScreen_LoggedOut);
        disconnected = false;

        
        // Cannot be cancelled with back while a login is in flight; completeLogin hides it and
        // login reuses it for the next attempt.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        
        pref = getApplicationContext().getSharedPreferences("savedUsername", 0); // 0 - for private mode
        
        language = Locale.getDefault().getDisplayLanguage();
        
        mBtnLogin = (Button)findViewById(R.id.LoginScreen_Login_Button);
        mBtnLogin.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mTxtUsername.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(mTxtPassword.getWindowToken(), 0);
				onLoginSubmit();
			}
		});
        
        mTxtUsername = (EditText)findViewById(R.id.LoginScreen_Username_Text);
        mTxtUsername.setTextColor(Color.BLACK);
        
        mTxtPassword = (EditText)findViewById(R.id.LoginScreen_Password_Text);
        mTxtPassword.setTextColor(Color.BLACK);
        
        // Forces the soft keyboard open whenever this window has focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        
        // Defaults to "" when nothing is stored, so a first launch leaves the username empty and
        // focuses that field.
        String savedUsername = pref.getString("savedUsername", "");
        mTxtUsername.setText(savedUsername);
        
        usernameSwitch = (Switch) findViewById(R.id.LoginSwitch);
        
        if(language.startsWith("fr")){
        usernameSwitch.setTextOff("NON");
        usernameSwitch.setTextOn("OUI");
        }
        
        // The switch is checked here before its listener is attached further down, so restoring
        // the saved state does not rewrite the preference.
        if(!savedUsername.equals("")){
        	
        	usernameSwitch.setChecked(true);
        	mTxtPassword.requestFocus();
        }
        else 
        	mTxtUsername.requestFocus();
        
        mTxtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
             @Override
       
             public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                  // Returning false leaves editor actions to default handling; Enter is handled by
                  // the key listener below.
                  return false;

             }

        });
        
        
        mTxtPassword.setOnKeyListener(new EditText.OnKeyListener() {
             @Override
             public boolean onKey(View v, int keyCode, KeyEvent event) {
               
            	 switch (keyCode) {
            	 
            	  case KeyEvent.KEYCODE_ENTER:
                  // One press sends a key-down and a key-up event; only the key-down clicks.
                  if (event.getAction() == KeyEvent.ACTION_DOWN) {
                      mBtnLogin.performClick();
                  }
                  break;
            	 
            	 }
            	 
                 return false;
             }

        });

        mLblError = (TextView)findViewById(R.id.LoginScreen_Error_Label);
        mLblError.setText("");
        // A colour of 0 is fully transparent ARGB, which hides the label until an error sets it to
        // red.
        mLblError.setTextColor(0);
        
        usernameSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
        	@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
             
            // Stores whatever the username field holds at toggle time, possibly empty, and commit
            // writes synchronously; completeLogin writes the value again after each attempt.
            SharedPreferences.Editor editor  = pref.edit();

        	if(usernameSwitch.isChecked()){
        	editor.putString("savedUsername",   mTxtUsername.getText().toString());
        	}
        	else {
        	editor.putString("savedUsername",  "");
        	}
            editor.commit(); // commit changes
             
        	}
        	}); 
        
        // Check the screen width
        DisplayMetrics displayMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    // Width in physical pixels for the current orientation, compared against 480 below.
	    int screenWidth = displayMetrics.widthPixels;
        
        // Resize the Fonts for French.
        if( language.startsWith("fr")){
        
        TextView usernameLabel =  (TextView) findViewById( R.id.LoginScreen_Username_Label );
        TextView passwordLabel =  (TextView) findViewById( R.id.LoginScreen_Password_Label );
        TextView rememberUsernameLabel =  (TextView) findViewById( R.id.LoginScreen_RememberUsername );
        
        // Only the two field labels depend on width; the remember label and button shrink for
        // French on any screen, with sizes in scaled pixels.
        if(screenWidth <= 480)
        {   usernameLabel.setTextSize(14); 
        	passwordLabel.setTextSize(14);
        }
        
        rememberUsernameLabel.setTextSize(12); 
        
        mBtnLogin.setTextSize(14);

        }
        
    }

   
    @Override
    public void onResume() {
        super.onResume();
     
       	// Checked on every resume; a non-SUCCESS status shows the library's error dialog with
       	// request code 0, and the screen stays usable behind it.
       	int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    	
    	if (status != ConnectionResult.SUCCESS) {
    		
    		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, 0);
    		dialog.show();
    	} 
    	
        // Takes reachability ownership; MainTabHostActivity registers its own listener in its
        // onResume, so ownership follows whichever activity resumed last.
        Model.getInstance().getReachability().setOwner(this, new OnReachabilityChangeListener(){

			@Override
			public void onReachabilityChange(boolean isReachable) {
				if (!isReachable) {
					
				    Intent intent = new Intent(getBaseContext(), NetworkNotAvailableActivity.class);
				    Log.v("", "Starting networknotavailableactivity from login activity");
				    startActivity( intent );
					
				}
			}
        }) ;
        
        
        // Immediate check so a lost network is detected before the first periodic run.
        Model.getInstance().getReachability().updateConnectionStatus();
        
        reachabilityUpdate.setRefreshRate(5000);
        reachabilityUpdate.setActive(true);
        // The Handler is created on the UI thread, so the task runs on the main looper 5000 ms
        // from now.
        new Handler().postDelayed(reachabilityUpdate, 5000L);
        
        mLblError.setText("");
        mLblError.setTextColor(0);
        // MainTabHostActivity keeps this flag true for only 2000 ms before resetting it, so the
        // notice appears only when this resume falls inside that window.
        if (disconnected){
            mLblError.setText(disconnectedMessage);
            mLblError.setTextColor(Color.RED);
        }
        
    }
    
    /**
     * Passes the raw field text on with no trimming or empty check; any validation happens in the
     * login model.
     */
    protected void onLoginSubmit() {
        
    	mLblError.setText("");
        mLblError.setTextColor(0);
    	
    	String username = mTxtUsername.getText().toString();
		String password = mTxtPassword.getText().toString();    	
		
		login(username, password);
    }
    
    
    /**
     * Runs on the UI thread, posted from the completion callback. On failure the label shows the
     * root-cause message; for French only the message starting "No such user or wrong password"
     * gets fixed French text, and a null error shows as "Error! null". A failure also resets the
     * shared model. Success or not, the remember preference is rewritten from the toggle and the
     * field, and the password is cleared.
     */
    private void completeLogin(boolean success, String error) {
        mProgressDialog.hide();
    	
    	if (success) {
			Intent intent = new Intent( getBaseContext(), MainTabHostActivity.class );
			startActivity( intent );
		} else {
			
			if (error != null && error.startsWith("No such user or wrong password") && language.startsWith("fr"))
	                mLblError.setText("Erreur! " + "Mauvais nom d'utilisateur ou mot de passe");
			else            
			mLblError.setText("Error! " + error);
			mLblError.setTextColor(Color.RED);
			Model.getInstance().resetAll();
		}
    	
    	SharedPreferences.Editor editor  = pref.edit();

    	if(usernameSwitch.isChecked()){
    	editor.putString("savedUsername",   mTxtUsername.getText().toString());
    	}
    	else {
    	editor.putString("savedUsername",  "");
    	}
        editor.commit(); // commit changes
         
        mTxtPassword.setText("");
		
	}
    
	/**
	 * Shows the verifying message, then starts the login. A successful sign-in only switches the
	 * progress text to the retrieving message; the dialog stays up until the completion callback
	 * reaches completeLogin.
	 */
	protected void login(String username, String password) {
		mProgressDialog.setMessage(getString(R.string.LoginScreen_Progress_VerifyingLoginInformation));
        mProgressDialog.show();
        
		Login loginModel = Model.getInstance().getLogin();
		
		Login.LoginDelegate loginDelegate = new Login.LoginDelegate(){
			@Override
			public void didLogIn(boolean success) {
				if( success )
					runOnUiThread( new Runnable(){
						@Override
						public void run() {
							mProgressDialog.setMessage(getString(R.string.LoginScreen_Progress_RetrievingUserInformation));
						}
					});
			}
        };
			
        OperationDelegate refreshDelegate = new OperationDelegate() {
			@Override
			public void operationDidFail(Operation operation, Throwable caught) {

			}

			@Override
			public void operationDidComplete(Operation operation, Boolean success) {				
				
				// Walks the getCause chain to the innermost throwable: a wrapper caused by an
				// exception with message "timeout" yields "timeout". error stays null on success
				// or when no execution error is recorded.
				String error = null;
				if (!success && operation.getExecutionError() != null) {
					Throwable cause = operation.getExecutionError();
					while (cause.getCause() != null) {
						cause = cause.getCause();
					}
					error = cause.getMessage();
				}
				
				final Boolean finalSuccess = success;
				final String finalError = error;
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						completeLogin(finalSuccess, finalError);
					}
				});
			}
			
        };
		
		loginModel.login( this, username, password,  loginDelegate, refreshDelegate );
	}

    
}
