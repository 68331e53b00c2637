package net.p4p.sevenmin.GTM;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Holds the loaded tag manager container for the whole app.
 */
public class ContainerHolderSingleton {
    private static ContainerHolder containerHolder;

    public static ContainerHolder getContainerHolder() {
        return containerHolder;
    }

    public static void setContainerHolder(ContainerHolder holder) {
        containerHolder = holder;
    }
}
