// Stand-in for the Play Games services v2 SDK, which no registry here serves: only what
// FlightApplication calls. With no Play Games on this host, no player is ever signed in.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GamesSignInClient {
  GamesSignInClient() {
  }

  public Task<AuthenticationResult> isAuthenticated() {
    return Tasks.forResult(new AuthenticationResult(false));
  }
}
