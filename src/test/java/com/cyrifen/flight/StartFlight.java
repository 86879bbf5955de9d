package com.cyrifen.flight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: FlightApplication from the manifest, then FlightActivity with the
 * launcher intent, or with the deep link given as -Dlink=...; prints the URL the map loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlight {
  @Test
  public void start() {
    String link = System.getProperty("link");
    System.out.println(Flight.map(Flight.start(link == null || link.isEmpty() ? null : link).get()).getUrl());
  }
}
