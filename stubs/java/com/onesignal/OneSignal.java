package com.onesignal;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for OneSignal, a remote push-notification service with its own servers and keys:
 * its start-up contacts nothing and only logs.
 */
public class OneSignal {

    public enum OSInFocusDisplayOption {
        Notification
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {
        private OSInFocusDisplayOption displayOption;

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public void init() {
            Log.i("OneSignal", "push start-up, in-focus display " + displayOption);
        }
    }
}
