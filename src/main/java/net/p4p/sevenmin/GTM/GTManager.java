/*
 * Loads a Tag Manager container asynchronously, stores its holder in ContainerHolderSingleton, and
 * copies four numeric container strings into InterstitialManager's ad timing. initContainer must
 * run first, because propagateContainerValues reads the holder that initContainer's callback
 * stores.
 */
package net.p4p.sevenmin.GTM;

import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.util.concurrent.TimeUnit;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.InterstitialManager;

public class GTManager {
    private static final String TAG = GTManager.class.getName();
    private static GTManager ourInstance = new GTManager();

    private static final String CONTAINER_ID = "GTM-WM787J";
    /**
     * The result callback waits at most this many milliseconds for the container before it fires.
     */
    private static final long TIMEOUT_FOR_CONTAINER_OPEN_MILLISECONDS = 2000;

    public static GTManager getInstance() {
        return ourInstance;
    }


    public void initContainer() {
        TagManager tagManager = TagManager.getInstance(App.baseContext);
        tagManager.setVerboseLoggingEnabled(true);
        // R.raw.gtm_wm787j is the bundled default container; this call prefers a saved or
        // network-fetched version over it.
        PendingResult<ContainerHolder> pending = tagManager.loadContainerPreferNonDefault(CONTAINER_ID, R.raw.gtm_wm787j);
        pending.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                // The holder is stored before the status check, so getContainerHolder returns it
                // even after a failed load.
                ContainerHolderSingleton.setContainerHolder(containerHolder);
                Container container = containerHolder.getContainer();
                if (!containerHolder.getStatus().isSuccess()) {
                    Log.e(TAG, "failure loading container");
                    return;
                }
                // Values are pushed only on a successful status; on failure InterstitialManager
                // keeps its built-in defaults.
                propagateContainerValues();
            }
        }, TIMEOUT_FOR_CONTAINER_OPEN_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    public void propagateContainerValues(){
        Container container = ContainerHolderSingleton.getContainerHolder().getContainer();

        // Each key must hold a decimal integer string such as "30"; otherwise Integer.valueOf
        // throws NumberFormatException, and no handler here catches it.
        int iTimeout = Integer.valueOf(container.getString("interstitial_timeout"));
        int gAttempts = Integer.valueOf(container.getString("global_attempts"));
        int ppTimeout = Integer.valueOf(container.getString("player_pause_timeout"));
        int quitTimeout = Integer.valueOf(container.getString("player_quit_timeout"));
        // Argument order matters: interstitial timeout, global attempts, player pause timeout,
        // player quit timeout.
        InterstitialManager.getInstance().updateTimeoutValues(iTimeout, gAttempts, ppTimeout, quitTimeout);
    }
}
