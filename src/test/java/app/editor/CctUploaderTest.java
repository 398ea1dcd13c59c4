/*
 * Event upload through the bundled transport (job 76): the upload backend's endpoint is the
 * cgs.transport.endpoint setting, here a small HTTP receiver on this machine's loopback, and
 * CctUploader posts a gzip-compressed JSON batch to it and reads back the collector's answer.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import json.JsonEncoderConfig;
import payload.BatchRequest;
import transport.UploadBackend;

@RunWith(RobolectricTestRunner.class)
public class CctUploaderTest {

  /**
   * Written by the collector's handler thread and null until /log/batch is hit, which is how the
   * redirect test sees that no follow-up request was made.
   */
  private HttpServer collector;
  private String received;
  private String receivedKey;

  @Before
  public void startCollector() throws Exception {
    // Port 0 makes the system choose a free loopback port, and collectorUrl reads it back from
    // getAddress().
    collector = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    collector.createContext("/log/batch", exchange -> {
      try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
        received = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      receivedKey = exchange.getRequestHeaders().getFirst("X-Goog-Api-Key");
      // The wait is sent as the string "5000", and the first test expects it as nextRequestMillis
      // 5000L.
      byte[] body = "{\"nextRequestWaitMillis\":\"5000\"}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    collector.createContext("/moved", exchange -> {
      exchange.getRequestBody().readAllBytes();
      exchange.getResponseHeaders().add("Location", collectorUrl("/log/batch"));
      // A 302 with length -1 sends no body, and its Location points back at /log/batch.
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    collector.start();
  }

  @After
  public void stop() {
    collector.stop(0);
    // The endpoint is a JVM-wide system property, so clearing it keeps it from reaching later
    // tests.
    System.clearProperty(UploadBackend.ENDPOINT_SETTING);
  }

  private String collectorUrl(String path) {
    return "http://" + collector.getAddress().getHostString() + ":" + collector.getAddress().getPort() + path;
  }

  private UploadBackend.Response upload(String endpoint) throws Exception {
    // The property is set before the backend is built, and the request's endpoint is then taken
    // from backend.endpoint.
    System.setProperty(UploadBackend.ENDPOINT_SETTING, endpoint);
    UploadBackend backend = new UploadBackend(new DataEncoder(new JsonEncoderConfig()), 5000);
    // A LinkedHashMap keeps source before events, so the exact JSON string compared in the first
    // test is stable.
    Map<String, Object> request = new LinkedHashMap<>();
    request.put("source", "cgs");
    request.put("events", List.of("match_started", "match_saved"));
    return new CctUploader(0, backend).upload(
        new UploadBackend.Request(backend.endpoint, new BatchRequest(List.of(request)), "key-1"));
  }

  @Test
  public void aBatchIsPostedToTheEndpointTheSettingNames() throws Exception {
    UploadBackend.Response response = upload(collectorUrl("/log/batch"));
    assertEquals(200, response.code);
    assertEquals(5000L, response.nextRequestMillis);
    // The batch arrives as one object whose logRequests array holds the request map.
    assertEquals("{\"logRequests\":[{\"source\":\"cgs\",\"events\":[\"match_started\",\"match_saved\"]}]}", received);
    assertEquals("key-1", receivedKey);
  }

  @Test
  public void aRedirectIsHandedBackAndAnUnreachableCollectorIsA500() throws Exception {
    // The /moved answer is handed back to the caller as a 302, with its Location parsed into
    // redirect.
    UploadBackend.Response moved = upload(collectorUrl("/moved"));
    assertEquals(302, moved.code);
    assertEquals(new URL(collectorUrl("/log/batch")), moved.redirect);
    assertNull(received); // not followed

    int closedPort;
    // Binding a socket and closing it at once yields a loopback port nothing listens on, so the
    // connection is refused.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = s.getLocalPort();
    }
    UploadBackend.Response down = upload("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
        + closedPort + "/log/batch");
    // A collector that cannot be reached comes back as code 500 with no redirect and no wait.
    assertEquals(500, down.code);
    assertTrue(down.redirect == null && down.nextRequestMillis == 0L);
  }
}
