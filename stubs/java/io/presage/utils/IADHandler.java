// Stands in for Ogury's Presage ad callbacks.
package io.presage.utils;

public interface IADHandler {

    void onAdFound();

    void onAdNotFound();

    void onAdDisplayed();

    void onAdError(int code);

    void onAdClosed();
}
