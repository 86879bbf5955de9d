/*
 * Starts the Play Games SDK at process start when Play services are present, and lets an activity
 * check the sign-in state. Each outcome is only logged, so the app continues with or without Play
 * Games.
 */
package com.cyrifen.flight;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;

public class FlightApplication extends Application {
  private static final String TAG = "CyriFenPlayGames";

  /**
   * Set only when initialization succeeded; checkPlayGames does nothing otherwise.
   */
  private boolean initialized;

  @Override
  public void onCreate() {
    super.onCreate();
    if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this)
      != ConnectionResult.SUCCESS) {
      Log.i(TAG, "Google Play services unavailable; continuing to CyriFen.");
      return;
    }
    try {
      PlayGamesSdk.initialize(this);
      initialized = true;
    } catch (RuntimeException error) {
      Log.w(TAG, "Play Games initialization unavailable; continuing to CyriFen.");
    }
  }

  /**
   * The check is asynchronous, and the listener is registered against the activity. Success logs
   * whether the player is signed in; failure logs the API status code, or -1 for other exceptions.
   */
  void checkPlayGames(Activity activity) {
    if (!initialized) return;
    try {
      PlayGames.getGamesSignInClient(activity)
        .isAuthenticated()
        .addOnCompleteListener(activity, task -> {
          if (task.isSuccessful()) {
            Log.i(TAG, task.getResult().isAuthenticated()
              ? "Play Games authenticated."
              : "Play Games not authenticated; map remains available.");
          } else {
            Exception error = task.getException();
            int status = error instanceof ApiException ? ((ApiException) error).getStatusCode() : -1;
            Log.w(TAG, "Play Games authentication unavailable (status " + status + ").");
          }
        });
    } catch (RuntimeException error) {
      Log.w(TAG, "Play Games check unavailable; map remains available.");
    }
  }
}
