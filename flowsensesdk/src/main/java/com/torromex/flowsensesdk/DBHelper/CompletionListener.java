/*
 * Declares one callback method that takes no arguments and returns nothing.
 */
package com.torromex.flowsensesdk.DBHelper;

public interface CompletionListener {
    public void onComplete();
}
