/*
 * Covers the gamepad, billing and screen-recording paths. Key presses and joystick motions are
 * built by hand with gamepad or joystick sources and dispatched to the activity. The map's size is
 * written into its frame fields because nothing lays it out here, and activation is simulated by
 * writing the activity's expiry field. Replies are read from the page's bridge port. Recording is
 * checked through the MediaRecorder shadow, the content resolver's insert and update log, toasts,
 * and the indicator popup.
 */
package com.cyrifen.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class GamepadBillingRecordingTest {
  private final ActivityController<FlightActivity> flight = Flight.start(null);
  private final FlightActivity activity = flight.get();
  private final WebView map = Flight.map(activity);

  /**
   * Sends a down event only, with device id 7 and the gamepad source, and returns whether the
   * activity consumed it.
   */
  private boolean press(int code) {
    long now = SystemClock.uptimeMillis();
    return activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, 7, 0, 0,
        InputDevice.SOURCE_GAMEPAD));
  }

  /** Sizes the map as a renderer would; this host's WebView provider never sets its frame. */
  private void size(int width, int height) {
    // Left and top stay 0, so these values become the map's width and height.
    ReflectionHelpers.setField(map, "mRight", width);
    ReflectionHelpers.setField(map, "mBottom", height);
  }

  /** Activation stays in force: the test stands behind it by setting the activated state itself. */
  private void activate() {
    // The field holds epoch seconds, so this keeps activation valid for ten minutes from now.
    ReflectionHelpers.setField(activity, "activatedUntil", System.currentTimeMillis() / 1000 + 600);
  }

  @Test
  public void billingWithoutPlayStoreAnswersUnavailable() throws Exception {
    RoboWebMessagePort page = Flight.bridge(map);
    // A 64-character hex account; buy-pass with it replies later, while "xyz" is answered at once.
    String account = "\"account\":\"" + "0a".repeat(32) + "\"";
    String pass = "{\"type\":\"billing-result\",\"state\":\"unavailable\",\"token\":\"\"}";
    String credits = "{\"type\":\"credit-billing-result\",\"requestId\":\"%s\","
        + "\"state\":\"unavailable\",\"token\":\"\"}";
    // Without the Play Store, each credit purchase is answered unavailable straight away, echoing
    // its requestId, for the valid account and for "0A" alike.
    assertEquals(String.format(credits, "b1"), Flight.send(page, "{\"type\":\"buy-credits\","
        + "\"requestId\":\"b1\",\"productId\":\"property_credits_7\"," + account + "}"));
    assertEquals(String.format(credits, "b2"), Flight.send(page, "{\"type\":\"buy-credits\","
        + "\"requestId\":\"b2\",\"productId\":\"property_credits_40\",\"account\":\"0A\"}"));
    // A bad account gets an immediate unavailable pass result.
    assertEquals(pass, Flight.send(page, "{\"type\":\"buy-pass\",\"account\":\"xyz\"}"));
    // With a valid account, buy-pass gives no reply during send.
    assertNull(Flight.send(page, "{\"type\":\"buy-pass\"," + account + "}"));
    assertEquals(pass, Flight.send(page, "{\"type\":\"restore-pass\"," + account + "}"));
    // credit-products also answers later rather than during send.
    assertNull(Flight.send(page, "{\"type\":\"credit-products\",\"requestId\":\"c1\"}"));
    // Four replies came synchronously; this waits for the two deferred ones, whose order is not
    // fixed, hence containsAll.
    assertTrue(Flight.await(() -> page.getReceivedMessages().size() == 6));
    assertTrue(page.getReceivedMessages().subList(4, 6).containsAll(List.of(pass, String.format(credits, "c1"))));
  }

  @Test
  public void reticleClickTapsTheMapRightAfterAnAPress() {
    size(1920, 1080);
    RoboWebMessagePort page = Flight.bridge(map);
    activate();
    List<float[]> taps = new ArrayList<>();
    map.setOnTouchListener((view, touch) -> taps.add(new float[]{touch.getAction(), touch.getX(), touch.getY()}));
    // The click gives fractions of a 960x540 viewport.
    String click = "{\"type\":\"click\",\"x\":0.5,\"y\":0.25,\"viewport\":{\"width\":960,\"height\":540}}";
    String clicked = "{\"type\":\"clicked\"}", rejected = "{\"type\":\"error\",\"code\":\"click_rejected\"}";
    // Activation alone is not enough: without a recent A press, the click is refused.
    assertEquals(rejected, Flight.send(page, click));
    press(KeyEvent.KEYCODE_BUTTON_A);
    assertEquals(clicked, Flight.send(page, click));
    // One accepted click produces two touch events, a down and then an up.
    assertEquals(2, taps.size());
    assertEquals(MotionEvent.ACTION_DOWN, (int) taps.get(0)[0]);
    // 0.5 × 1920 = 960 and 0.25 × 1080 = 270, so the tap lands at the matching spot on the full
    // map.
    assertEquals(960f, taps.get(0)[1], 0);
    assertEquals(270f, taps.get(0)[2], 0);
    assertEquals(MotionEvent.ACTION_UP, (int) taps.get(1)[0]);
    press(KeyEvent.KEYCODE_BUTTON_A);
    // 751 ms after the press, that press no longer allows a click.
    ShadowLooper.idleMainLooper(751, TimeUnit.MILLISECONDS);
    assertEquals(rejected, Flight.send(page, click));
    press(KeyEvent.KEYCODE_BUTTON_A);
    // This click is refused even after a fresh press; only its viewport height differs from the
    // accepted click.
    assertEquals(rejected, Flight.send(page, click.replace("540", "500")));
    press(KeyEvent.KEYCODE_BUTTON_A);
    // disconnect clears activation, so the next click is refused despite the press.
    Flight.send(page, "{\"type\":\"disconnect\"}");
    assertEquals(rejected, Flight.send(page, click));
    // None of the refused clicks produced touch events.
    assertEquals(2, taps.size());
  }

  private static InputDevice pad(int vendor) {
    // The sample reports this name and these ids; product 0x2006 is 8198 in decimal.
    InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("Flight Pad");
    ShadowInputDevice shadow = Shadow.extract(pad);
    shadow.setVendorId(vendor);
    shadow.setProductId(0x2006);
    // Z and RZ get 0 to 1 joystick ranges, so the device reports those axes.
    for (int axis : new int[]{MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ}) {
      ReflectionHelpers.callInstanceMethod(pad, "addMotionRange",
          ClassParameter.from(int.class, axis), ClassParameter.from(int.class, InputDevice.SOURCE_JOYSTICK),
          ClassParameter.from(float.class, 0f), ClassParameter.from(float.class, 1f),
          ClassParameter.from(float.class, 0f), ClassParameter.from(float.class, 0f),
          ClassParameter.from(float.class, 0f));
    }
    return pad;
  }

  private void move(InputDevice device) {
    MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
    MotionEvent.PointerCoords axes = new MotionEvent.PointerCoords();
    axes.setAxisValue(MotionEvent.AXIS_X, 0.5f);
    axes.setAxisValue(MotionEvent.AXIS_Y, -0.25f);
    axes.setAxisValue(MotionEvent.AXIS_RX, 1f);
    axes.setAxisValue(MotionEvent.AXIS_Z, 0.5f);
    axes.setAxisValue(MotionEvent.AXIS_RZ, 1f);
    // A one-pointer ACTION_MOVE from the joystick source with the pad's id; the device is then
    // attached to the event so getDevice returns this pad.
    MotionEvent motion = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
        new MotionEvent.PointerProperties[]{pointer}, new MotionEvent.PointerCoords[]{axes},
        0, 0, 1, 1, device.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0);
    ((ShadowInputEvent) Shadow.extract(motion)).setDevice(device);
    activity.dispatchGenericMotionEvent(motion);
  }

  @Test
  public void controllerAxesReachThePageUntilTheDeviceGoes() {
    RoboWebMessagePort page = Flight.bridge(map);
    // Vendor 0x20d6 is 8406 and product 0x2006 is 8198 in decimal.
    String sample = "{\"type\":\"controller-axes\",\"sample\":{\"name\":\"Flight Pad\",\"vendor\":8406,"
        + "\"product\":8198,\"axes\":[0.5,-0.25,1,0],\"triggers\":[0,1]}}";
    String none = "{\"type\":\"controller-axes\",\"sample\":null}";
    // A pad with vendor 0x045e sends nothing.
    move(pad(0x045e));
    assertEquals(0, page.getReceivedMessages().size());
    InputDevice pad = pad(0x20d6);
    move(pad);
    assertEquals(List.of(sample), page.getReceivedMessages());
    // controller-state asks for the latest sample, which comes back as the second message.
    assertEquals(sample, Flight.send(page, "{\"type\":\"controller-state\"}"));
    // The listener is read from the activity's field, so device removal can be triggered directly.
    InputManager.InputDeviceListener listener = ReflectionHelpers.getField(activity, "controllerListener");
    // Removing some other device changes nothing.
    listener.onInputDeviceRemoved(pad.getId() + 1);
    assertEquals(2, page.getReceivedMessages().size());
    // Removing the pad sends a null sample.
    listener.onInputDeviceRemoved(pad.getId());
    assertEquals(none, page.getReceivedMessages().get(2));
    move(pad);
    // Losing window focus also clears the sample, so a new sample is followed by none.
    flight.windowFocusChanged(false);
    assertEquals(List.of(sample, none), page.getReceivedMessages().subList(3, 5));
  }

  @Test
  public void selectRecordsTheMapOnlyWhenActivated() throws Exception {
    size(1920, 1080);
    // Without activation, SELECT is still consumed, but it only shows a toast and starts no clip.
    assertTrue(press(KeyEvent.KEYCODE_BUTTON_SELECT));
    assertEquals("Connect your Flight Pass to record.", ShadowToast.getTextOfLatestToast());
    assertNull(ReflectionHelpers.getField(activity, "clip"));
    activate();
    press(KeyEvent.KEYCODE_BUTTON_SELECT);
    ShadowApplication app = shadowOf(activity.getApplication());
    // Recording starts off the main thread; await polls until the indicator popup exists.
    assertTrue(Flight.await(() -> app.getLatestPopupWindow() != null));
    PopupWindow indicator = app.getLatestPopupWindow();
    assertEquals(activity.getString(R.string.stop_recording), indicator.getContentView().getContentDescription());
    MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "clip"), "recorder");
    ShadowMediaRecorder video = Shadow.extract(recorder);
    // The 1920x1080 map is recorded at 1280x720.
    assertEquals(1280, video.getVideoWidth());
    assertEquals(720, video.getVideoHeight());
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    // The clip is inserted into the media store with a timestamped name under Movies/SkyChart.
    String name = resolver.getInsertStatements().get(0).getContentValues().getAsString("_display_name");
    assertTrue(name.matches("SkyChart-\\d{8}-\\d{6}-\\d{3}\\.mp4"));
    assertEquals("Movies/SkyChart",
        resolver.getInsertStatements().get(0).getContentValues().getAsString("relative_path"));
    // A second SELECT stops recording: the toast names the saved file, is_pending is set to 0 so
    // the clip is published, and both the indicator and the clip are dropped.
    press(KeyEvent.KEYCODE_BUTTON_SELECT);
    assertTrue(Flight.await(() -> ("Saved " + name).equals(ShadowToast.getTextOfLatestToast())));
    assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));
    assertTrue(!indicator.isShowing() && ReflectionHelpers.getField(activity, "clip") == null);
  }
}
