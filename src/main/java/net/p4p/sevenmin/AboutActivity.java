/*
 * Shows the app label and the version name of its own installed package on the about layout, and
 * reports a view of the about screen each time the screen resumes.
 */
package net.p4p.sevenmin;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import net.p4p.sevenmin.analytics.GAManager;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        PackageManager pm = getPackageManager();
        ((TextView) findViewById(R.id.app_name_text)).setText(pm.getApplicationLabel(getApplicationInfo()));
        // The lookup is for the app's own package name, so the checked exception is rethrown
        // unchecked and the screen fails instead of showing no version.
        try {
            ((TextView) findViewById(R.id.version_text)).setText(pm.getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The call is in onResume, not onCreate, so returning to the screen from another one
        // counts as another view.
        GAManager.trackViewForScreen(GAManager.ABOUT, null);
    }
}
