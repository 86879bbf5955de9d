/*
 * Exercises the page's account-export request end to end under Robolectric. The page posts a
 * message over the bridge port, and the activity opens a create-document picker. Once a document
 * is picked, the app posts to a local HTTPS server that answers on the export path, and writes the
 * reply into that document. serve builds the server with a certificate generated for the run, and
 * the test thread passes the reply to it through two volatile fields. The tests check the saved
 * bytes, the status sent back to the page, and that a rejected download leaves no document behind.
 */
package com.cyrifen.flight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountExportTest {
  /**
   * The id the server requires in the request body; the refusal test sends the same text with its
   * last character dropped.
   */
  private static final String USER = "0123abcd-89ab-cdef-0123-456789abcdef";
  private final FlightActivity activity = Flight.start(null).get();
  private final ShadowActivity shadow = shadowOf(activity);
  /**
   * The page's end of the bridge, made once the activity is set up, so each test starts with a
   * connected port.
   */
  private final RoboWebMessagePort page = Flight.bridge(Flight.map(activity));
  private HttpsServer server;
  /**
   * Written by the test thread and read on the server's handler thread, so they are volatile; each
   * export gets whatever they hold when its request arrives.
   */
  private volatile String type;
  private volatile byte[] answer;

  /** The web app's export endpoint on 443, with a throwaway certificate for webapp.example. */
  private void serve() throws Exception {
    File store = Files.createTempDirectory("export").resolve("web.p12").toFile();
    // keytool writes a one-day RSA key pair whose subject and subject alternative name are
    // webapp.example; inheritIO shows its output in the test log.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-alias", "web", "-keyalg", "RSA", "-dname", "CN=webapp.example",
        "-ext", "san=dns:webapp.example", "-validity", "1", "-storetype", "PKCS12",
        "-keystore", store.getPath(), "-storepass", "throwaway").inheritIO().start();
    // A nonzero exit means there is no keystore, so the test stops here rather than failing later
    // inside load.
    assertEquals(0, keytool.waitFor());
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(store)) {
      keys.load(in, "throwaway".toCharArray());
    }
    KeyManagerFactory mine = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    mine.init(keys, "throwaway".toCharArray());
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The trust store is the same keystore, so this context accepts the generated self-signed
    // certificate.
    trust.init(keys);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(mine.getKeyManagers(), trust.getTrustManagers(), null);
    // Every HttpsURLConnection opened later in this JVM uses this factory, so an app request made
    // that way can complete the TLS handshake with this server.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    server = HttpsServer.create(new InetSocketAddress(443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/account/export", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // All four checks must pass: the cookie must be exactly the one put into CookieManager, the
      // Origin must be the web app's, and the body must carry exactly USER.
      boolean expected = "POST".equals(exchange.getRequestMethod())
          && "session=pilot42".equals(exchange.getRequestHeaders().getFirst("Cookie"))
          && "https://webapp.example".equals(exchange.getRequestHeaders().getFirst("Origin"))
          && ("{\"expectedUserId\":\"" + USER + "\"}").equals(body);
      exchange.getResponseHeaders().set("Content-Type", type);
      // A failed check gets 403 with length -1, meaning no body, so answer is not read in that
      // case.
      exchange.sendResponseHeaders(expected ? 200 : 403, expected ? answer.length : -1);
      if (expected) exchange.getResponseBody().write(answer);
      exchange.close();
    });
    server.start();
  }

  @After
  public void stop() {
    // Stopping with no delay frees port 443 for the next test's server.
    if (server != null) server.stop(0);
  }

  private String export(String user) {
    // Every export uses requestId e1, which result mirrors; the return value is the reply that
    // came while the looper idled, or null.
    return Flight.send(page, "{\"type\":\"account-export\",\"requestId\":\"e1\",\"expectedUserId\":\"" + user + "\"}");
  }

  private String result(String status) {
    return "{\"type\":\"account-export-result\",\"requestId\":\"e1\",\"status\":\"" + status + "\"}";
  }

  /** Starts an export and answers the document picker with a new document, or cancels it. */
  private File pick(boolean picked) throws Exception {
    // A valid export gets no reply at once; it opens the picker instead.
    assertNull(export(USER));
    Intent create = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    assertEquals("application/zip", create.getType());
    // nanoTime keeps each name new, because the documents folder outlives a single test and
    // createNewFile must succeed.
    Uri document = Flight.Documents.uri("export-" + System.nanoTime() + ".zip");
    File file = Flight.Documents.file(document);
    assertTrue(file.createNewFile());
    // The document is returned whether it was picked or cancelled, so callers can check whether
    // the file still exists.
    shadow.receiveResult(create, picked ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
        new Intent().setData(document));
    return file;
  }

  @Test
  public void exportSavesTheWebAppsZipWithTheUsersSession() throws Exception {
    // Registers the test provider under documents.test, so the document URIs from pick resolve to
    // files in its folder.
    Robolectric.setupContentProvider(Flight.Documents.class, "documents.test");
    CookieManager.getInstance().setCookie("https://webapp.example", "session=pilot42");
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("account.json"));
      out.write("{\"flights\":[]}".getBytes(StandardCharsets.UTF_8));
    }
    serve();
    type = "application/zip";
    answer = zip.toByteArray();
    File saved = pick(true);
    // The download finishes off the main thread, so await keeps running the looper until the
    // single reply lands.
    assertTrue(Flight.await(() -> page.getReceivedMessages().size() == 1));
    assertEquals(result("saved"), page.getReceivedMessages().get(0));
    assertArrayEquals(answer, Files.readAllBytes(saved.toPath()));

    // Dropping the last 22 bytes removes the zip's end-of-central-directory record, which is 22
    // bytes long when the archive has no comment, so the body is no longer a complete zip.
    answer = Arrays.copyOf(answer, answer.length - 22);
    // Each pass must end with an error reply and the picked document deleted: first a broken zip
    // under the right type, then the same bytes under text/plain.
    for (String wrong : new String[]{"application/zip", "text/plain"}) {
      type = wrong;
      int replies = page.getReceivedMessages().size();
      File rejected = pick(true);
      assertTrue(Flight.await(() -> page.getReceivedMessages().size() == replies + 1));
      assertEquals(result("error"), page.getReceivedMessages().get(replies));
      assertFalse(rejected.exists());
    }
  }

  @Test
  public void exportRefusesBadIdsConcurrentRunsAndReportsCancel() throws Exception {
    Robolectric.setupContentProvider(Flight.Documents.class, "documents.test");
    // An id one character short is refused at once, and no picker is opened.
    assertEquals(result("error"), export("0123abcd-89ab-cdef-0123-456789abcde"));
    assertNull(export(USER));
    // A second export while the first picker is still open is refused.
    assertEquals(result("error"), export(USER));
    // Cancelling with no data intent makes the third reply cancelled.
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals(result("cancelled"), page.getReceivedMessages().get(2));
    // A cancelled pick that carries a data intent is reported the same way, as the fourth reply.
    pick(false);
    assertEquals(result("cancelled"), page.getReceivedMessages().get(3));
  }
}
