// Stand-in for the Play Games services v2 SDK, which no registry here serves: only what
// FlightApplication calls. Play Games itself is not on this host.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
  private PlayGamesSdk() {
  }

  public static void initialize(Context context) {
  }
}
