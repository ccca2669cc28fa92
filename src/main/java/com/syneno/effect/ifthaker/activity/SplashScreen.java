package com.syneno.effect.ifthaker.activity;

import android.app.Activity;

/** The app's launcher activity, which the share screen reopens on back. */
public class SplashScreen extends Activity {
}
