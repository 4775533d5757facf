/*
 * Hosts the settings screen by adding a preference fragment loaded from R.xml.preferences to the
 * content area, and only when none is there yet, so a recreated activity does not get a second
 * copy. changeListener keeps each bound preference's summary in step with its value, and
 * bindSummary runs it once with the stored string. Each of the three category fragments loads its
 * own XML, binds the summaries of named keys and answers the home button by starting
 * SettingsActivity.
 */
package com.selrora.minis;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.selrora.minis.utilities.Utils;

public class SettingsActivity extends FragmentActivity {

	FragmentManager fragmentManager;
	/**
	 * List preferences show the entry label for the value, or no summary if the value is not
	 * found. Ringtone preferences show the silent text for an empty value and the ringtone title
	 * otherwise, falling through to a null summary when no ringtone is found. Every other
	 * preference shows the raw value, and every path returns true, so the new value is accepted.
	 */
	private static Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();
			CharSequence summary = null;
			if (!(preference instanceof ListPreference)) {
				if (preference instanceof RingtonePreference) {
					if (TextUtils.isEmpty(stringValue)) {
						preference.setSummary(R.string.pref_ringtone_silent);
						return true;
					} else {
						Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
						if (ringtone != null) {
							preference.setSummary(ringtone.getTitle(preference.getContext()));
							return true;
						}
					}
				} else {
					preference.setSummary(stringValue);
					return true;
				}
			} else {
				ListPreference listPreference = (ListPreference) preference;
				int prefIndex = listPreference.findIndexOfValue(stringValue);
				summary = prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null;
			}
			preference.setSummary(summary);
			return true;
		}
	};

	private static void bindSummary(Preference preference) {
		preference.setOnPreferenceChangeListener(changeListener);
		// The stored value is read with getString and a default of "", so it fits only preferences
		// saved as strings; SharedPreferences throws ClassCastException for other stored types.
		changeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
	}

	private void setupPreferences() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.setLocale(getBaseContext(), null);
		super.onCreate(savedInstanceState);
		setupPreferences();
		// This is the platform FragmentManager, the one that PreferenceFragment works with, not
		// the androidx one.
		fragmentManager = getFragmentManager();
		if (fragmentManager.findFragmentById(android.R.id.content) == null) {
			fragmentManager.beginTransaction().add(android.R.id.content, new DefaultPreferencesFragment()).commit();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Only the home item is handled here; if the superclass does not consume it,
		// navigateUpFromSameTask goes to the parent activity declared in the manifest.
		if (item.getItemId() != android.R.id.home) {
			return super.onMenuItemSelected(featureId, item);
		}
		if (!super.onMenuItemSelected(featureId, item)) {
			androidx.core.app.NavUtils.navigateUpFromSameTask(this);
		}
		return true;
	}

	public static class DefaultPreferencesFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle bundle) {
			super.onCreate(bundle);
			addPreferencesFromResource(R.xml.preferences);
		}
	}

	@TargetApi(11)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);
			setHasOptionsMenu(true);
			bindSummary(findPreference("example_text"));
			bindSummary(findPreference("example_list"));
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if (item.getItemId() != android.R.id.home) {
				return super.onOptionsItemSelected(item);
			}
			// Home starts a new SettingsActivity instead of popping this fragment off the back
			// stack.
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			return true;
		}
	}

	@TargetApi(11)
	public static class DataSyncPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_data_sync);
			setHasOptionsMenu(true);
			bindSummary(findPreference("sync_frequency"));
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if (item.getItemId() != android.R.id.home) {
				return super.onOptionsItemSelected(item);
			}
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			return true;
		}
	}

	@TargetApi(11)
	public static class NotificationPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_notification);
			setHasOptionsMenu(true);
			bindSummary(findPreference("notifications_new_message_ringtone"));
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if (item.getItemId() != android.R.id.home) {
				return super.onOptionsItemSelected(item);
			}
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			return true;
		}
	}

}
