/*
 * Checks a signed activation header and returns its expiry in epoch seconds, or 0 when the header
 * is malformed, the Ed25519 signature does not match the bundled public key, or the claims are not
 * a current version 1 flight_interaction grant with a subject.
 */
package com.cyrifen.flight;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.json.JSONObject;

final class Activation {
  private Activation() {
  }

  static long expiry(Context context, String header) {
    try {
      String[] parts = header.split("\\.", -1);
      if (parts.length != 2) return 0;
      byte[] key = Base64.decode(context.getString(R.string.activation_key), Base64.DEFAULT);
      // The signature covers the ASCII text of the base64url payload as sent, not the decoded
      // JSON.
      byte[] payload = parts[0].getBytes(StandardCharsets.US_ASCII);
      byte[] signature = Base64.decode(parts[1], Base64.URL_SAFE);
      if (signature.length != Ed25519.SIGNATURE_SIZE || key.length != Ed25519.PUBLIC_KEY_SIZE
        || !Ed25519.verify(signature, 0, key, 0, payload, 0, payload.length)) {
        return 0;
      }
      JSONObject claims = new JSONObject(new String(
        Base64.decode(parts[0], Base64.URL_SAFE),
        StandardCharsets.UTF_8));
      long now = System.currentTimeMillis() / 1000;
      long issuedAt = claims.getLong("issuedAt");
      long expiresAt = claims.getLong("expiresAt");
      // issuedAt may run up to 30 seconds ahead of the device clock: with now = 1000, an issuedAt
      // of 1030 passes and 1031 fails.
      if (claims.getInt("version") != 1
        || !"flight_interaction".equals(claims.getString("entitlement"))
        || claims.getString("subject").isEmpty()
        || issuedAt > now + 30 || expiresAt <= now) {
        return 0;
      }
      return expiresAt;
    } catch (Exception ignored) {
      return 0;
    }
  }
}
