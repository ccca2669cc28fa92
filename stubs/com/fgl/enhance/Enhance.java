/*
 * Stand-in for the FGL Enhance SDK (not served by any registry): the calls that ShareImageActivity
 * makes. It takes no intent and records what it is handed, so that a host can see it.
 */
package com.fgl.enhance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Enhance {

    /** Each call as "method" or "method argument", in the order received. */
    public static final List<String> received = new ArrayList<>();

    public static void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        received.add("onActivityCreate");
    }

    public static void onActivityStart(Activity activity) {
        received.add("onActivityStart");
    }

    public static void onActivityResume(Activity activity) {
        received.add("onActivityResume");
    }

    public static void onActivityPause(Activity activity) {
        received.add("onActivityPause");
    }

    public static void onActivityStop(Activity activity) {
        received.add("onActivityStop");
    }

    public static void onActivityDestroy(Activity activity) {
        received.add("onActivityDestroy");
    }

    public static void onActivityBackPressed(Activity activity) {
        received.add("onActivityBackPressed");
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        received.add("onActivityResult " + requestCode);
    }

    public static boolean interceptIntent(Activity activity, Intent intent) {
        received.add("interceptIntent " + intent.getAction());
        return false;
    }

    public static void emulateBroadcastReceive(Activity activity, Intent intent) {
        received.add("emulateBroadcastReceive " + intent.getAction());
    }
}
