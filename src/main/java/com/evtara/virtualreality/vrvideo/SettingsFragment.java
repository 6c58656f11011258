/*
 * Builds the settings screen from root_preferences XML and reports it to analytics. It puts a
 * fixed string into the version row's summary and makes the email row open a chooser for a
 * prefilled support email. The key constants must match keys in that XML, because findPreference
 * returns null for a key it can't find.
 */
package com.evtara.virtualreality.vrvideo;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsFragment extends PreferenceFragmentCompat{
    public static final String KEY_VERSION = "pref_version";
    public static final String KEY_EMAIL_US = "pref_email_us";

    private void openEmailIntent(){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
        // createChooser lets the user pick a mail app each time, and the activity is started
        // through the host activity.
        getActivity().startActivity(Intent.createChooser(emailIntent, getString(R.string.email_intent_name)));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preferences must be loaded first, because the findPreference calls below look up
        // rows defined there.
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
        App.setCurrentScreen(getActivity(),"VrVideoSettings");

        findPreference(KEY_VERSION).setSummary("1.2.1");
        Preference emailPref = findPreference(KEY_EMAIL_US);
        emailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openEmailIntent();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }
}
