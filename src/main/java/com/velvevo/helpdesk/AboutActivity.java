/*
 * Shows the helpdesk about page. It sets up the toolbar and title, fills in the logo, app name and
 * version details, and wires two buttons that open the feedback and privacy-policy intents
 * supplied by LGAssistantApplication.
 */
package com.velvevo.helpdesk;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.assistant.LGAssistantApplication;
import com.lge.assistant.R;

public class AboutActivity extends com.lge.assistant.BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // The toolbar from the layout is installed as the action bar before setActionBarTitle sets
        // its title.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBarTitle(R.string.about_title);

        ImageView appLogo = (ImageView) findViewById(R.id.about_app_logo_pic);
        appLogo.setImageResource(R.drawable.helpdesk_about);

        final TextView textAppName = (TextView) findViewById(R.id.about_text_app_name);
        textAppName.setText(R.string.helpdesk_app_name);



        populateVersionInfo();

        Button feedbackBtn = (Button) findViewById(R.id.about_btn_feedback);
        feedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Each click builds a fresh intent rather than reusing one created during setup.
                startActivity(LGAssistantApplication.createFeedbackIntent());
            }
        });

        Button privacyBtn = (Button) findViewById(R.id.privacy_policy);
        privacyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                startActivity(LGAssistantApplication.createPrivacyPolicyIntent());
            }
        });
    }

}
