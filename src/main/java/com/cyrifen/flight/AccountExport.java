/*
 * Downloads an account export ZIP from the server and saves it in a document the user creates.
 * start checks the account id and opens the system create-document picker. The hosting activity
 * must then pass the picker's outcome to result, which streams the server response into the chosen
 * document on a single worker thread. Only one export runs at a time: completion is non-null while
 * one is in flight, and finish clears it and reports saved, cancelled or error. close stops any
 * transfer and silences later callbacks.
 */
package com.cyrifen.flight;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.CookieManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AccountExport {
  /**
   * Request code sent with the create-document intent; result never checks it, so the caller must
   * route only the matching activity result there.
   */
  static final int REQUEST = 412;

  /**
   * Receives the final status string; outcomes from the worker arrive through runOnUiThread.
   */
  interface Completion {
    void finish(String status);
  }

  private final Activity activity;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private Completion completion;
  private String account;
  /**
   * Written by close and read by the worker between chunks, so it is volatile.
   */
  private volatile boolean closed;
  /**
   * Set by the worker so that close, running on another thread, can disconnect a request that is
   * still in flight.
   */
  private volatile HttpsURLConnection connection;

  AccountExport(Activity activity) {
    this.activity = activity;
  }

  void start(String requestedAccount, Completion done) {
    // Rejects the call after close, while another export is pending, or when the id is not a
    // hyphenated 36-character hex UUID string; the caller gets error directly and any current
    // export is untouched.
    if (closed || completion != null || !requestedAccount.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")) {
      done.finish("error");
      return;
    }
    completion = done;
    account = requestedAccount;
    try {
      activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("application/zip")
        .putExtra(Intent.EXTRA_TITLE, "cyrifen-export.zip"), REQUEST);
    } catch (RuntimeException error) {
      // If no activity can handle the intent, finish releases the slot taken just above.
      finish("error");
    }
  }

  void result(int code, Intent data, boolean permitted) {
    // Results that arrive with no export pending, such as after close, are ignored.
    if (completion == null) return;
    Uri uri = data == null ? null : data.getData();
    if (code != Activity.RESULT_OK || uri == null) {
      finish("cancelled");
      return;
    }
    // Only content URIs are accepted, since the document is later opened and deleted through the
    // ContentResolver.
    if (!"content".equals(uri.getScheme())) {
      finish("error");
      return;
    }
    // When permitted is false, the document the picker already created is removed before error is
    // reported.
    if (!permitted) {
      try {
        DocumentsContract.deleteDocument(activity.getContentResolver(), uri);
      } catch (Exception ignored) {
      }
      finish("error");
      return;
    }
    // The cookie and account are captured here so the worker does not depend on fields that finish
    // or close clear.
    String cookie = CookieManager.getInstance().getCookie(FlightActivity.ORIGIN);
    String expected = account;
    worker.execute(() -> {
      HttpsURLConnection verified = null;
      try {
        if (closed) throw new IllegalStateException();
        verified = (HttpsURLConnection) new URL(FlightActivity.ORIGIN + "/api/account/export").openConnection();
        connection = verified;
        // Redirects are not followed, so a 3xx response fails the status check below.
        verified.setInstanceFollowRedirects(false);
        verified.setRequestMethod("POST");
        verified.setConnectTimeout(15_000);
        verified.setReadTimeout(300_000);
        verified.setRequestProperty("Origin", FlightActivity.ORIGIN);
        verified.setRequestProperty("Content-Type", "application/json");
        if (cookie != null) verified.setRequestProperty("Cookie", cookie);
        verified.setDoOutput(true);
        byte[] request = new JSONObject().put("expectedUserId", expected).toString()
          .getBytes(StandardCharsets.UTF_8);
        verified.setFixedLengthStreamingMode(request.length);
        try (OutputStream output = verified.getOutputStream()) {
          output.write(request);
        }
        if (verified.getResponseCode() != 200
          || !"application/zip".equals(verified.getContentType())) {
          throw new IllegalStateException();
        }
        try (InputStream input = verified.getInputStream();
          OutputStream destinationStream = activity.getContentResolver().openOutputStream(uri, "wt")) {
          if (destinationStream == null) throw new IllegalStateException();
          byte[] buffer = new byte[32 * 1024];
          // Ring buffer of the last 22 bytes seen: byte number n of the stream lands at index n %
          // 22.
          byte[] tail = new byte[22];
          long bytes = 0;
          int value;
          while ((value = input.read(buffer)) != -1) {
            if (closed) throw new IllegalStateException();
            destinationStream.write(buffer, 0, value);
            for (int i = 0; i < value; ++i) {
              tail[(int) ((bytes + i) % tail.length)] = buffer[i];
            }
            bytes += value;
          }
          // The last 22 bytes must begin with the ZIP end-of-central-directory signature.
          int first = (int) (bytes % tail.length);
          // After the stream ends, bytes % 22 indexes the oldest of the last 22 bytes; for a
          // 50-byte stream first = 6, which holds byte 28, and the four bytes checked sit at
          // indices 6 to 9, wrapping modulo 22. Streams shorter than 22 bytes fail.
          if (bytes < tail.length || tail[first] != 0x50 || tail[(first + 1) % 22] != 0x4b
            || tail[(first + 2) % 22] != 0x05 || tail[(first + 3) % 22] != 0x06) {
            throw new IllegalStateException();
          }
          destinationStream.flush();
        }
        if (verified != null) verified.disconnect();
        connection = null;
        activity.runOnUiThread(() -> finish("saved"));
      } catch (Exception error) {
        // Any failure, including close during the download, deletes the partly written document so
        // no truncated export remains.
        try {
          DocumentsContract.deleteDocument(activity.getContentResolver(), uri);
        } catch (Exception ignored) {
        }
        if (verified != null) verified.disconnect();
        connection = null;
        activity.runOnUiThread(() -> finish("error"));
      } catch (Error error) {
        if (verified != null) verified.disconnect();
        connection = null;
        activity.runOnUiThread(() -> finish("error"));
        throw error;
      }
    });
  }

  private void finish(String status) {
    // Completion is cleared before the callback runs, so the callback may start a new export;
    // after close the status is dropped.
    Completion done = completion;
    completion = null;
    account = null;
    if (!closed && done != null) done.finish(status);
  }

  void close() {
    closed = true;
    completion = null;
    account = null;
    // Disconnecting unblocks a worker waiting on the network and shutdownNow interrupts it; the
    // worker then takes the error path, and its finish stays silent because closed is set.
    if (connection != null) connection.disconnect();
    worker.shutdownNow();
  }
}
