/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics, which no registry here serves).
 * Analytics is an outside service: a hit is only written to the log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

  private static final String TAG = "Analytics-stand-in";

  public void send(Map<String, String> params) {
    Log.i(TAG, "hit " + params);
  }
}
