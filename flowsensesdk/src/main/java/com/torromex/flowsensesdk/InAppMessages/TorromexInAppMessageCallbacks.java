package com.torromex.flowsensesdk.InAppMessages;

/**
 * Implemented by the host app to observe display, dismissal and button clicks.
 */
public interface TorromexInAppMessageCallbacks {

    void onShowMessage(TorromexInAppModel.TorromexInAppMessage message);// Called when a message is
    // shown.

    void onDismissMessage(TorromexInAppModel.TorromexInAppMessage message);// Called when a message is
    // dismissed.

    void onButtonClick(TorromexInAppModel.TorromexInAppButton button);// Called when a button is clicked.

}
