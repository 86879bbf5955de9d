/*
 * Robolectric tests of Google sign-in on a Play Games on PC host that has no Credential Manager
 * service. Each test starts the app through Flight and then drives the map WebView's client
 * directly. One test sends Google authorize links through shouldOverrideUrlLoading and checks
 * where the map lands. The other checks the locally served sign-in page and script, and the
 * redirect that follows.
 */
package com.cyrifen.flight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class PcGoogleSignInTest {
  /**
   * Served by the client itself, and PAGE + ".js" is its script.
   */
  private static final String PAGE = "https://webapp.example/__flight_auth__/google";

  /** Google Play Games on PC, with no Credential Manager provider on this host. */
  private WebView startOnPc() {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
    return Flight.map(Flight.start(null).get());
  }

  private static boolean signIn(WebView map, String redirect) {
    // The redirect target is URL-encoded into redirect_to; the result is true when the client
    // takes over the navigation.
    return shadowOf(map).getWebViewClient().shouldOverrideUrlLoading(map, Flight.request(
        "https://auth.skychart.example/auth/v1/authorize?provider=google&redirect_to="
            + Uri.encode(redirect), true));
  }

  @Test
  public void googleLinkRunsTheChooserAndFailsBackToTheWebAppsSignIn() {
    WebView map = startOnPc();
    assertTrue(signIn(map, "https://webapp.example/auth/callback?next=/flights"));
    // Runs the tasks posted to the main looper, so the fallback navigation has happened before
    // getUrl is read.
    ShadowLooper.idleMainLooper();
    assertEquals("https://webapp.example/?auth=required&next=%2Fflights&authError=callback_failed",
        map.getUrl());
    // The bridge still answers connect after a failed sign-in.
    assertEquals("{\"type\":\"hello\",\"capabilities\":[\"reticle-tap\"],\"version\":\"1.3.2\"}",
        Flight.send(Flight.bridge(map), "{\"type\":\"connect\"}"));
    // With a redirect to another host, its next path is dropped and the expected URL falls back to
    // next=%2Fmap.
    assertTrue(signIn(map, "https://elsewhere.example/auth/callback?next=/flights"));
    ShadowLooper.idleMainLooper();
    assertEquals("https://webapp.example/?auth=required&next=%2Fmap&authError=callback_failed",
        map.getUrl());
  }

  @Test
  public void signInPageAndScriptAreServedLocally() throws Exception {
    WebView map = startOnPc();
    WebViewClient client = shadowOf(map).getWebViewClient();
    WebResourceResponse page = client.shouldInterceptRequest(map, Flight.request(PAGE, false));
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    WebResourceResponse script = client.shouldInterceptRequest(map, Flight.request(PAGE + ".js", false));
    assertEquals(200, script.getStatusCode());
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/pc-google.js")),
        script.getData().readAllBytes());
    // Other URLs get null, leaving the WebView to load them itself.
    assertNull(client.shouldInterceptRequest(map, Flight.request("https://webapp.example/map", false)));
    map.loadUrl(PAGE);
    // Finishing the sign-in page sends the map to the web app's sign-in with no authError.
    client.onPageFinished(map, PAGE);
    assertEquals("https://webapp.example/?auth=required&next=%2Fmap", map.getUrl());
  }
}
