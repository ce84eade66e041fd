/*
 * Builds the helpdesk settings screen from XML, prefills the phone field with the number from the
 * launching intent, and records edits and update requests as extras on the host SettingsActivity's
 * result intent.
 */
package com.velvevo.helpdesk;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.lge.assistant.R;

public final class SettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources res = getResources();

		addPreferencesFromResource(R.xml.helpdesk_preferences);

		EditTextPreference phonePref = (EditTextPreference) getPreferenceScreen().findPreference(res.getString(R.string.helpdesk_prefs_phone));
		phonePref.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		// The prefill comes from the "phone" extra that HelpDeskActivity passes for the current
		// network prefix.
		phonePref.setText(getActivity().getIntent().getStringExtra("phone"));

		// Every accepted edit becomes the "phone" extra, an empty string included, and
		// HelpDeskActivity treats empty as a request to reload the bundled numbers.
		phonePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				((SettingsActivity) getActivity()).resultIntent.putExtra("phone", (String) newValue);
				return true;
			}
		});
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		new StringBuilder("onPreferenceTreeClick(").append(preference.getKey()).append(")");

		super.onPreferenceTreeClick(preferenceScreen, preference);

		// Any click on the update preference, whether it turns the option on or off, adds
		// force_update; returning false leaves the click unconsumed.
		if (preference.getKey().equals(getString(R.string.helpdesk_prefs_update))) {
			((SettingsActivity) getActivity()).resultIntent.putExtra("force_update", true);
		}
		return false;
	}
}
