/*
 * Covers the work the activity does for the page beyond the map itself: routing link taps,
 * location permission, CSV file picking, and the bridge's connect, activation, share and
 * haptic-tick messages. route and answer reproduce the system's side of link handling and
 * permission dialogs. ShadowFileChooserParams turns a picker result into URIs, because no WebView
 * provider is present. Each test works on a fresh activity and WebView.
 */
package com.cyrifen.flight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageJobsTest.ShadowFileChooserParams.class)
public class PageJobsTest {
  private final ActivityController<FlightActivity> flight = Flight.start(null);
  private final FlightActivity activity = flight.get();
  private final WebView map = Flight.map(activity);
  private final ShadowActivity shadow = shadowOf(activity);

  /** This host has no WebView provider to parse a picker's result: the test does that part. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ShadowFileChooserParams {
    /**
     * RESULT_OK gives the picked data URI as a one-element array; any other code gives null, which
     * the page receives when the picker is cancelled.
     */
    @Implementation
    protected static Uri[] parseResult(int code, Intent data) {
      return code == Activity.RESULT_OK ? new Uri[]{data.getData()} : null;
    }
  }

  /**
   * If the client keeps the URL in the WebView, a marker intent with action "stays" is returned;
   * if it consumes the URL, the next started activity is returned, or null if none started.
   */
  private Intent route(String url, boolean gesture) {
    WebViewClient client = shadowOf(map).getWebViewClient();
    boolean consumed = client.shouldOverrideUrlLoading(map, Flight.request(url, gesture));
    return consumed ? shadow.getNextStartedActivity() : new Intent("stays");
  }

  @Test
  public void linksStayOpenOutsideOrAreSwallowed() {
    // The web app's own pages stay in the WebView, even without a gesture.
    assertEquals("stays", route("https://webapp.example/map?at=1", false).getAction());
    // Other sites open outside the app, even without a gesture.
    Intent web = route("https://other.example/page", false);
    assertEquals(Intent.ACTION_VIEW, web.getAction());
    assertEquals("https://other.example/page", web.getDataString());
    // tel, mailto and sms links leave the app with a user gesture; sms becomes SENDTO with an
    // smsto URI that keeps the number.
    assertEquals(Intent.ACTION_DIAL, route("tel:+15551234", true).getAction());
    Intent mail = route("mailto:pilot@example.com", true);
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto:pilot@example.com", mail.getDataString());
    Intent sms = route("sms:+15551234", true);
    assertEquals(Intent.ACTION_SENDTO, sms.getAction());
    assertEquals("smsto", sms.getData().getScheme());
    assertEquals("+15551234", sms.getData().getSchemeSpecificPart());
    // An ftp link, and a tel link without a gesture, are consumed but start nothing.
    assertNull(route("ftp://files.example/x", true));
    assertNull(route("tel:+15551234", false));
  }

  /** The system's answer to the permission dialog, as it reaches the activity. */
  private void answer(String[] names, int result) {
    // Delivers the result through the requestPermissions result key that Activity routes to its
    // permission callback; the results array has one entry per name.
    shadow.internalCallDispatchActivityResult("@android:requestPermissions:", 411,
        Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
  }

  @Test
  public void locationIsAskedForOnlyByTheWebApp() {
    WebChromeClient chrome = shadowOf(map).getWebChromeClient();
    List<Boolean> answers = new ArrayList<>();
    // A prompt from the web app asks for both location permissions.
    chrome.onGeolocationPermissionsShowPrompt("https://webapp.example",
        (origin, allow, retain) -> answers.add(allow));
    String[] both = {Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION};
    assertArrayEquals(both, shadow.getLastRequestedPermission().requestedPermissions);
    // Denial makes the first prompt answer false.
    answer(both, PackageManager.PERMISSION_DENIED);
    chrome.onGeolocationPermissionsShowPrompt("https://webapp.example",
        (origin, allow, retain) -> answers.add(allow));
    // With the permissions granted and the grant delivered, the second prompt answers true.
    shadowOf(activity.getApplication()).grantPermissions(both);
    answer(both, PackageManager.PERMISSION_GRANTED);
    // Another origin gets false.
    chrome.onGeolocationPermissionsShowPrompt("https://other.example",
        (origin, allow, retain) -> answers.add(allow));
    assertEquals(List.of(false, true, false), answers);
  }

  @Test
  public void csvPickReachesThePageOrIsCancelled() throws Exception {
    Robolectric.setupContentProvider(Flight.Documents.class, "documents.test");
    Uri picked = Flight.Documents.uri("flights.csv");
    Files.writeString(Flight.Documents.file(picked).toPath(), "date,from,to\n");
    List<Uri[]> answers = new ArrayList<>();
    ValueCallback<Uri[]> page = answers::add;
    // The page asks for text/csv alone.
    WebChromeClient.FileChooserParams csv = new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[]{"text/csv"}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("text/csv");
      }
    };
    assertTrue(shadowOf(map).getWebChromeClient().onShowFileChooser(map, page, csv));
    Intent picker = shadow.getNextStartedActivityForResult().intent;
    // The picker accepts any type and lists both CSV MIME names as extras.
    assertEquals("*/*", picker.getType());
    assertArrayEquals(new String[]{"text/csv", "text/comma-separated-values"},
        picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    // A pick gives the page an array holding that URI.
    assertArrayEquals(new Uri[]{picked}, answers.get(0));
    shadowOf(map).getWebChromeClient().onShowFileChooser(map, page, csv);
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent,
        Activity.RESULT_CANCELED, null);
    // A cancel gives the page null.
    assertNull(answers.get(1));
  }

  @Test
  public void bridgeAnswersConnectAndDropsBadMessages() {
    RoboWebMessagePort page = Flight.bridge(map);
    // connect gets a hello with the capability list and the version.
    assertEquals("{\"type\":\"hello\",\"capabilities\":[\"reticle-tap\"],\"version\":\"1.3.2\"}",
        Flight.send(page, "{\"type\":\"connect\"}"));
    // An oversized message and malformed JSON get no reply, and after navigating to another site
    // neither does connect.
    assertNull(Flight.send(page, "{\"type\":\"connect\",\"pad\":\"" + "x".repeat(8192) + "\"}"));
    assertNull(Flight.send(page, "{\"type\":"));
    map.loadUrl("https://other.example/");
    assertNull(Flight.send(page, "{\"type\":\"connect\"}"));
  }

  @Test
  public void activationWithoutTheKeyIsRefusedAndDisconnectDropsIt() {
    RoboWebMessagePort page = Flight.bridge(map);
    String rejected = "{\"type\":\"error\",\"code\":\"activation_rejected\"}";
    // A token the app cannot verify is rejected, both for the web app's origin and for another
    // one.
    assertEquals(rejected, Flight.send(page,
        "{\"type\":\"activate\",\"origin\":\"https://webapp.example\",\"token\":\"e30.AAAA\"}"));
    assertEquals(rejected, Flight.send(page,
        "{\"type\":\"activate\",\"origin\":\"https://other.example\",\"token\":\"e30.AAAA\"}"));
    // Forces activation so that disconnect's effect can be seen.
    ReflectionHelpers.setField(activity, "activatedUntil", Long.MAX_VALUE);
    // disconnect sends no reply but resets activation to 0.
    assertNull(Flight.send(page, "{\"type\":\"disconnect\"}"));
    assertEquals(0L, (long) ReflectionHelpers.getField(activity, "activatedUntil"));
  }

  @Test
  public void shareOpensAChooserOnlyForMapLinks() {
    RoboWebMessagePort page = Flight.bridge(map);
    // Sharing a web app map link opens a chooser and reports opened true.
    assertEquals("{\"type\":\"share-link-result\",\"requestId\":\"s1\",\"opened\":true}",
        Flight.send(page, "{\"type\":\"share-link\",\"requestId\":\"s1\","
            + "\"url\":\"https://webapp.example/map?at=1\",\"title\":\"Flight\"}"));
    Intent chooser = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("https://webapp.example/map?at=1", send.getStringExtra(Intent.EXTRA_TEXT));
    // A link on another site is refused with opened false, and nothing is started.
    assertEquals("{\"type\":\"share-link-result\",\"requestId\":\"s2\",\"opened\":false}",
        Flight.send(page, "{\"type\":\"share-link\",\"requestId\":\"s2\","
            + "\"url\":\"https://other.example/map\"}"));
    assertNull(shadow.getNextStartedActivity());
  }

  @Test
  public void selectionTickIsAtMostOnePer80msWhileFocused() {
    RoboWebMessagePort page = Flight.bridge(map);
    String tick = "{\"type\":\"selection-tick\"}";
    // The first tick plays CLOCK_TICK.
    Flight.send(page, tick);
    assertEquals(HapticFeedbackConstants.CLOCK_TICK, shadowOf(map).lastHapticFeedbackPerformed());
    // A LONG_PRESS marks the last feedback, so a dropped tick can be seen.
    map.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    // Only 40 ms later, inside the 80 ms window, the tick is dropped.
    ShadowLooper.idleMainLooper(40, java.util.concurrent.TimeUnit.MILLISECONDS);
    Flight.send(page, tick);
    assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(map).lastHapticFeedbackPerformed());
    // 80 ms have now passed, but with focus lost the tick is still dropped.
    ShadowLooper.idleMainLooper(40, java.util.concurrent.TimeUnit.MILLISECONDS);
    flight.windowFocusChanged(false);
    Flight.send(page, tick);
    assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(map).lastHapticFeedbackPerformed());
    // With focus back, the tick plays again.
    flight.windowFocusChanged(true);
    Flight.send(page, tick);
    assertEquals(HapticFeedbackConstants.CLOCK_TICK, shadowOf(map).lastHapticFeedbackPerformed());
  }
}
