/*
 * Hosts one full-screen WebView that shows the first-party web app and connects it to native
 * features. The navigation counter goes up in onPageStarted and onDestroy. Each asynchronous path
 * (location prompt, file picker, export, billing replies, the message port) records the counter
 * when it starts and denies or drops its result if the counter has changed or the page is no
 * longer first-party. After each first-party page finishes, offerChannel hands the page one end of
 * a WebMessage channel, and handleMessage routes its JSON requests. Gamepad events feed the same
 * channel: A arms a short tap window, Select toggles recording, and one joystick's axes are
 * sampled and pushed to the page.
 */
package com.cyrifen.flight;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FlightActivity extends Activity {
    /**
     * Base of every URL this activity loads and the target origin for the port hand-off;
     * firstParty checks the host as a separate literal, so the two must change together.
     */
    static final String ORIGIN = "https://webapp.example";
    private static final int LOCATION_PERMISSION = 411;

    private WebView map;
    private WebMessagePort channel;
    /**
     * lastPress is the uptime of the last gamepad A press, or -1 when none is armed;
     * activatedUntil is an expiry in epoch seconds, compared against System.currentTimeMillis() /
     * 1000, and 0 means not activated.
     */
    private long lastPress = -1, activatedUntil;
    /**
     * Document generation counter: asynchronous results compare a saved copy against it to detect
     * that the page has changed since they started.
     */
    private long navigation;
    private FlightBilling billing;
    private CreditBilling creditBilling;
    private PcGoogleSignIn pcSignIn;
    private OnBackInvokedCallback browserBack;
    /**
     * Mirrors whether browserBack is currently registered, so updateBrowserBack only calls the
     * dispatcher when the WebView's can-go-back state flips.
     */
    private boolean browserBackRegistered;
    private FlightRecording clip;
    private InputManager inputManager;
    private View launchCover;
    private GeolocationPermissions.Callback locationCallback;
    private String locationOrigin;
    /**
     * Set while the system permission dialog is open; only onRequestPermissionsResult clears it,
     * so cancelLocation alone does not allow a second dialog.
     */
    private boolean locationPermissionPending;
    private long locationNavigation;
    private static final int FILE_PICKER = 410;
    private ValueCallback<Uri[]> fileSelection;
    private long fileNavigation;
    /**
     * Uptime of the last selection-tick haptic, used to space them at least 80 ms apart.
     */
    private long lastSelectionTick;
    private AccountExport accountExport;
    private static final int ACCOUNT_EXPORT = AccountExport.REQUEST;
    private long exportNavigation;
    /**
     * -1 means no sampled controller; controllerAxes holds the last JSON sample for
     * controllerDevice, or null.
     */
    private int controllerDevice = -1;
    private JSONObject controllerAxes;
    /**
     * Removing or changing the sampled device clears its sample and pushes a null sample to the
     * page.
     */
    private final InputManager.InputDeviceListener controllerListener = new InputManager.InputDeviceListener() {
        public void onInputDeviceAdded(int device) {}
        public void onInputDeviceRemoved(int device) { clearController(device); }
        public void onInputDeviceChanged(int device) { clearController(device); }
    };

    /**
     * Builds a WebView with a launch cover stacked on top, configures it, installs both clients,
     * then either handles a sign-in link, restores saved state, or loads the map.
     */
    public void onCreate(Bundle state) {
        super.onCreate(state);
        billing = new FlightBilling(this);
        creditBilling = new CreditBilling(this);
        accountExport = new AccountExport(this);
        map = new WebView(this);
        // On API 33+ this back callback is registered only while the WebView has history; after
        // going back it re-checks, so it unregisters itself at the start of history.
        if (Build.VERSION.SDK_INT >= 33) browserBack = () -> {
            if (map.canGoBack()) map.goBack();
            updateBrowserBack();
        };
        // The sign-in helper exists only when the package manager reports this feature; a non-null
        // pcSignIn also changes asset interception and external https links, and turns off
        // Select-to-record.
        if (getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE"))
            pcSignIn = new PcGoogleSignIn(this, map);
        inputManager = (InputManager)getSystemService(INPUT_SERVICE);
        // A null handler delivers device callbacks on the calling thread's looper, here the main
        // thread.
        inputManager.registerInputDeviceListener(controllerListener, null);
        FrameLayout root = new FrameLayout(this);
        root.addView(map, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        // The cover stays above the WebView until the current navigation paints or its main frame
        // fails to load.
        launchCover = new View(this);
        launchCover.setBackgroundResource(R.drawable.launch_background);
        launchCover.setContentDescription("Opening CyriFen");
        root.addView(launchCover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        map.setBackgroundColor(Color.BLACK);
        configureImmersiveWindow();
        map.getSettings().setJavaScriptEnabled(true);
        map.getSettings().setDomStorageEnabled(true);
        map.getSettings().setGeolocationEnabled(true);
        // With file and content access off, the page reaches content URIs only through the picker
        // path in onActivityResult.
        map.getSettings().setAllowFileAccess(false);
        map.getSettings().setAllowContentAccess(false);
        map.getSettings().setSupportZoom(false);
        map.getSettings().setUseWideViewPort(true);
        // The appended tokens appear in the User-Agent of every request and in
        // navigator.userAgent.
        map.getSettings().setUserAgentString(map.getSettings().getUserAgentString()
            + " PlayBilling/1 PlayCredits/1 CyriFenFlight/1");
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        map.setWebChromeClient(new WebChromeClient() {
            public void onGeolocationPermissionsShowPrompt(String requestingOrigin,
                                                          GeolocationPermissions.Callback callback) {
                // Denies when either the requester or the top page is not first-party, or when a
                // system dialog is already open; retain=false means WebView keeps no decision.
                if (!firstParty(Uri.parse(requestingOrigin)) || map.getUrl() == null
                        || !firstParty(Uri.parse(map.getUrl())) || locationPermissionPending) {
                    callback.invoke(requestingOrigin, false, false); return;
                }
                // Any earlier stored prompt is denied before this one replaces it.
                cancelLocation();
                // If a location permission is already granted, allow at once, still with
                // retain=false so the next prompt is checked again.
                if (locationAllowed()) { callback.invoke(requestingOrigin, true, false); return; }
                locationCallback = callback;
                locationOrigin = requestingOrigin;
                // Saving the generation lets the permission result deny this prompt if the page
                // has navigated meanwhile.
                locationNavigation = navigation;
                locationPermissionPending = true;
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION);
            }
            public void onGeolocationPermissionsHidePrompt() { cancelLocation(); }
            public boolean onShowFileChooser(WebView web, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // Any earlier pending chooser is answered with null first, so no callback is left
                // pending.
                cancelFileSelection();
                // Only open and open-multiple requests from a first-party page reach the picker;
                // other modes get null, and returning true marks the request as handled.
                if (web.getUrl() == null || !firstParty(Uri.parse(web.getUrl()))
                        || params.getMode() != FileChooserParams.MODE_OPEN
                            && params.getMode() != FileChooserParams.MODE_OPEN_MULTIPLE) {
                    callback.onReceiveValue(null); return true;
                }
                fileSelection = callback;
                fileNavigation = navigation;
                try {
                    Intent request = params.createIntent();
                    LinkedHashSet<String> types = new LinkedHashSet<>();
                    if (request.getType() != null) types.add(request.getType());
                    String[] extra = request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
                    if (extra != null) for (String type : extra) types.add(type);
                    // Pickers disagree on the CSV MIME type, so accept both spellings.
                    if (types.contains("text/csv") || types.contains("text/comma-separated-values")) {
                        types.add("text/csv"); types.add("text/comma-separated-values");
                        // Drops null entries and entries without a slash, which are not MIME
                        // types, before they go into the extra.
                        types.removeIf(type -> type == null || !type.contains("/"));
                        request.setType("*/*");
                        request.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
                    }
                    startActivityForResult(request, FILE_PICKER);
                } catch (ActivityNotFoundException | SecurityException e) {
                    cancelFileSelection();
                }
                return true;
            }
        });
        map.setWebViewClient(new WebViewClient() {
            public void doUpdateVisitedHistory(WebView web, String url, boolean reload) {
                updateBrowserBack();
            }
            public WebResourceResponse shouldInterceptRequest(WebView web, WebResourceRequest request) {
                // When the sign-in helper exists it may supply a response; null lets WebView fetch
                // normally.
                return pcSignIn == null ? null : pcSignIn.asset(request);
            }
            public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) {
                // Subframe navigations always load in place.
                if (!request.isForMainFrame()) return false;
                Uri target = request.getUrl();
                if (firstParty(target)) return false;
                // Other https links open in an external viewer unless the current page is
                // first-party and the sign-in helper takes the link.
                if ("https".equals(target.getScheme())) {
                    if (pcSignIn == null || web.getUrl() == null || !firstParty(Uri.parse(web.getUrl()))
                            || !pcSignIn.startIfGoogle(target))
                        startActivity(new Intent(Intent.ACTION_VIEW, target));
                } else if (request.hasGesture() && web.getUrl() != null
                        && firstParty(Uri.parse(web.getUrl()))) {
                    Intent outside;
                    switch (target.getScheme() == null ? "" : target.getScheme()) {
                        case "tel": outside = new Intent(Intent.ACTION_DIAL, target); break;
                        case "mailto": outside = new Intent(Intent.ACTION_SENDTO, target); break;
                        // The SMS action uses the smsto scheme, so for example sms:123 becomes
                        // smsto:123 with the same scheme-specific part.
                        case "sms": outside = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("smsto", target.getSchemeSpecificPart(), null)); break;
                        // Schemes not listed are swallowed without any intent.
                        default: return true;
                    }
                    try {
                        startActivity(outside);
                    } catch (ActivityNotFoundException | SecurityException e) {
                        Toast.makeText(web.getContext(), "No available app can open this link.",
                            Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
            public void onPageStarted(WebView web, String url, Bitmap icon) {
                // A new page starts a new generation, so recording, file choice, the message port
                // and location prompts tied to the old page are all ended here.
                navigation++;
                stopCapture();
                if (pcSignIn != null) pcSignIn.navigating(url);
                cancelFileSelection();
                closeChannel();
                cancelLocation();
            }
            public void onPageCommitVisible(WebView web, String url) {
                // The generation is passed as the callback id and compared on completion, so a
                // paint callback from an earlier page cannot hide the cover.
                web.postVisualStateCallback(navigation, new WebView.VisualStateCallback() {
                    public void onComplete(long painted) {
                        if (painted == navigation) launchCover.setVisibility(View.GONE);
                    }
                });
            }
            public void onReceivedError(WebView web, WebResourceRequest request,
                                        WebResourceError failure) {
                // A main-frame failure hides the cover so the WebView's own content is visible.
                if (request.isForMainFrame()) launchCover.setVisibility(View.GONE);
            }
            public void onPageFinished(WebView web, String url) {
                updateBrowserBack();
                // When the sign-in helper reports that it handled this page, no channel is
                // offered.
                if (pcSignIn != null && pcSignIn.finish(url)) return;
                // Skips intermediate loads whose URL no longer matches the WebView's current URL,
                // and any non-first-party page.
                if (!url.equals(web.getUrl()) || !firstParty(Uri.parse(url))) return;
                offerChannel();
            }
        });
        // A sign-in deep link is taken on a fresh start only: a recreated activity still holds the
        // used link and restores its state instead; with no saved state, or a failed restore, the
        // map loads fresh.
        if (state == null ? !receiveSignIn(getIntent()) : map.restoreState(state) == null)
            map.loadUrl(ORIGIN + "/map");
    }
    private void cancelFileSelection() {
        // The field is cleared before the callback runs, so re-entrant calls see nothing pending
        // and each callback is answered at most once.
        ValueCallback<Uri[]> callback = fileSelection;
        fileSelection = null;
        if (callback != null) callback.onReceiveValue(null);
    }
    private boolean locationAllowed() {
        return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    private void cancelLocation() {
        // Same clear-then-invoke order as cancelFileSelection; the stored prompt is denied with
        // retain=false.
        GeolocationPermissions.Callback callback = locationCallback;
        String origin = locationOrigin;
        locationCallback = null;
        locationOrigin = null;
        if (callback != null) callback.invoke(origin, false, false);
    }
    @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        if (code != LOCATION_PERMISSION) return;
        locationPermissionPending = false;
        GeolocationPermissions.Callback callback = locationCallback;
        String origin = locationOrigin;
        locationCallback = null;
        locationOrigin = null;
        // Granted only if the page is the same generation, is still first-party, and either
        // location permission is now held.
        if (callback != null) callback.invoke(origin,
            locationNavigation == navigation && map.getUrl() != null
                && firstParty(Uri.parse(map.getUrl())) && locationAllowed(), false);
    }
    @Override
    protected void onActivityResult(int request, int code, Intent data) {
        super.onActivityResult(request, code, data);
        if (request == ACCOUNT_EXPORT) {
            // The third argument tells the exporter whether the requesting page is still the
            // current first-party document.
            accountExport.result(code, data, exportNavigation == navigation
                && map.getUrl() != null && firstParty(Uri.parse(map.getUrl()))); return;
        }
        // Other request codes, or a picker callback already answered by navigation or a newer
        // chooser, are ignored.
        if (request != FILE_PICKER || fileSelection == null) return;
        ValueCallback<Uri[]> callback = fileSelection;
        fileSelection = null;
        Uri[] chosen = WebChromeClient.FileChooserParams.parseResult(code, data);
        // A stale or non-first-party page gets null even if the user chose files.
        if (fileNavigation != navigation || map.getUrl() == null
                || !firstParty(Uri.parse(map.getUrl())) || chosen == null) {
            callback.onReceiveValue(null); return;
        }
        // Keeps only content URIs that open for reading; file URIs and failures are dropped, and
        // an empty result is reported as null, the same as cancel.
        ArrayList<Uri> readable = new ArrayList<>();
        for (Uri uri : chosen) {
            if (uri != null && "content".equals(uri.getScheme())) {
                // try-with-resources closes the descriptor at once, since the open is only a
                // readability check.
                try (ParcelFileDescriptor proof =
                        getContentResolver().openFileDescriptor(uri, "r")) {
                    if (proof != null) readable.add(uri);
                } catch (Exception e) {}
            }
        }
        callback.onReceiveValue(readable.isEmpty() ? null : readable.toArray(new Uri[0]));
    }
    private static boolean firstParty(Uri url) {
        return "https".equals(url.getScheme()) && "webapp.example".equals(url.getHost())
            && url.getUserInfo() == null && (url.getPort() == -1 || url.getPort() == 443);
    }
    protected void onNewIntent(Intent next) {
        super.onNewIntent(next);
        receiveSignIn(next);
    }
    private boolean receiveSignIn(Intent next) {
        Uri url = next == null ? null : next.getData();
        if (url == null || !"cyrifen-flight".equals(url.getScheme())
                || !"signin".equals(url.getHost())) return false;
        String code = url.getQueryParameter("code");
        String instead = signInDestination(url.getQueryParameter("next"));
        // A code must be 8 to 256 letters, digits, underscores or hyphens; anything else sends the
        // app to its auth-required page with the sanitized destination.
        if (code == null || !code.matches("[a-zA-Z0-9_-]{8,256}")) {
            map.loadUrl(ORIGIN + "/?auth=required&authError=callback_failed&next="
                + Uri.encode(instead));
            return true;
        }
        // Both values are URL-encoded before being joined into the query.
        map.loadUrl(ORIGIN + "/auth/callback?next=" + Uri.encode(instead)
            + "&code=" + Uri.encode(code));
        return true;
    }
    // Accepts only same-origin relative paths outside /auth/, falling back to the map.
    static String signInDestination(String value) {
        // Rejects values that are not a single-slash absolute path, contain a backslash, or
        // contain any control character or space; (?s) lets the match cross newlines, so "/map\nx"
        // is rejected.
        if (value == null || value.length() > 4096 || !value.startsWith("/")
                || value.startsWith("//")
                || value.contains("\\") || value.matches("(?s).*[\\x00-\\x20].*")) {
            return "/map";
        }
        Uri target = Uri.parse(ORIGIN + value);
        // getPath is decoded, so "/%61uth/x" reads as "/auth/x" and falls back to "/map";
        // "/map?x=1" is returned unchanged.
        return firstParty(target) && target.getPath() != null
            && !target.getPath().startsWith("/auth/") ? value : "/map";
    }
    private void offerChannel() {
        // At most one channel per document; closeChannel clears it on every navigation.
        if (channel != null) return;
        long document = navigation;
        // The script installs a one-shot listener that stores the received port on window; the
        // port is posted only in the evaluation callback, so the listener exists first.
        map.evaluateJavascript(
            "window.addEventListener('message',function receive(e){"
            + "if(e.data!=='cyrifen-flight-channel' || !e.ports[0])return;"
            + "window.removeEventListener('message',receive);"
            + "window.cyriFenFlightPort=e.ports[0];"
            + "window.cyriFenFlightCapabilities=['share-link','account-export'];"
            + "});",
            result -> {
                // If the page changed, a channel already exists, or the page left first-party, no
                // port is created.
                if (document != navigation || channel != null || map.getUrl() == null
                        || !firstParty(Uri.parse(map.getUrl())))
                    return;
                WebMessagePort[] ports = map.createWebMessageChannel();
                // Port 0 stays native; port 1 is posted to the page with the marker string the
                // listener waits for, targeted at ORIGIN.
                channel = ports[0];
                channel.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                    public void onMessage(WebMessagePort port, WebMessage message) {
                        // Messages are handled only on the current channel and within the document
                        // that created it.
                        if (port != channel || document != navigation) return;
                        handleMessage(port, message.getData());
                    }
                });
                map.postWebMessage(new WebMessage("cyrifen-flight-channel", new WebMessagePort[]{ports[1]}),
                    Uri.parse(ORIGIN));
            });
    }
    private void handleMessage(WebMessagePort port, String text) {
        // Oversized or null text is ignored; malformed JSON or a missing type throws JSONException
        // and is dropped without a reply.
        if (map.getUrl() == null || !firstParty(Uri.parse(map.getUrl())) || text == null
                || text.length() > 8192) return;
        try {
            JSONObject message = new JSONObject(text);
            String type = message.getString("type");
            if ("connect".equals(type)) {
                // A connect resets activation, so the page must activate again before recording or
                // clicking.
                activatedUntil = 0L;
                reply(port, "{\"type\":\"hello\",\"capabilities\":[\"reticle-tap\"],"
                    + "\"version\":\"1.3.2\"}");
            } else if ("credit-products".equals(type)
                    || "buy-credits".equals(type)
                    || "restore-credits".equals(type)) {
                // Credit replies are dropped once this port is no longer the channel, which
                // closeChannel ensures after any navigation.
                creditBilling.request(type, message.optString("requestId"),
                    message.optString("account"), message.optString("productId"),
                    response -> { if (channel == port) reply(port, response); });
            } else if ("buy-pass".equals(type) || "restore-pass".equals(type)) {
                long requestNavigation = navigation;
                billing.request("restore-pass".equals(type), message.optString("account"),
                    response -> {
                        // Pass replies also require the same generation as the request.
                        if (channel == port && navigation == requestNavigation)
                            reply(port, response);
                    });
            } else if ("selection-tick".equals(type)) {
                long now = SystemClock.uptimeMillis();
                // At most one tick per 80 ms while focused: requests at 0, 50 and 90 ms give ticks
                // at 0 and 90.
                if (map.hasWindowFocus() && now - lastSelectionTick >= 80) {
                    lastSelectionTick = now;
                    map.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
                }
            } else if ("share-link".equals(type)) {
                String link = message.optString("url");
                String title = message.optString("title");
                boolean opened = false;
                Uri parsed = Uri.parse(link);
                // Sharing needs focus, bounded lengths and a first-party /map link; a result with
                // opened true or false is always returned.
                if (map.hasWindowFocus() && link.length() <= 4096 && title.length() <= 512
                        && firstParty(parsed) && "/map".equals(parsed.getPath())) {
                    try {
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
                            .putExtra(Intent.EXTRA_TITLE, title), null));
                        opened = true;
                    } catch (ActivityNotFoundException e) {}
                }
                reply(port, new JSONObject().put("type", "share-link-result")
                    .put("requestId", message.optString("requestId"))
                    .put("opened", opened).toString());
            } else if ("account-export".equals(type)) {
                String requestId = message.optString("requestId");
                // No reply when unfocused or the request id is too long; the generation is saved
                // for onActivityResult as well as for the status callback.
                if (!map.hasWindowFocus() || requestId.length() > 80) return;
                long requestNavigation = exportNavigation = navigation;
                accountExport.start(message.optString("expectedUserId"), status -> {
                    if (channel != port || requestNavigation != navigation) return;
                    try {
                        reply(port, new JSONObject().put("type", "account-export-result")
                            .put("requestId", requestId).put("status", status).toString());
                    } catch (JSONException ignored) {}
                });
            } else if ("controller-state".equals(type)) {
                sendControllerAxes();
            } else if ("activate".equals(type)) {
                // The token is checked only when the message names ORIGIN; otherwise activation is
                // 0, and any non-positive expiry is reported as rejected.
                activatedUntil = ORIGIN.equals(message.optString("origin"))
                    ? Activation.expiry(this, message.optString("token")) : 0;
                reply(port, activatedUntil > 0
                    ? "{\"type\":\"activated\",\"version\":\"1.3.2\"}"
                    : "{\"type\":\"error\",\"code\":\"activation_rejected\"}");
            } else if ("disconnect".equals(type)) {
                activatedUntil = 0;
            } else if ("click".equals(type)) {
                // tap performs all checks; the page only learns whether the click went through.
                reply(port, tap(message)
                    ? "{\"type\":\"clicked\"}" : "{\"type\":\"error\",\"code\":\"click_rejected\"}");
            }
        } catch (JSONException malformed) {}
    }
    private void reply(WebMessagePort port, String body) {
        port.postMessage(new WebMessage(body));
    }
    private void clearController(int device) {
        // Only the sampled device can be cleared; the page then receives a null sample.
        if (controllerDevice != device) return;
        controllerDevice = -1; controllerAxes = null; sendControllerAxes();
    }
    private void sendControllerAxes() {
        // Samples go only to an open channel on a first-party page.
        if (channel == null || map.getUrl() == null || !firstParty(Uri.parse(map.getUrl()))) return;
        reply(channel, "{\"type\":\"controller-axes\",\"sample\":"
            + (controllerAxes == null ? "null" : controllerAxes.toString()) + "}");
    }
    public boolean dispatchGenericMotionEvent(MotionEvent motion) {
        InputDevice device = motion.getDevice();
        // Only this one vendor and product pair, moving as a joystick, while focused on a
        // first-party page, is sampled.
        if (device != null && device.getVendorId() == 0x20d6 && device.getProductId() == 0x2006
                && motion.isFromSource(InputDevice.SOURCE_JOYSTICK)
                && motion.getAction() == MotionEvent.ACTION_MOVE && hasWindowFocus()
                && map.getUrl() != null && firstParty(Uri.parse(map.getUrl()))) {
            try {
                JSONArray axes = new JSONArray();
                // Stick axes are sent exactly as reported.
                for (int axis : new int[]{MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
                        MotionEvent.AXIS_RX, MotionEvent.AXIS_RY}) axes.put(motion.getAxisValue(axis));
                // Triggers are rescaled from their reported range to [-1, 1].
                JSONArray triggers = new JSONArray();
                for (int axis : new int[]{MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ}) {
                    InputDevice.MotionRange range =
                        device.getMotionRange(axis, motion.getSource());
                    // If either trigger lacks a usable range, the sample is not updated and the
                    // event goes on unchanged.
                    if (range == null || range.getRange() <= 0) {
                        return super.dispatchGenericMotionEvent(motion);
                    }
                    // With min 0 and range 1, values 0, 0.5 and 1 map to -1, 0 and 1; results are
                    // clamped to [-1, 1].
                    triggers.put(Math.max(-1f, Math.min(1f,
                        (motion.getAxisValue(axis) - range.getMin()) * 2 / range.getRange() - 1)));
                }
                controllerAxes = new JSONObject().put("name", device.getName())
                    .put("vendor", device.getVendorId()).put("product", device.getProductId())
                    .put("axes", axes).put("triggers", triggers);
                // The id lets clearController recognize this device on removal or focus loss.
                controllerDevice = device.getId();
                sendControllerAxes();
            } catch (JSONException ignored) {}
        }
        return super.dispatchGenericMotionEvent(motion);
    }
    boolean onFlightMap() {
        Uri url = map.getUrl() == null ? null : Uri.parse(map.getUrl());
        // True only for the exact /map path on a first-party URL.
        return url != null && firstParty(url) && "/map".equals(url.getPath());
    }
    private boolean canRecordFlight() {
        // Recording needs the map page and an unexpired activation, compared in seconds.
        return onFlightMap() && activatedUntil > System.currentTimeMillis() / 1000;
    }
    private void toggleCapture() {
        if (clip != null) { stopCapture(); return; }
        if (!canRecordFlight()) {
            Toast.makeText(this, "Connect your Flight Pass to record.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The lambda sets clip back to null when run, so a non-null clip means a recording is in
        // progress.
        clip = new FlightRecording(this, map, () -> clip = null);
        clip.start();
    }
    private void stopCapture() {
        if (clip != null) clip.stop();
    }
    public boolean dispatchKeyEvent(KeyEvent key) {
        // Select from a gamepad is consumed on the map or while recording unless the sign-in
        // helper exists; only the first focused key-down toggles.
        if (pcSignIn == null && key.isFromSource(InputDevice.SOURCE_GAMEPAD)
                && key.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT
                && (onFlightMap() || clip != null)) {
            if (key.getAction() == KeyEvent.ACTION_DOWN && key.getRepeatCount() == 0
                    && hasWindowFocus()) toggleCapture();
            return true;
        }
        // An A press arms the tap window but still goes on to the WebView.
        if (key.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A
                && key.getAction() == KeyEvent.ACTION_DOWN && key.getRepeatCount() == 0
                && key.isFromSource(InputDevice.SOURCE_GAMEPAD)) {
            lastPress = SystemClock.uptimeMillis();
        }
        return super.dispatchKeyEvent(key);
    }
    // A page click is only forwarded shortly after a physical A press, as a synthetic tap.
    private boolean tap(JSONObject normalized) {
        long now = SystemClock.uptimeMillis();
        // Needs focus, a visible WebView, unexpired activation, an A press within the last 750 ms
        // and the /map path.
        if (!hasWindowFocus() || !map.isShown() || activatedUntil <= System.currentTimeMillis() / 1000
                || lastPress < 0 || now - lastPress > 750
                || !"/map".equals(Uri.parse(map.getUrl()).getPath())) return false;
        // The press is used up before the remaining checks, so one A press yields at most one tap
        // attempt.
        lastPress = -1;
        double x = normalized.optDouble("x"), y = normalized.optDouble("y");
        JSONObject viewport = normalized.optJSONObject("viewport");
        // Coordinates are fractions in [0, 1); a missing value is NaN and fails the range test.
        if (viewport == null || !(x >= 0 && x < 1) || !(y >= 0 && y < 1)) return false;
        double sourceW = viewport.optDouble("width"), sourceH = viewport.optDouble("height");
        if (!(sourceW > 0 && sourceH > 0) || map.getWidth() == 0 || map.getHeight() == 0) return false;
        // Aspect ratios must agree within 2.5%: a 1000x500 page on a 2000x1000 view gives 1.0 and
        // passes, while 1000x600 gives 0.83 and is rejected.
        if (Math.abs((sourceW * map.getHeight()) / (sourceH * map.getWidth()) - 1) > 0.025) return false;
        // For example, x = 0.25 on a 1920-pixel-wide view gives screenX 480.
        float screenX = (float)(x * map.getWidth()), screenY = (float)(y * map.getHeight());
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screenX, screenY, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, screenX, screenY, 0);
        // Both events are marked as touchscreen input and are recycled in finally even if dispatch
        // throws.
        down.setSource(InputDevice.SOURCE_TOUCHSCREEN); up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        boolean first, second;
        try {
            first = map.dispatchTouchEvent(down); second = map.dispatchTouchEvent(up);
        } finally { down.recycle(); up.recycle(); }
        // Reported as clicked only if the WebView consumed both the down and the up events.
        return first && second;
    }
    private void closeChannel() {
        // Leaving a channel ends activation and disarms any pending A press.
        activatedUntil = 0;
        lastPress = -1;
        if (channel != null) { channel.close(); channel = null; }
    }
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Losing focus disarms taps and drops the controller sample; regaining focus re-hides the
        // system bars.
        if (!focused) { lastPress = -1; clearController(controllerDevice); }
        else configureImmersiveWindow();
    }
    private void configureImmersiveWindow() {
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            // API 30+ lays content into cutouts on every edge, API 28 and 29 only on the short
            // edges.
            layout.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layout);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            // On API 30+ the insets controller hides the bars, and a swipe shows them briefly;
            // older versions use the sticky immersive flags.
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
    private void updateBrowserBack() {
        if (Build.VERSION.SDK_INT < 33 || browserBack == null) return;
        boolean canGoBack = map.canGoBack();
        // The dispatcher is called only on a change, so it never receives a duplicate register or
        // unregister.
        if (canGoBack == browserBackRegistered) return;
        browserBackRegistered = canGoBack;
        if (canGoBack) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT, browserBack);
        else getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(browserBack);
    }
    public void onBackPressed() {
        // Without the API 33 callback, back still steps through WebView history before leaving the
        // activity.
        if (map.canGoBack()) map.goBack(); else super.onBackPressed();
    }
    protected void onResume() {
        super.onResume();
        ((FlightApplication)getApplication()).checkPlayGames(this);
    }
    protected void onPause() {
        // A recording never continues while the activity is paused.
        stopCapture();
        super.onPause();
    }
    protected void onSaveInstanceState(Bundle state) {
        // The WebView's history is saved here and restored in onCreate when the activity is
        // recreated.
        super.onSaveInstanceState(state); map.saveState(state);
    }
    protected void onDestroy() {
        accountExport.close();
        if (Build.VERSION.SDK_INT >= 33 && browserBackRegistered) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(browserBack);
            browserBackRegistered = false;
        }
        // Bumping the generation makes every callback still pending treat its document as stale.
        navigation++;
        if (pcSignIn != null) pcSignIn.cancel();
        inputManager.unregisterInputDeviceListener(controllerListener);
        cancelLocation();
        cancelFileSelection();
        closeChannel();
        billing.close();
        creditBilling.close();
        // The WebView is destroyed only after every component that posts to it has been closed.
        map.destroy();
        super.onDestroy();
    }
}
