/*
 * Checks the activity's start-up and navigation under Robolectric. Without Play services the map
 * still loads, and a log line says why. A resume after Play Games is marked initialized logs the
 * sign-in answer. Sign-in deep links become web app callback URLs, and back walks the WebView
 * history before finishing.
 */
package com.cyrifen.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlightActivityTest {
  @Test
  public void startsWithoutPlayServicesAndLoadsTheMap() {
    WebView map = Flight.map(Flight.start(null).get());
    assertEquals("https://webapp.example/map", map.getUrl());
    assertTrue(ShadowLog.getLogsForTag("CyriFenPlayGames").stream()
        .anyMatch(log -> log.msg.contains("Google Play services unavailable")));
  }

  @Test
  public void resumeWithPlayGamesInitializedLogsItsAnswer() {
    ActivityController<FlightActivity> flight = Flight.start(null);
    // Sets the application's initialized field directly, so the resume path takes its Play Games
    // branch.
    ReflectionHelpers.setField(flight.get().getApplication(), "initialized", true);
    flight.pause().resume();
    ShadowLooper.idleMainLooper();
    assertTrue(ShadowLog.getLogsForTag("CyriFenPlayGames").stream()
        .anyMatch(log -> log.msg.equals("Play Games not authenticated; map remains available.")));
  }

  @Test
  public void signInLinkOpensTheCallbackAtStartAndLater() {
    ActivityController<FlightActivity> flight =
        Flight.start("cyrifen-flight://signin?code=abcd1234&next=/map");
    WebView map = Flight.map(flight.get());
    assertEquals("https://webapp.example/auth/callback?next=%2Fmap&code=abcd1234", map.getUrl());
    // A later link through onNewIntent is handled too; with the code "short", the app sends the
    // page to its sign-in error URL instead, keeping next.
    flight.newIntent(new Intent(Intent.ACTION_VIEW,
        Uri.parse("cyrifen-flight://signin?code=short&next=/flights")));
    assertEquals("https://webapp.example/?auth=required&authError=callback_failed&next=%2Fflights",
        map.getUrl());
    // A recreated activity loads the plain map rather than replaying a sign-in link.
    flight.recreate();
    assertEquals("https://webapp.example/map", Flight.map(flight.get()).getUrl());
  }

  @Test
  public void backGoesBackInTheMapsHistory() {
    FlightActivity activity = Flight.start(null).get();
    WebView map = Flight.map(activity);
    shadowOf(map).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(map).getGoBackInvocations());
    shadowOf(map).setCanGoBack(false);
    // With no history left, back finishes the activity.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
