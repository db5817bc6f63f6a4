/*
 * Builds the settings screen from the preferences XML and wires three of its entries. The download
 * folder entry gets a fixed summary and opens an information dialog when tapped, and the
 * JavaScript checkbox accepts every change. On Android TV without a browser plugin, the autobrowse
 * and JavaScript checkboxes are disabled.
 */
package app.fragments;

import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.bet3.downloader.R;

import app.util.DeviceUtils;
import base.PreferenceHost;
import dialogs.DialogBuilder;

public class SettingsFragment extends PreferenceFragmentCompat implements PreferenceHost {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
        // findPreference results are used without a null check, so each key must exist in the
        // preferences XML.
        Preference storage = findPreference("downloadfolder");
        storage.setSummary(R.string.settings_folder_v30_description);
        storage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogBuilder.createMessage(getActivity(), R.string.dialog_settings_folder_v30_title, R.string.dialog_settings_folder_v30_message).show();
                // Returning true marks the click as handled.
                return true;
            }
        });
        CheckBoxPreference jsPreference = findPreference("enable_js");
        jsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true accepts every new value, so the checkbox stores whatever the user
                // toggled.
                return true;
            }
        });

        // Both checkboxes are disabled only on Android TV when no browser plugin is installed.
        if (DeviceUtils.isAndroidTv(getActivity()) && !DeviceUtils.isBrowserPluginInstalled()) {
            ((CheckBoxPreference) findPreference("autobrowse")).setEnabled(false);
            jsPreference.setEnabled(false);
        }
    }

    @Override
    public boolean onBackPressed() {
        // The PreferenceHost back hook returns false in every case.
        return false;
    }
}
