// Stand-in for the Play Games services v2 SDK, which no registry here serves: only what
// FlightApplication calls.
package com.google.android.gms.games;

public final class AuthenticationResult {
  private final boolean authenticated;

  AuthenticationResult(boolean authenticated) {
    this.authenticated = authenticated;
  }

  public boolean isAuthenticated() {
    return authenticated;
  }
}
