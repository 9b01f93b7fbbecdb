/*
 * Fills the More tab with six buttons, each opening its own information screen: instructions, FAQ,
 * license agreement, terms of use, privacy policy and about us. Every listener builds a fresh
 * explicit Intent, stores it in the shared intent field and starts it; nothing is passed to the
 * target screen and no result is read back.
 */
package com.talrovan.ilo001.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talrovan.ilo001.R;

public class MoreTabActivity extends Activity {
    
    /**
     * Overwritten by every click, so it holds only the most recently started Intent; nothing else
     * in this class reads it.
     */
    Intent intent;
    private Button mBtnInstructions;
    private Button mBtnFAQ;
    private Button mBtnLicenseAgreement;
    private Button mBtnTermsOfUse;
    private Button mBtnPrivacy;
    private Button mBtnAboutUs;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moretabscreen);
        
       
        // All six buttons come from the moretabscreen layout by id; an id absent from that layout
        // would make findViewById return null and the listener setup below would throw.
        mBtnFAQ = (Button)findViewById(R.id.MoreTabScreen_FAQButton);
        mBtnLicenseAgreement = (Button)findViewById(R.id.MoreTabScreen_LicenseAgreementButton);
        mBtnTermsOfUse = (Button)findViewById(R.id.MoreTabScreen_TermsOfUseButton);
        mBtnPrivacy = (Button)findViewById(R.id.MoreTabScreen_PrivacyButton);
        mBtnAboutUs = (Button)findViewById(R.id.MoreTabScreen_AboutUsButton);
        mBtnInstructions = (Button)findViewById(R.id.MoreTabScreen_InstructionsButton);
        
        mBtnLicenseAgreement.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {                
                // MoreTabActivity.this is needed because inside the anonymous listener this refers
                // to the listener, not a Context.
                intent = new Intent(MoreTabActivity.this, LicenseAgreementActivity.class);
                startActivity( intent );
            }
        });
        
        mBtnAboutUs.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {                
                intent = new Intent(MoreTabActivity.this, AboutUsActivity.class);
                startActivity( intent );
            }
        });
        
        mBtnPrivacy.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {                
                intent = new Intent(MoreTabActivity.this, PrivacyPolicyActivity.class);
                startActivity( intent );
            }
        });
        
        mBtnFAQ.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {                
                intent = new Intent(MoreTabActivity.this, FAQActivity.class);
                startActivity( intent );
            }
        });
        
        mBtnTermsOfUse.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {                
                intent = new Intent(MoreTabActivity.this, TermsOfUseActivity.class);
                startActivity( intent );
            }
        });
        
        mBtnInstructions.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                intent = new Intent(MoreTabActivity.this, InstructionsActivity.class); 
                startActivity(intent);
            }
        });        
    }
}
