/*
 * Full-screen WebView that shows one hosted offer page with JavaScript enabled; its other
 * lifecycle callbacks only log.
 */
package net.p4p.sevenmin.offers.web;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;

import net.p4p.sevenmin.R;

public class OfferActivity extends AppCompatActivity {

    private static final String TAG = OfferActivity.class.getName();

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "CREATE");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);

        webView = (WebView) findViewById(R.id.offer_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void onResume() {
        Log.e(TAG, "RESUME");

        super.onResume();

        // The cache, disk files included, is cleared before each load, so every resume fetches the
        // page again instead of showing a stale copy.
        webView.clearCache(true);
        webView.loadUrl("https://dev.offers-site.example/generated/offers/lucky/index.html");
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "PAUSE");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "DESTROY");
        super.onDestroy();
    }
}
