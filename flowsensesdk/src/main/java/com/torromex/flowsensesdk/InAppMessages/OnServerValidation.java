/*
 * Callback for a server segmentation check, reporting the outcome or a failure.
 */
package com.torromex.flowsensesdk.InAppMessages;

public interface OnServerValidation {
    void onSuccess(boolean isInsideSegmentation);

    void onFailure();
}
