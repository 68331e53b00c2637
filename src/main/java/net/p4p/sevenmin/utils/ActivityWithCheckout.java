/*
 * Binds an ActivityCheckout to the application's Checkout when the activity object is constructed.
 * It is started in onCreate, receives every activity result so purchase flows can finish, and is
 * stopped in onDestroy.
 */
package net.p4p.sevenmin.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.p4p.sevenmin.App;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;

/**
 * An activity with its own Checkout on the app's billing, started for the activity's lifetime.
 */
public class ActivityWithCheckout extends AppCompatActivity {

    /**
     * A field initializer runs at construction, before onCreate, so App.onCreate must already have
     * set the instance.
     */
    protected final ActivityCheckout checkout = Checkout.forActivity(this, App.get().getCheckout());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkout.start();
    }

    public ActivityCheckout getCheckout() {
        return checkout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result after the superclass has seen it; the checkout picks out the
        // request codes of its own purchase flows.
        checkout.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Stopped before super.onDestroy, while the activity is still alive.
        checkout.stop();
        super.onDestroy();
    }
}
