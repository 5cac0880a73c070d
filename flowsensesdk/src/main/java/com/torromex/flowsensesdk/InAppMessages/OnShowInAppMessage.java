/*
 * Callbacks fired when a prepared in-app message is shown or dismissed.
 */
package com.torromex.flowsensesdk.InAppMessages;

public interface OnShowInAppMessage {
    void onShowMessage(Object instance);

    void onDismissMessage();
}
