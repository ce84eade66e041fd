/*
 * Hosts SettingsFragment and sets RESULT_OK with resultIntent, to which the fragment adds "phone"
 * and "force_update" extras that HelpDeskActivity.onActivityResult reads.
 */
package com.velvevo.helpdesk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lge.assistant.BaseActivity;
import com.lge.assistant.R;

public class SettingsActivity extends BaseActivity {
	public static final String TAG = "SettingsActivity";

	Intent resultIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpdesk_settings);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setActionBarTitle(R.string.settings);

		getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();

		// Set as the result at creation, so leaving this screen always reports RESULT_OK, with no
		// extras if nothing changed.
		resultIntent = new Intent();
		setResult(RESULT_OK, resultIntent);
	}

}
