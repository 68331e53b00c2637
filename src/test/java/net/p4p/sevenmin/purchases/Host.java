package net.p4p.sevenmin.purchases;

import android.os.Looper;

import org.robolectric.shadows.ShadowChoreographer;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Logger;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for the purchases tests: let background work post back, hear what the billing library says. */
final class Host {

    /** Lines the billing library logged since listen(), or null when nobody listens. */
    static List<String> billingLog;

    /** Runs the main looper (20 ms a step) while billing, Glide and the HTTP client post back from their threads. */
    static void settle() {
        settleUntil(() -> false, 10);
    }

    /** Runs the main looper until the condition holds (at most about 20 s), then a few steps more. */
    static void settleUntil(BooleanSupplier condition) {
        settleUntil(condition, 1000);
    }

    private static void settleUntil(BooleanSupplier condition, int steps) {
        for (int i = 0, more = 3; i < steps && more > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            more -= condition.getAsBoolean() ? 1 : 0;
        }
    }

    /** How many lines of the billing log contain the text. */
    static int logged(String text) {
        int n = 0;
        for (String line : billingLog) {
            n += line.contains(text) ? 1 : 0;
        }
        return n;
    }

    /** Frames follow the clock (an endless view animation cannot hold the looper); the billing library's log is heard. */
    static void listen() {
        ShadowChoreographer.setPaused(true);
        billingLog = new CopyOnWriteArrayList<>();
        Billing.setLogger(new Logger() {
            private void add(String tag, String msg) {
                if (billingLog != null) billingLog.add(tag + ": " + msg);
            }
            public void v(String t, String m) { add(t, m); }
            public void v(String t, String m, Throwable e) { add(t, m); }
            public void d(String t, String m) { add(t, m); }
            public void d(String t, String m, Throwable e) { add(t, m); }
            public void i(String t, String m) { add(t, m); }
            public void i(String t, String m, Throwable e) { add(t, m); }
            public void w(String t, String m) { add(t, m); }
            public void w(String t, String m, Throwable e) { add(t, m); }
            public void e(String t, String m) { add(t, m); }
            public void e(String t, String m, Throwable e) { add(t, m); }
        });
    }
}
