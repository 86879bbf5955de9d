// Stand-in for the Play Games services v2 SDK, which no registry here serves: only what
// FlightApplication calls. Play Games itself is not on this host.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
  private PlayGames() {
  }

  public static GamesSignInClient getGamesSignInClient(Activity activity) {
    return new GamesSignInClient();
  }
}
