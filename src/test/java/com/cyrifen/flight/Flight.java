/*
 * Helpers that start FlightActivity the way the launcher or a view link would, then act as the web
 * page on the other side of its message bridge. start returns a set-up, focused activity, and map
 * digs out its WebView. bridge completes a page load so the app offers a port. send and await post
 * messages and run the main looper until replies come. Documents is a content provider that maps
 * document URIs to files in one temp folder, so picker results can be read back and a deletion
 * shows up as a missing file.
 */
package com.cyrifen.flight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowLooper;

/** Starts FlightActivity as the launcher would and plays the page's part of the bridge. */
final class Flight {
  private Flight() {
  }

  /**
   * A null link gives a launcher start; any other string is opened as an ACTION_VIEW intent on its
   * parsed URI.
   */
  static ActivityController<FlightActivity> start(String link) {
    Intent intent = link == null
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    ActivityController<FlightActivity> flight =
        Robolectric.buildActivity(FlightActivity.class, intent).setup();
    // The window is given focus, because the selection-tick and controller tests show that some
    // behaviour depends on it.
    flight.windowFocusChanged(true);
    return flight;
  }

  static WebView map(Activity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Expects the content view's first child to be a ViewGroup whose first child is the WebView;
    // if that layout changes, every test that calls this fails.
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  /** Finishes the current page's load and returns the page's end of the port the app offers. */
  static RoboWebMessagePort bridge(WebView map) {
    // Finishing the load and answering the script the app evaluated with null is what leads the
    // app to create a port pair.
    shadowOf(map).getWebViewClient().onPageFinished(map, map.getUrl());
    shadowOf(map).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    List<RoboWebMessagePort[]> ports = shadowOf(map).getCreatedPorts();
    // Of the newest pair, the test plays the page with the second port.
    return ports.get(ports.size() - 1)[1];
  }

  /** Posts a message from the page; returns the app's new reply, or null when none came. */
  static String send(RoboWebMessagePort page, String message) {
    // Counting first lets the method tell a fresh reply from older ones; if several arrive, it
    // returns the last.
    int before = page.getReceivedMessages().size();
    page.postMessage(new WebMessage(message));
    // Runs the app's handler for the posted message on the main looper.
    ShadowLooper.idleMainLooper();
    List<String> replies = page.getReceivedMessages();
    return replies.size() == before ? null : replies.get(replies.size() - 1);
  }

  /** Runs the main looper's clock with real time while other threads work, until done or 15 s. */
  static boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
    // Each pass advances the looper 20 ms, checks done, then sleeps 20 ms of real time so server
    // and worker threads can progress; after 15 s of real time it returns false.
    for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
      if (done.getAsBoolean()) return true;
    }
    return false;
  }

  /** A main-frame navigation request, as WebView hands it to shouldOverrideUrlLoading. */
  static WebResourceRequest request(String url, boolean gesture) {
    // The request is always for the main frame, never a redirect, and a GET with no headers, so
    // only the URL and the gesture vary.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /** Stands for a document provider: content://documents.test/NAME is the file NAME in a temp folder. */
  public static final class Documents extends ContentProvider {
    /**
     * Shared by every test in the JVM, so document names must not clash.
     */
    static final File FOLDER = new File(System.getProperty("java.io.tmpdir"), "flight-documents");

    static Uri uri(String name) {
      // Creates the folder on first use, so openFile and createNewFile can find it.
      FOLDER.mkdirs();
      return Uri.parse("content://documents.test/" + name);
    }

    static File file(Uri uri) {
      // Only the URI's last path segment names the file.
      return new File(FOLDER, uri.getLastPathSegment());
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // parseMode turns mode strings such as "w" or "rw" into the matching open flags.
      return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    public Bundle call(String method, String arg, Bundle extras) {
      // Only the deleteDocument call is acted on, by deleting the file; this is how a rejected
      // export shows up as gone. Every method gets an empty Bundle back.
      Uri document = extras.getParcelable(DocumentsContract.EXTRA_URI);
      if ("android:deleteDocument".equals(method)) file(document).delete();
      return new Bundle();
    }

    /**
     * The remaining provider operations answer with empty results.
     */
    public boolean onCreate() { return true; }
    public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
    public String getType(Uri uri) { return null; }
    public Uri insert(Uri uri, ContentValues values) { return null; }
    public int delete(Uri uri, String where, String[] args) { return 0; }
    public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
  }
}
