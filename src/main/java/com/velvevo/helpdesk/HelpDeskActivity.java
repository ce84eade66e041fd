/*
 * Shows the helpdesk phone number for each SIM's country code and lets the user call it, open a
 * web chat or change the number in settings. onCreate cuts the SIM or network operator codes to
 * three-character prefixes and binds two slot views. onResume then starts PhoneLoadTask, which may
 * refresh the code-to-phone table from the server into shared preferences and then fills
 * phoneNumbers by prefix. Prefixes and phones live in parallel arrays indexed by slot, and the
 * "updateTime" preference decides when the table is fetched again. A settings result updates the
 * stored number and forceUpdate before the next task runs.
 */
package com.velvevo.helpdesk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lge.assistant.BaseActivity;
import com.lge.assistant.LGAssistantApplication;
import com.lge.assistant.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HelpDeskActivity extends BaseActivity {
	private static final String NUMBERS_URL = "https://helpdesk.example/helpdesk/phones.xml";

	private static final int SETTINGS_REQUEST = 1;

	/**
	 * Indexed like simOperators; filled by doInBackground and patched by onActivityResult, where
	 * an empty string means the slot has no number.
	 */
	private String 			phoneNumbers[];
	private String 			simOperators[];
	/**
	 * Always two entries, one per layout box, even when simOperators has one element;
	 * simOperators[i] drives simSlots[i].
	 */
	private SimSlot			simSlots[];
	private Resources		resources;
	private SharedPreferences prefs;
	/**
	 * True from the moment onResume launches a task until onPostExecute clears it; it blocks a
	 * second concurrent task and hides the menu meanwhile.
	 */
	private AtomicBoolean	taskRunning = new AtomicBoolean();
	/**
	 * Written from the settings result and read on the background thread, hence volatile; only a
	 * successful download clears it.
	 */
	volatile boolean forceUpdate = false;

	final class SimSlot {
		View box;
		RelativeLayout progressBar;
		Button callButton;
		TextView messageView;
	}

	final class PhoneLoadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			// Triggers onPrepareOptionsMenu, which hides the menu items while taskRunning is true.
			getDelegate().invalidateOptionsMenu();
			for (SimSlot slot : simSlots) {
				slot.callButton.setVisibility(View.GONE);
				slot.progressBar.setVisibility(View.VISIBLE);
				slot.messageView.setVisibility(View.GONE);
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// The update preference defaults to true, so the server is asked unless the user
			// turned it off; either way the cached table is used below.
			if (prefs.getBoolean(resources.getString(R.string.helpdesk_prefs_update), true)) {
				boolean    outdated = false;
				// 0 means no table was ever stored; loadDefaultPhones writes 1, a time long past,
				// so bundled defaults always count as outdated and the first successful download
				// replaces them.
				long       updateDate = prefs.getLong("updateTime", 0);
				if (!forceUpdate && updateDate != 0) {
					Date nextDate = new Date(updateDate);
					Date curDate = Calendar.getInstance().getTime();
					if (curDate.after(nextDate)) {
						outdated = true;
					}
				}

				if (forceUpdate || updateDate == 0 || outdated) {
					HttpURLConnection connection = null;
					InputStream input = null;

					publishProgress();

					try {
						URL url = new URL(NUMBERS_URL);
						connection = (HttpURLConnection) url.openConnection();
						connection.setConnectTimeout(10000 );
						connection.setReadTimeout(8000 );

						// Only an HTTP 200 stores data and moves the due time; any other status or
						// any exception leaves updateTime and forceUpdate as they were, so the
						// next resume tries again.
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							input = connection.getInputStream();
							parsePhonesXml(input);

							SharedPreferences.Editor editor = prefs.edit();

							// the next update is due after the end of today
							Calendar cal = Calendar.getInstance();
							cal.set(Calendar.HOUR_OF_DAY, 23);
							cal.set(Calendar.MINUTE, 59);
							cal.set(Calendar.SECOND, 59);
							cal.set(Calendar.MILLISECOND, 999);
							new StringBuilder("Next update date: ").append(cal.getTime());
							// For a download at 14:05 the stored time is 23:59:59.999 that same
							// day, so the first run after midnight finds curDate after it and
							// fetches again.
							editor.putLong("updateTime", cal.getTime().getTime()).apply();
							forceUpdate = false;
						}
					} catch (Exception e) {
						new StringBuilder().append(e);
					} finally {
						closeStream(input);

						if (connection != null) {
							connection.disconnect();
						}
					}
				}
			}

			// Each slot's phone is looked up by its three-character prefix; a null prefix gives an
			// empty string, which onPostExecute reports as a SIM error.
			if (simOperators != null) {
				phoneNumbers = new String[simOperators.length];
				for (int slot = 0; slot < simOperators.length; slot++) {
					if (!TextUtils.isEmpty(simOperators[slot])) {
						phoneNumbers[slot] = prefs.getString(simOperators[slot], "");
					} else {
						phoneNumbers[slot] = "";
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Cleared on the UI thread before the menu is rebuilt, so the menu items come back.
			taskRunning.set(false);
			getDelegate().invalidateOptionsMenu();

			int emptyCount = 0;
			int errorCount = 0;

			for (int slot = 0; slot < simOperators.length; slot++) {
				if (TextUtils.isEmpty(phoneNumbers[slot])) {
					// A missing prefix points at the SIM; a known prefix with no number counts as
					// a lookup error.
					if (simOperators[slot] == null || simOperators[slot].equals("0")) {
						simSlots[slot].messageView.setText(R.string.helpdesk_sim_error_message);
					} else {
						simSlots[slot].messageView.setText(R.string.helpdesk_error_message);
						errorCount++;
					}
					simSlots[slot].messageView.setVisibility(View.VISIBLE);
					simSlots[slot].callButton.setVisibility(View.GONE);
					emptyCount++;
				} else {
					int drawable;
					// A single SIM gets the plain icon; with two, slot 0 and slot 1 get their
					// numbered icons.
					if (simOperators.length == 1) {
						drawable = R.drawable.helpdesk_ic_sim;
					} else {
						drawable = slot == 0 ? R.drawable.helpdesk_ic_sim1 : R.drawable.helpdesk_ic_sim2;
					}
					simSlots[slot].callButton.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, R.drawable.helpdesk_ic_call, 0);
					simSlots[slot].callButton.setText(phoneNumbers[slot]);
					simSlots[slot].callButton.setEnabled(true);
					final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumbers[slot]));
					// With two SIMs the intent also carries the slot index under three extra keys,
					// plus a boolean flag.
					if (simOperators.length == 2) {
						intent.putExtra("Subscription", slot);
						intent.putExtra("subscription", slot);
						intent.putExtra("slot", slot);
						intent.putExtra("subWithoutCostSave", true);
					}
					// The finished call intent is kept as the button's tag, where
					// callClickListener reads it.
					simSlots[slot].callButton.setTag(intent);
					simSlots[slot].callButton.setVisibility(View.VISIBLE);
					simSlots[slot].messageView.setVisibility(View.GONE);
				}
				simSlots[slot].progressBar.setVisibility(View.GONE);
			}

			if (simOperators.length == 1) {
				simSlots[1].box.setVisibility(View.GONE);
			}

			// When no slot has a number, the first box is forced visible so that a message is
			// always on screen, and any lookup error replaces a SIM error there. Example: slot 0
			// with no prefix and slot 1 with an unknown prefix give emptyCount 2 and errorCount 1,
			// so box 0 shows the general error.
			if (simOperators.length == emptyCount) {
				simSlots[0].box.setVisibility(View.VISIBLE);
				if (errorCount > 0) {
					simSlots[0].messageView.setText(R.string.helpdesk_error_message);
				}
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpdesk_main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setActionBarTitle(R.string.helpdesk_app_name);

		resources = getResources();

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// On first launch the bundled table is loaded at once, so lookups have data even before
		// any download.
		long updateDate = prefs.getLong("updateTime", 0);
		if (updateDate == 0) {
			loadDefaultPhones();
		}

		// Both properties are joined and split on commas, so either may hold a comma-separated
		// list; "25001" and "25002" become two operators, and empty pieces such as the tail of
		// "25001," are dropped.
		String simOperator = SystemProperties.get("gsm.sim.operator.numeric", null);
		String simOperator2 = SystemProperties.get("gsm.sim.operator.numeric.2", null);
		if (!TextUtils.isEmpty(simOperator)) {
			if (!TextUtils.isEmpty(simOperator2)) {
				simOperator += "," + simOperator2;
			}
			ArrayList<String> operators = new ArrayList<String>();
			String codes[] = simOperator.split(",");
			for (String operator : codes) {
				if (!operator.isEmpty()) operators.add(operator);
			}
			simOperators = new String[operators.size()];
			simOperators = operators.toArray(simOperators);
		} else if (!TextUtils.isEmpty(simOperator2)) {
			simOperators = new String[] {
				simOperator2
			};
		}

		// Without SIM data, the current network operator code is used for a single slot.
		if (simOperators == null || simOperators.length == 0) {
			simOperators = new String[1];
			simOperators[0] = telephonyManager.getNetworkOperator();
		}
		// keep only the MCC part of each operator code
		for (int i = 0; i < simOperators.length; i++) {
			// Only codes longer than three characters keep their first three, so "25001" becomes
			// "250"; an empty or three-character code becomes null, which later shows the SIM
			// error.
			if (!TextUtils.isEmpty(simOperators[i]) && simOperators[i].length() > 3) {
				simOperators[i] = simOperators[i].substring(0, 3);
			} else {
				simOperators[i] = null;
			}
			new StringBuilder("MCC code[").append(i).append("] = ").append(simOperators[i]);
		}

		for (String mcc : simOperators) {
			if ("255".equals(mcc)) {
				TextView mainText = (TextView)findViewById(R.id.main_text);
				mainText.setText(R.string.helpdesk_main_text);
				break;
			}
		}

		findViewById(R.id.chat_button).setOnClickListener(chatClickListener);

		// Both slot views are always bound, because onPostExecute and the single-SIM check index
		// slot 1 directly.
		simSlots = new SimSlot[2];
		simSlots[0] = new SimSlot();
		simSlots[0].box = findViewById(R.id.sim_box1);
		simSlots[0].progressBar = (RelativeLayout) findViewById(R.id.sim1_progress);
		simSlots[0].callButton = (Button) findViewById(R.id.sim1_call_button);
		simSlots[0].messageView = (TextView) findViewById(R.id.sim1_message);
		simSlots[0].callButton.setOnClickListener(callClickListener);

		simSlots[1] = new SimSlot();
		simSlots[1].box = findViewById(R.id.sim_box2);
		simSlots[1].progressBar = (RelativeLayout) findViewById(R.id.sim2_progress);
		simSlots[1].callButton = (Button) findViewById(R.id.sim2_call_button);
		simSlots[1].messageView = (TextView) findViewById(R.id.sim2_message);
		simSlots[1].callButton.setOnClickListener(callClickListener);

		if (simOperators.length == 1) {
			simSlots[1].box.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.helpdesk_main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case (android.R.id.home):
				return super.onOptionsItemSelected(item);
			case (R.id.menu_helpdesk_about):
			{
				Intent intent = new Intent(this, AboutActivity.class);
				startActivity(intent);
				break;
			}
			case (R.id.menu_helpdesk_settings):
			{
				// Passes the number for the current network prefix so that settings can prefill
				// its field; the answer comes back through onActivityResult.
				String phone = getPhoneForOperator(getMccPrefix());
				Intent intent = new Intent(this, SettingsActivity.class);
				intent.putExtra("phone", phone);
				startActivityForResult(intent, SETTINGS_REQUEST);
				break;
			}
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Every item, about and settings included, is hidden and disabled while taskRunning is
		// set, and comes back once onPostExecute invalidates the menu.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			boolean newState;

			newState = !taskRunning.get();
			item.setEnabled(newState);
			item.setVisible(newState);
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This runs before onResume, so the forceUpdate read from the result is seen by the task
		// that onResume starts next.
		if (requestCode == SETTINGS_REQUEST && resultCode == RESULT_OK) {
			// The number is keyed by the network prefix, so only a slot whose SIM prefix equals it
			// has its shown number updated.
			String currentMcc = getMccPrefix();
			if (phoneNumbers == null) {
				phoneNumbers = new String[simOperators.length];
			}
			// A non-empty number is stored under the prefix. An empty one reloads the bundled
			// table, which rewrites every prefix key and resets updateTime to 1, so the next task
			// downloads. A missing extra, meaning the field was never edited, does neither.
			String phone = data.getStringExtra("phone");
			if (!TextUtils.isEmpty(phone)) {
				prefs.edit().putString(currentMcc, phone).apply();
				for (int i = 0; i < simOperators.length; i++) {
					if (currentMcc.equals(simOperators[i])) {
						phoneNumbers[i] = phone;
						break;
					}
				}
			} else if (phone != null && TextUtils.isEmpty(phone)) {
				// an emptied number restores the bundled default
				loadDefaultPhones();
				for (int i = 0; i < simOperators.length; i++) {
					if (currentMcc.equals(simOperators[i])) {
						phoneNumbers[i] = prefs.getString(currentMcc, "");
						break;
					}
				}
			}
			// Without the extra, forceUpdate goes back to false.
			forceUpdate = data.getBooleanExtra("force_update", false);
			if (phoneNumbers != null && phoneNumbers.length > 0 && phoneNumbers[0] != null) {
				new StringBuilder("SettingsActivity returned phone number: ").append(phoneNumbers[0]).append(", force update = ").append(forceUpdate);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The flag is set here on the UI thread before execute, so repeated resumes during a
		// running task start nothing new.
		if (taskRunning.get() == false) {
			taskRunning.set(true);
			new PhoneLoadTask().execute();
		}
		LGAssistantApplication.getTracker().send(new HitBuilders.EventBuilder().setCategory("Helpdesk").setAction("HelpDeskActivity").build());
	}

	private String getMccPrefix() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Takes the first three characters of the network operator code; a code of three
		// characters or fewer, or none at all, gives the fixed prefix "250".
		String result = telephonyManager.getNetworkOperator();
		if (!TextUtils.isEmpty(result) && result.length() > 3) {
			result = result.substring(0, 3);
		} else {
			result = "250";
		}
		return result;
	}

	/**
	 * Returns the phone of the first slot whose prefix matches, or an empty string when none does.
	 */
	private String getPhoneForOperator(String mcc) {
		String phone = "";
		for (int i = 0; i < simOperators.length; i++) {
			if (mcc.equals(simOperators[i])) {
				phone = phoneNumbers[i];
				break;
			}
		}
		return phone;
	}

	private View.OnClickListener 	callClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {

			// The tag holds the call intent set in onPostExecute; a button without one does
			// nothing but still logs the event.
			Intent intent = (Intent)v.getTag();
			if (intent != null) {
				try {
					startActivity(intent);
				} catch (Exception e) {
					new StringBuilder("no permissions! ").append(e);
					Toast.makeText(getBaseContext(), R.string.no_permissions, Toast.LENGTH_SHORT).show();
				}
			}
			LGAssistantApplication.getTracker().send(new HitBuilders.EventBuilder().setCategory("Helpdesk").setAction("call helpdesk").build());
		}
	};

	private View.OnClickListener 	chatClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://chat.helpdesk.example:8096/chat/"));
			startActivity(intent);
		}
	};

	/**
	 * Swallows close failures so that the finally blocks of its callers never throw.
	 */
	private static void closeStream(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads the bundled raw table into preferences and marks updateTime as 1, a past time that
	 * makes the next task refresh from the server; on any failure nothing is marked and the error
	 * is dropped.
	 */
	private void loadDefaultPhones() {
		InputStream is = null;

		try {
			is = resources.openRawResource(R.raw.helpdesk_phones);
			parsePhonesXml(is);
			prefs.edit().putLong("updateTime", 1).apply();
		} catch (Exception e) {
			new StringBuilder().append(e);
		} finally {
			closeStream(is);
		}
	}

	/**
	 * Each country element maps its code attribute to its phone attribute as a preference key and
	 * value, and later elements with the same code overwrite earlier ones. Everything is applied
	 * together at the end, so an element missing either attribute makes getNamedItem return null
	 * and the call throw before anything is saved.
	 */
	final void parsePhonesXml(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Entity references stay as reference nodes and are not replaced by their text.
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();

		Document doc = db.parse(inputStream);

		NodeList countries = doc.getElementsByTagName("country");
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < countries.getLength(); ++i) {
			NamedNodeMap attrs = countries.item(i).getAttributes();

			String phone = attrs.getNamedItem("phone").getNodeValue();
			String mcc = attrs.getNamedItem("code").getNodeValue();
			editor.putString(mcc, phone);
		}
		editor.apply();
	}

	@Override
	public final void setActionBarTitle(int titleResId) {
		super.setActionBarTitle(titleResId);
		getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}
}
