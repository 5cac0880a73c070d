/*
 * Dequeues work as JobIntentService does, but logs any exception, tries to stop the current work,
 * and then returns null instead of throwing.
 */
package androidx.core.app;

import android.util.Log;

public abstract class FixedJobIntentService extends JobIntentService {
    /**
     * Sharing the androidx.core.app package lets this subclass override the package-private
     * dequeueWork.
     */
    @Override
    JobIntentService.GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
            try {
                doStopCurrentWork();
            } catch (Exception e2) {
                Log.e("TorromexSDK", "doStopCurrentWork Exception");
            }
            // The caller gets no work item here; it also gets null after a failed stop.
            return null;
        }
    }
}
