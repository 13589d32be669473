/*
 * Builds the settings screen from R.xml.preferences, then attaches view intents to two of its
 * entries so that tapping them opens the Utils URLs.
 */
package fr.garretor.meteo.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import fr.garretor.meteo.R;
import fr.garretor.meteo.utils.Utils;

/**
 * The settings screen: notifications, and links to the other games.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // findPreference looks up by key, so these keys must exist in the preferences XML or the
        // lookup returns null.
        findPreference("fun_pet_party").setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.FUN_PET_PARTY_URL)));
        findPreference("fun_puzzle").setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.FUN_PUZZLE_URL)));
    }
}
