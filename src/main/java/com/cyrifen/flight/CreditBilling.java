/*
 * Handles one-time credit pack purchases through Play Billing and answers each request with a
 * credit-billing-result JSON string. request takes one request at a time and connects the client
 * if needed. Then credit-products lists the catalog, restore-credits checks owned purchases, and
 * any other type checks owned purchases and otherwise launches a purchase flow for the chosen
 * product. Purchases come back through onPurchasesUpdated, and each path ends in finish, which
 * runs the stored callback on the UI thread and clears it. requestId, account and productId
 * describe the pending request for the asynchronous callbacks.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CreditBilling implements PurchasesUpdatedListener {
  /**
   * The only product ids a purchase or restore may name; catalog queries all of them.
   */
  private static final List<String> PRODUCTS = Arrays.asList(
    "property_credits_40",
    "property_credits_100",
    "property_credits_240");

  private final Activity activity;
  private final BillingClient client;
  private String requestId;
  private String account;
  private String productId;
  /**
   * Non-null while a request is outstanding, which is how request refuses overlapping calls.
   */
  private Consumer<String> pending;

  CreditBilling(Activity activity) {
    this.activity = activity;
    client = BillingClient.newBuilder(activity)
      .setListener(this)
      .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
      .enableAutoServiceReconnection()
      .build();
  }

  void request(String type, String id, String journeyId, String product,
               Consumer<String> response) {
    // A second request while one is pending gets unavailable at once and leaves the first
    // untouched.
    if (pending != null) {
      response.accept(response(id, "unavailable", "", null));
      return;
    }
    // A catalog listing skips these checks; every other type needs a 64-character lowercase hex
    // journey id and a listed product.
    if (!"credit-products".equals(type)
      && (!journeyId.matches("[0-9a-f]{64}") || !PRODUCTS.contains(product))) {
      response.accept(response(id, "unavailable", "", null));
      return;
    }
    requestId = id;
    account = journeyId;
    productId = product;
    pending = response;
    // Runs only once the billing client is connected; a type other than the two named ones is
    // handled as a purchase.
    Runnable action = () -> {
      if ("credit-products".equals(type)) {
        catalog(false);
        return;
      }
      client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
          .setProductType(BillingClient.ProductType.INAPP)
          .build(), (result, purchases) -> {
        if (!ok(result)) {
          finish("unavailable", "", null);
          return;
        }
        // A purchase of the product that is already owned is reported instead of starting a new
        // one.
        if (deliver(purchases)) return;
        if ("restore-credits".equals(type)) finish("none", "", null);
        else catalog(true);
      });
    };
    if (client.isReady()) action.run();
    else client.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult result) {
        if (ok(result)) action.run();
        else finish("unavailable", "", null);
      }

      @Override
      public void onBillingServiceDisconnected() {
        // A disconnect during setup ends the request as unavailable.
        finish("unavailable", "", null);
      }
    });
  }

  private static boolean ok(BillingResult result) {
    return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
  }

  private void catalog(boolean launch) {
    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
    for (String product : PRODUCTS) {
      products.add(QueryProductDetailsParams.Product.newBuilder()
        .setProductId(product)
        .setProductType(BillingClient.ProductType.INAPP)
        .build());
    }
    client.queryProductDetailsAsync(
      QueryProductDetailsParams.newBuilder().setProductList(products).build(),
      (result, details) -> {
        // Also fails if the request was cleared, for example by close, while the query ran.
        if (!ok(result) || pending == null) {
          finish("unavailable", "", null);
          return;
        }
        JSONArray catalog = new JSONArray();
        for (ProductDetails product : details.getProductDetailsList()) {
          List<ProductDetails.OneTimePurchaseOfferDetails> offers =
            product.getOneTimePurchaseOfferDetailsList();
          // Products without a one-time offer are neither listed nor purchasable, and only the
          // first offer of each is used.
          if (offers == null || offers.isEmpty()) continue;
          ProductDetails.OneTimePurchaseOfferDetails offer = offers.get(0);
          if (launch && product.getProductId().equals(productId)) {
            BillingFlowParams.ProductDetailsParams params =
              BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product)
                .setOfferToken(offer.getOfferToken())
                .build();
            activity.runOnUiThread(() -> {
              if (pending != null && !ok(client.launchBillingFlow(activity,
                BillingFlowParams.newBuilder()
                  .setObfuscatedAccountId(account)
                  .setProductDetailsParamsList(Collections.singletonList(params))
                  .build()))) finish("unavailable", "", null);
            });
            return;
          }
          try {
            catalog.put(new JSONObject()
              .put("productId", product.getProductId())
              .put("displayPrice", offer.getFormattedPrice()));
          } catch (JSONException skipped) {
            // Skip this entry and keep listing the other products.
          }
        }
        // Reaching this point in purchase mode means the product came back without an offer, so
        // the result is unavailable rather than the catalog.
        finish(launch ? "unavailable" : "catalog", "", catalog);
      });
  }

  /**
   * Reports the first purchase that contains the requested product: a missing or different account
   * id gives different_account, a completed purchase gives purchased with its token, and any other
   * state gives pending. Returns true only when it sent a result.
   */
  private boolean deliver(List<Purchase> purchases) {
    if (pending == null) {
      return false;
    }
    for (Purchase purchase : purchases) {
      if (!purchase.getProducts().contains(productId)) continue;
      if (purchase.getAccountIdentifiers() == null
        || !account.equals(purchase.getAccountIdentifiers().getObfuscatedAccountId())) {
        finish("different_account", "", null);
      } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        finish("purchased", purchase.getPurchaseToken(), null);
      } else {
        finish("pending", "", null);
      }
      return true;
    }
    return false;
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    // Updates with no pending request are dropped; otherwise a matching purchase is delivered, and
    // anything else ends as cancelled when the user backed out, or as unavailable.
    if (pending == null || (ok(result) && purchases != null && deliver(purchases))) return;
    finish(result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED
      ? "cancelled" : "unavailable", "", null);
  }

  private static String response(
    String id, String state, String token, JSONArray products) {
    try {
      // org.json removes the key when a value is null, so only catalog results carry products.
      return new JSONObject()
        .put("type", "credit-billing-result")
        .put("requestId", id)
        .put("state", state)
        .put("token", token)
        .put("products", products)
        .toString();
    } catch (JSONException ignored) {
      return "{}";
    }
  }

  private void finish(String state, String token, JSONArray products) {
    // The callback is taken and cleared on the UI thread, so when several paths call finish only
    // the first one reaches it.
    activity.runOnUiThread(() -> {
      Consumer<String> callback = pending;
      String id = requestId;
      pending = null;
      if (callback != null) callback.accept(response(id, state, token, products));
    });
  }

  void close() {
    // Clearing pending first makes any finish already posted do nothing.
    pending = null;
    client.endConnection();
  }
}
