/*
 * Shows the installed app's versionName behind a label, plus a fixed about text, with a back
 * button that closes the screen.
 */
package com.torbevio.freerate;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * About screen: the app's version from the package manager and the about text.
 */
public class aboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        TextView display_version = findViewById(R.id.display_version);
        try {
            // versionName comes from the package's manifest; if the lookup fails, the exception is
            // only logged and the version view keeps its layout text.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            display_version.setText("Версия: " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView display_about = findViewById(R.id.display_about);
        display_about.setText(R.string.about_text);

        ImageView go_back = findViewById(R.id.go_back);
        go_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aboutActivity.this.finish();
            }
        });
    }
}
