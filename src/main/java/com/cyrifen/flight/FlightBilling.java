/*
 * Sells or restores the flight_pass subscription through Play Billing and answers with a
 * billing-result JSON string. request takes one call at a time, connects the client if needed and
 * queries owned subscriptions. An owned flight_pass is reported. Otherwise a restore answers none,
 * and a purchase fetches product details and launches the flow for the monthly base plan. Purchase
 * results come back through onPurchasesUpdated, and each path ends in finish, which runs the
 * stored callback on the UI thread.
 */
package com.cyrifen.flight;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

final class FlightBilling implements PurchasesUpdatedListener {
  private final Activity activity;
  private final BillingClient client;
  private String account;
  private Consumer<String> pending;

  FlightBilling(Activity activity) {
    this.activity = activity;
    client = BillingClient.newBuilder(activity)
      .setListener(this)
      .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
      .enableAutoServiceReconnection()
      .build();
  }

  void request(boolean restore, String journeyId, Consumer<String> response) {
    // Overlapping calls, and journey ids that are not 64 lowercase hex characters, get unavailable
    // without touching the pending request.
    if (pending != null || !journeyId.matches("[0-9a-f]{64}")) {
      response.accept(result("unavailable", ""));
      return;
    }
    account = journeyId;
    pending = response;
    Runnable action = () -> queryOwned(restore);
    if (client.isReady()) action.run();
    else client.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        if (ok(billingResult)) action.run();
        else finish("unavailable", "");
      }

      @Override
      public void onBillingServiceDisconnected() {
        // Losing the service during setup ends the request as unavailable.
        finish("unavailable", "");
      }
    });
  }

  private static boolean ok(BillingResult result) {
    return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
  }

  private void queryOwned(boolean restore) {
    client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
      .setProductType(BillingClient.ProductType.SUBS)
      .build(), (result, purchases) -> {
      if (!ok(result)) {
        finish("unavailable", "");
        return;
      }
      if (deliverPurchase(purchases)) return;
      if (restore) finish("none", "");
      else launch();
    });
  }

  private void launch() {
    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
      .setProductId("flight_pass")
      .setProductType(BillingClient.ProductType.SUBS)
      .build();
    client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
      .setProductList(Collections.singletonList(product))
      .build(), (result, details) -> {
      // Also fails if close cleared the request while the details were loading.
      if (!ok(result) || pending == null) {
        finish("unavailable", "");
        return;
      }
      List<ProductDetails> products = details.getProductDetailsList();
      for (ProductDetails candidate : products) {
        List<ProductDetails.SubscriptionOfferDetails> offers =
          candidate.getSubscriptionOfferDetails();
        if (offers == null) continue;
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
          // Picks the monthly base plan itself: base-plan offers have no offer id, so promotional
          // offers on that plan are skipped.
          if ("monthly".equals(offer.getBasePlanId()) && offer.getOfferId() == null) {
            BillingFlowParams.ProductDetailsParams params =
              BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(candidate)
                .setOfferToken(offer.getOfferToken())
                .build();
            // The launch runs on the UI thread and checks pending again, since close may have run
            // after the query; the outcome arrives in onPurchasesUpdated.
            activity.runOnUiThread(() -> {
              if (pending == null) return;
              BillingResult launchResult = client.launchBillingFlow(activity,
                BillingFlowParams.newBuilder()
                  .setObfuscatedAccountId(account)
                  .setProductDetailsParamsList(Collections.singletonList(params))
                  .build());
              if (!ok(launchResult)) finish("unavailable", "");
            });
            return;
          }
        }
      }
      // Reached when no product has an offer matching the monthly base plan.
      finish("unavailable", "");
    });
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    // A successful update is delivered only if it includes flight_pass. Otherwise the user-cancel
    // code maps to cancelled and any other case to unavailable; with no pending request, finish
    // does nothing.
    if (ok(result) && purchases != null && deliverPurchase(purchases)) return;
    finish(result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED
      ? "cancelled" : "unavailable", "");
  }

  /**
   * The first flight_pass purchase decides the result; an account mismatch takes precedence over
   * the purchase state, and only PURCHASED returns the token.
   */
  private boolean deliverPurchase(List<Purchase> purchases) {
    for (Purchase purchase : purchases) {
      if (!purchase.getProducts().contains("flight_pass")) continue;
      if (purchase.getAccountIdentifiers() == null
        || !account.equals(purchase.getAccountIdentifiers().getObfuscatedAccountId())) {
        finish("different_account", "");
      } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        finish("purchased", purchase.getPurchaseToken());
      } else finish("pending", "");
      return true;
    }
    return false;
  }

  private static String result(String state, String token) {
    // quote escapes both values, so the fixed-key JSON stays well formed whatever state or token
    // contains.
    return "{\"type\":\"billing-result\",\"state\":" + JSONObject.quote(state)
      + ",\"token\":" + JSONObject.quote(token) + "}";
  }

  private void finish(String state, String token) {
    activity.runOnUiThread(() -> {
      Consumer<String> callback = pending;
      pending = null;
      if (callback != null) callback.accept(result(state, token));
    });
  }

  /**
   * Pending is cleared first so results still posted afterwards are dropped, and then the billing
   * connection is released.
   */
  void close() {
    pending = null;
    client.endConnection();
  }
}
