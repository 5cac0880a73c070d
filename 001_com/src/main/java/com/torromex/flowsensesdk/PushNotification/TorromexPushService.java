package com.torromex.flowsensesdk.PushNotification;

import android.content.Context;

import com.torromex.flowsensesdk.storage.SecurePrefs;

/*Implemented Singleton pattern. This class has the callbackReceiver to be executed. */
public class TorromexPushService {

    /**
     * Lazily created single instance. The callback lives only in memory, so it is null again after
     * the process restarts.
     */
    private static TorromexPushService instance = null;
    private PushCallbacks pushCallbacks;

    synchronized public static TorromexPushService getInstance() {
        if (instance == null)
            instance = new TorromexPushService();
        return instance;
    }

    public void setPushCallback(PushCallbacks _pushCallbacks){
        this.pushCallbacks = _pushCallbacks;
    }

    public PushCallbacks getPushCallbacks(){
        return this.pushCallbacks;
    }

    /**
     * Unlike the callback, the receiver class name persists in SecurePrefs under
     * "FSCallbackReceiver".
     */
    public void setReceiverClassname(String receiverName, Context context){
        SecurePrefs.storeString("FSCallbackReceiver", receiverName, context);
    }
}
