/*
 * Shows the user agreement and records its acceptance. When the "view" extra is false and the
 * agreement was already accepted, the screen closes at once with RESULT_OK. Otherwise the text is
 * shown, and the accept button stores acceptance and returns RESULT_OK. When "view" is true, the
 * accept area is hidden and the action bar shows an up arrow instead.
 */
package com.velvevo.informer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lge.assistant.AssistantPrefs;
import com.lge.assistant.R;

public class AgreementActivity extends com.lge.assistant.BaseActivity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		boolean viewOnly = intent.getBooleanExtra("view", false);
		// Returns before setContentView, so no layout is inflated when acceptance is skipped.
		if (viewOnly == false && AssistantPrefs.isAgreementAccepted(this)) {
			finishAgreement();
			return;
		}
		setContentView(R.layout.agreement);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		// Must come before setActionBarTitle, whose override reads the support action bar.
		setSupportActionBar(myToolbar);
		setActionBarTitle(R.string.agreement_title);

		TextView agreementText = (TextView) findViewById(R.id.txt_agreement);
		agreementText.setText(R.string.agreement);

		RelativeLayout agreeLayout = (RelativeLayout) findViewById(R.id.agree_container);
		agreeLayout.setVisibility(viewOnly ? View.GONE : View.VISIBLE);

		Button acceptAgreementBtn = (Button) findViewById(R.id.accept_btn);
		acceptAgreementBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AssistantPrefs.setAgreementAccepted(AgreementActivity.this);
				finishAgreement();
			}
		});
	}

	private void finishAgreement() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public final void setActionBarTitle(int res) {
		super.setActionBarTitle(res);
		// The up arrow appears only in view-only mode, matching the hidden accept area.
		getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("view", false));
	}

}
