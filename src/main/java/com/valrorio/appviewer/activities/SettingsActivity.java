/*
 * Shows a SettingsFragment by placing it in the activity's root content container, with no layout
 * of its own. It also runs the application hooks when destroyed.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.valrorio.appviewer.MeridianApplication;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Runs on every create, including recreation, so a fresh fragment replaces any restored
        // one.
        transaction.replace(android.R.id.content, new SettingsFragment());
        transaction.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MeridianApplication.runApplicationHooks(this);
    }
}
