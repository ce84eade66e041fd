/*
 * Sets up the about screen in a single pass through onCreate, with no state kept between calls. It
 * installs the toolbar as the action bar and sets its title, then shows the informer logo and name
 * and fills in the version details. Two buttons launch intents built by the assistant application
 * class, one for feedback and one for the privacy policy.
 */
package com.velvevo.informer.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.assistant.LGAssistantApplication;
import com.lge.assistant.R;

public class AboutActivity extends com.lge.assistant.BaseActivity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);

		// The toolbar must become the support action bar before a title is set on it.
		setSupportActionBar(myToolbar);
		setActionBarTitle(R.string.about_title);

		ImageView aboutAppLogoIv = (ImageView) findViewById(R.id.about_app_logo_pic);
		aboutAppLogoIv.setImageResource(R.drawable.informer_about);
		TextView aboutAppNameTv = (TextView) findViewById(R.id.about_text_app_name);
		aboutAppNameTv.setText(R.string.informer_app_name);

		populateVersionInfo();
		Button feedbackBtn = (Button) findViewById(R.id.about_btn_feedback);
		feedbackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutActivity.this.startActivity(LGAssistantApplication
						.createFeedbackIntent());
			}
		});

		Button privacyPolicyBtn = (Button) findViewById(R.id.privacy_policy);
		privacyPolicyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutActivity.this.startActivity(LGAssistantApplication
						.createPrivacyPolicyIntent());
			}
		});

	}

}
