/*
 * Replaces a web sign-in redirect to the auth host's Google provider with the native Credential
 * Manager chooser inside the map WebView. startIfGoogle recognizes the authorize URL, works out
 * where to go after sign-in and requests an ID token; on success the token, raw nonce and
 * destination are stored as payload and the WebView loads a local page served by asset. When that
 * page finishes loading, finish posts the payload to it as a web message. Failure, cancellation or
 * navigation elsewhere instead clears the attempt, and failures send the WebView to the origin
 * root with auth=required. The attempt field ties callbacks to the current request, so results for
 * a cancelled one are dropped.
 */
package com.cyrifen.flight;

import android.app.Activity;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class PcGoogleSignIn {
    private static final String ORIGIN = FlightActivity.ORIGIN;
    /**
     * asset answers requests for these two URLs itself.
     */
    private static final String PAGE = ORIGIN + "/__flight_auth__/google";
    private static final String SCRIPT = ORIGIN + "/__flight_auth__/google.js";
    private static final String WEB_CLIENT =
            "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    private final Activity activity;
    private final WebView map;
    /**
     * Non-null while a chooser request is pending or a payload awaits delivery; cancel resets
     * both.
     */
    private CancellationSignal attempt;
    /**
     * JSON with token, nonce and next, kept until finish posts it to the local page.
     */
    private String payload;

    PcGoogleSignIn(Activity activity, WebView map) {
        this.activity = activity;
        this.map = map;
    }

    /**
     * Returns true when the URL is consumed here, including while an earlier attempt is pending,
     * so the caller should not load it; false leaves every other URL alone.
     */
    boolean startIfGoogle(Uri href) {
        if (!"https".equals(href.getScheme())
                || !"auth.skychart.example".equals(href.getEncodedAuthority())
                || !"/auth/v1/authorize".equals(href.getPath())
                || !"google".equals(href.getQueryParameter("provider"))) {
            return false;
        }
        // A second tap during a pending attempt is absorbed without opening another chooser.
        if (attempt != null) {
            return true;
        }
        // A missing redirect_to parses as an empty URI, which cannot match the callback and falls
        // through to /map.
        Uri redirect = Uri.parse(href.getQueryParameter("redirect_to") == null
                ? "" : href.getQueryParameter("redirect_to"));
        String destination;
        // Query and fragment are stripped before comparing. If next wraps another path, e.g.
        // /auth/android?next=/flights, the inner /flights is taken before signInDestination.
        if ((ORIGIN + "/auth/callback").equals(redirect.buildUpon().clearQuery().fragment(null).build().toString())) {
            String next = redirect.getQueryParameter("next");
            if (next != null && next.startsWith("/auth/android?")) {
                next = Uri.parse(ORIGIN + next).getQueryParameter("next");
            }
            destination = FlightActivity.signInDestination(next);
        } else {
            destination = "/map";
        }
        // The callbacks capture this local; comparing it with the field detects a cancelled or
        // replaced attempt.
        CancellationSignal attempt = new CancellationSignal();
        this.attempt = attempt;
        try {
            byte[] randomBytes = new byte[32];
            new SecureRandom().nextBytes(randomBytes);
            // 32 random bytes become a 43-character unpadded URL-safe nonce.
            String nonce = Base64.encodeToString(randomBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            StringBuilder nonceDigest = new StringBuilder();
            // The request carries the lowercase hex SHA-256 of the nonce (64 characters) while the
            // payload carries the raw nonce, so a receiver of both can hash one to match the
            // other. Each byte formats as two digits even when negative, e.g. -1 as ff.
            for (byte value : MessageDigest.getInstance("SHA-256")
                    .digest(nonce.getBytes(StandardCharsets.US_ASCII))) {
                nonceDigest.append(String.format(Locale.ROOT, "%02x", value));
            }
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(new GetSignInWithGoogleOption.Builder(WEB_CLIENT)
                            .setNonce(nonceDigest.toString())
                            .build())
                    .build();
            // Results are delivered on the UI thread, so payload and map are touched only there.
            CredentialManager.create(activity).getCredentialAsync(activity, request, attempt,
                    runnable -> activity.runOnUiThread(runnable),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse response) {
                            if (PcGoogleSignIn.this.attempt != attempt) {
                                return;
                            }
                            try {
                                Credential credential = response.getCredential();
                                // Any other credential type, like a parse failure, is reported as
                                // a callback failure.
                                if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                        .equals(credential.getType())) {
                                    throw new IllegalStateException();
                                }
                                String idToken = GoogleIdTokenCredential.createFrom(credential.getData())
                                        .getIdToken();
                                payload = new JSONObject()
                                        .put("token", idToken)
                                        .put("nonce", nonce)
                                        .put("next", destination)
                                        .toString();
                                // Only loading starts here; the payload is handed over in finish
                                // once this local page has loaded.
                                map.loadUrl(PAGE);
                            } catch (Exception failure) {
                                failed(destination, false);
                            }
                        }

                        @Override
                        public void onError(GetCredentialException failure) {
                            if (PcGoogleSignIn.this.attempt != attempt) {
                                return;
                            }
                            // Only the exception class name is logged, not its message.
                            Log.i("SkyChartSignIn", "Google chooser: " + failure.getClass().getSimpleName());
                            // A user cancellation returns to sign-in without the error flag.
                            failed(destination, failure instanceof GetCredentialCancellationException);
                        }
                    });
        } catch (Exception failure) {
            failed(destination, false);
        }
        return true;
    }

    /**
     * Clears the attempt first so late callbacks are ignored, then reloads the origin asking for
     * sign-in, with the destination URL-encoded as next.
     */
    private void failed(String destination, boolean cancelled) {
        cancel();
        map.loadUrl(ORIGIN + "/?auth=required&next=" + Uri.encode(destination)
                + (cancelled ? "" : "&authError=callback_failed"));
    }

    void cancel() {
        CancellationSignal attempt = this.attempt;
        this.attempt = null;
        payload = null;
        if (attempt != null) {
            attempt.cancel();
        }
    }

    /**
     * Any navigation other than to the local page abandons the pending attempt.
     */
    void navigating(String url) {
        if (!PAGE.equals(url)) {
            cancel();
        }
    }

    boolean finish(String url) {
        // Both the finished URL and the WebView's current URL must be the local page, so a late
        // finish event from another page is not taken as completion.
        if (!PAGE.equals(url) || !PAGE.equals(map.getUrl())) {
            return false;
        }
        // Read before cancel, which clears payload.
        String message = payload;
        cancel();
        if (message != null) {
            // The target origin limits delivery to a page from ORIGIN.
            map.postWebMessage(new WebMessage(message), Uri.parse(ORIGIN));
        } else {
            // Reaching the page with nothing to deliver goes back to sign-in for /map without an
            // error flag.
            failed("/map", true);
        }
        return true;
    }

    /**
     * Returns null for every other URL, so the WebView loads those normally.
     */
    WebResourceResponse asset(WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (!PAGE.equals(url) && !SCRIPT.equals(url)) {
            return null;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        // The policy allows only same-origin scripts and connections to the auth host, and forbids
        // framing, base changes and form posts; no-store keeps the token page out of caches.
        headers.put("Content-Security-Policy", "default-src 'none'; frame-ancestors 'none'; script-src 'self'; "
                + "connect-src https://auth.skychart.example; base-uri 'none'; form-action 'none'");
        try {
            // The HTML page is served only as a top-level document; a subframe request for it gets
            // the 404 below.
            if (PAGE.equals(url) && request.isForMainFrame()) {
                return new WebResourceResponse("text/html", "UTF-8", 200, "OK", headers,
                        new ByteArrayInputStream(("<!doctype html><html lang=en><meta charset=utf-8>"
                                + "<meta name=color-scheme content='light dark'><title>Signing in to SkyChart</title>"
                                + "<p>Signing in to SkyChart\u2026</p><script src='/__flight_auth__/google.js'></script></html>")
                                .getBytes(StandardCharsets.UTF_8)));
            }
            if (SCRIPT.equals(url)) {
                // The script body is read from the app's bundled assets, and the WebView consumes
                // the returned stream.
                return new WebResourceResponse("text/javascript", "UTF-8", 200, "OK", headers,
                        activity.getAssets().open("pc-google.js"));
            }
        } catch (IOException failure) {
            // A missing asset is answered with the local 404 below.
        }
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", headers, null);
    }
}
