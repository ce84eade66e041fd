/*
 * Builds the about screen: it shows the logo and app name, fills in version details, and wires the
 * feedback and privacy policy buttons to intents built by LGAssistantApplication.
 */
package com.velvevo.essential.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.assistant.BaseActivity;
import com.lge.assistant.LGAssistantApplication;
import com.lge.assistant.R;

public class AboutActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // The toolbar is installed as the support action bar before the title is set, so the title
        // lands on it.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        setActionBarTitle(R.string.about_title);

        ImageView logo = (ImageView) findViewById(R.id.about_app_logo_pic);
        logo.setImageResource(R.drawable.appclub_about);

        TextView appName = (TextView) findViewById(R.id.about_text_app_name);
        appName.setText(R.string.appclub_app_name);

        populateVersionInfo();
        
        // The helper is called on each tap, so every click builds a fresh feedback intent instead
        // of reusing one made at creation.
        findViewById(R.id.about_btn_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(LGAssistantApplication.createFeedbackIntent());
            }
        });

        findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(LGAssistantApplication.createPrivacyPolicyIntent());
            }
        });
    }
}
