/*
 * Shows the offline banner and closes itself when the try-again button is pressed while App
 * reports a connection. While offline, the press does nothing and the screen stays open.
 */
package net.p4p.sevenmin.utils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;

public class NoInternetActivity extends AppCompatActivity {

    private static final String TAG = NoInternetActivity.class.getName();

    View tryAgainButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_banner);

        tryAgainButton = findViewById(R.id.try_again_button);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (App.isConnectedInternet()){
                    finish();
                }
            }
        });
    }
}
