/*
 * Starts OneSignal push notifications once when the app process starts, and offers static helpers
 * that report content selections and screen names to Firebase Analytics. Each call is wrapped in a
 * try block, so a failure in either library is only printed and never reaches the caller.
 */
package com.evtara.virtualreality.vrvideo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;

public class App extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Any exception during push setup is printed and swallowed, so app start continues without
        // notifications.
        try {
            OneSignal.startInit(this)
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logEvent(Context context, String name, String id) {
        try {
            Bundle bundle = new Bundle();
            // Both values go into a single SELECT_CONTENT event. The stream screen, for example,
            // passes an event label as the name and the stream URL as the id.
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCurrentScreen(Activity activity, String title){

        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            firebaseAnalytics.setCurrentScreen(activity,title,null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
