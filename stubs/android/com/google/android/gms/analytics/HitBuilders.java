/*
 * Stand-in for Google Analytics' HitBuilders (play-services-analytics, which no registry here
 * serves): an event hit is the map of its parameters.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

  public static class EventBuilder {

    private final Map<String, String> params = new HashMap<>();

    public EventBuilder set(String name, String value) {
      params.put(name, value);
      return this;
    }

    public Map<String, String> build() {
      return new HashMap<>(params);
    }
  }
}
