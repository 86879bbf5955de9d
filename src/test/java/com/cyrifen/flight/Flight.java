package com.cyrifen.flight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowLooper;

/** Starts FlightActivity as the launcher would and plays the page's part of the bridge. */
final class Flight {
  private Flight() {
  }

  static ActivityController<FlightActivity> start(String link) {
    Intent intent = link == null
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    ActivityController<FlightActivity> flight =
        Robolectric.buildActivity(FlightActivity.class, intent).setup();
    flight.windowFocusChanged(true);
    return flight;
  }

  static WebView map(Activity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  /** Finishes the current page's load and returns the page's end of the port the app offers. */
  static RoboWebMessagePort bridge(WebView map) {
    shadowOf(map).getWebViewClient().onPageFinished(map, map.getUrl());
    shadowOf(map).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    List<RoboWebMessagePort[]> ports = shadowOf(map).getCreatedPorts();
    return ports.get(ports.size() - 1)[1];
  }

  /** Posts a message from the page; returns the app's new reply, or null when none came. */
  static String send(RoboWebMessagePort page, String message) {
    int before = page.getReceivedMessages().size();
    page.postMessage(new WebMessage(message));
    ShadowLooper.idleMainLooper();
    List<String> replies = page.getReceivedMessages();
    return replies.size() == before ? null : replies.get(replies.size() - 1);
  }
}
