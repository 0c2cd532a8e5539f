/*
 * Drives DorvovanCloudAPI end to end against a MockWebServer rule that answers with the queued
 * responses in order. The tests check signed and unsigned request bodies, the shape of failure
 * replies, the retry after a late reply and the lines handed to the logger.
 */
package com.dorvovan.cloud_api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DorvovanCloudAPITest {

    /**
     * As a rule the server is started before each test and shut down after it, so its queue starts
     * empty every time and base() is read only while it runs.
     */
    @Rule
    public final MockWebServer      server = new MockWebServer();

    private final DorvovanCloudUser mUser  = new DorvovanCloudUser("tester", "app-1", "secret-key");
    /**
     * The nested array lets the body check compare more than flat values.
     */
    private final JSONObject        mData  = JSON.parseObject("{\"sn\":\"A1\",\"tids\":[1,2]}");

    private String base() {

        return "http://" + server.getHostName() + ":" + server.getPort();
    }

    private static MockResponse json(String body) {

        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    private static JSONObject failed(JSONObject reply) {

        return reply.getJSONObject("failed");
    }

    @Test
    public void signedPostCarriesCommonParamsAndSignature() throws Exception {

        server.enqueue(json("{\"code\":200,\"msg\":\"Success\"}"));

        JSONObject      reply   = DorvovanCloudAPI.Builder(mUser, base(), "api/echo").addData(mData).execute();
        RecordedRequest request = server.takeRequest();
        String          text    = request.getBody().readUtf8();
        JSONObject      body    = JSON.parseObject(text);

        assertEquals(JSON.parseObject("{\"code\":200,\"msg\":\"Success\"}"), reply);
        assertEquals("/api/echo", request.getPath());
        // Only the signature made with the secret key may travel, never the key itself.
        assertFalse(text.contains("secret-key"));
        // Exactly the signed parameters plus the signature, nothing more.
        assertEquals(new HashSet<>(Arrays.asList("appId", "signatureMethod", "version", "signatureNonce",
                                                 "timestamp", "data", "signature")), body.keySet());
        assertEquals("app-1", body.getString("appId"));
        assertEquals("SHA-256", body.getString("signatureMethod"));
        assertEquals("v1", body.getString("version"));
        assertEquals(mData, body.getJSONObject("data"));

        // Removing the signature leaves the map the client signed. Recomputing over it must give
        // the sent value, which holds even though parsing loses the sent key order, because
        // SignUtils sorts the keys.
        String          signature = (String) body.remove("signature");

        assertEquals(SignUtils.generateSignature(body, "secret-key", "SHA-256"), signature);
    }

    @Test
    public void unsignedPostSendsDataAsGiven() throws Exception {

        server.enqueue(json("{\"ok\":true}"));

        JSONObject      reply = DorvovanCloudAPI.Builder("tester", base(), "api/echo").addData(mData).execute();

        assertEquals(mData, JSON.parseObject(server.takeRequest().getBody().readUtf8()));
        assertTrue(reply.getBooleanValue("ok"));
    }

    @Test
    public void failuresComeBackAsFailedJson() throws Exception {

        // A plain-text reply comes back under raw_body, while a reply declared as JSON that fails
        // to parse comes back with an exception text.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain").setBody("Bad Gateway"));
        server.enqueue(json("not json"));

        assertEquals("Bad Gateway",
                     failed(DorvovanCloudAPI.Builder("tester", base(), "x").addData(mData).execute()).getString("raw_body"));
        assertTrue(failed(DorvovanCloudAPI.Builder("tester", base(), "x").addData(mData).execute()).containsKey("exception"));

        // Hosts under .invalid never resolve, so the failure text starts with UnknownHost.
        assertTrue(failed(DorvovanCloudAPI.Builder(mUser, "http://no-such-host.invalid", "x").execute())
                          .getString("exception").startsWith("UnknownHost: "));

        // Binding to port 0 and closing the socket leaves a port that is very likely free, so the
        // connection is refused.
        ServerSocket    socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int             port   = socket.getLocalPort();

        socket.close();
        assertTrue(failed(DorvovanCloudAPI.Builder(mUser, "http://127.0.0.1:" + port, "x").execute())
                          .getString("exception").startsWith("ConnectException: "));
    }

    @Test
    public void lateReplyIsRetried() {

        // Headers held back for two seconds are late enough that the client gives up and posts
        // again. The second reply is returned, and two requests reach the server.
        server.enqueue(json("{\"late\":true}").setHeadersDelay(2, TimeUnit.SECONDS));
        server.enqueue(json("{\"late\":false}"));

        JSONObject      reply = DorvovanCloudAPI.Builder(mUser, base(), "x").addData(mData).execute();

        assertEquals(Boolean.FALSE, reply.get("late"));
        assertEquals(2, server.getRequestCount());

        server.enqueue(json("{\"late\":true}").setHeadersDelay(2, TimeUnit.SECONDS));
        server.enqueue(json("{\"late\":false}"));

        // The logger interrupts the calling thread when the timeout line arrives. The wait before
        // the retry then fails with InterruptedException, which the reply reports, so only one
        // more request reaches the server.
        reply = DorvovanCloudAPI.Builder(mUser, base(), "x").addData(mData).setLogger(line -> {

            if (line.startsWith("@Connect Timeout"))
                Thread.currentThread().interrupt();
        }).execute();

        // Thread.interrupted also clears the flag, so the interrupt does not leak into later
        // tests.
        assertTrue(Thread.interrupted());
        assertTrue(failed(reply).getString("exception").startsWith("InterruptedException: "));
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void loggerGetsRequestLinesAndEventsOnlyStepByStep() {

        server.enqueue(json("{}"));
        server.enqueue(json("{}"));

        List<String>        lines = new ArrayList<>();
        DorvovanCloudAPI    api   = DorvovanCloudAPI.Builder(mUser, base(), "x").addData(mData).setLogger(lines::add);

        api.execute();
        // Without step-by-step mode the logger gets exactly four lines: the user, the URL, the
        // posted body and the response.
        assertEquals(4, lines.size());
        assertEquals("\"User\": \"tester\",", lines.get(0));
        assertEquals("\"URL\": \"" + base() + "/x\",", lines.get(1));
        assertTrue(lines.get(2).startsWith("\"POST\":"));
        assertTrue(lines.get(3).contains("\"RESPONSE\":"));

        lines.clear();
        // Step-by-step mode adds named event lines; only their presence is checked, not their
        // count or order.
        api.setDebugStepByStep(true);
        api.execute();
        assertTrue(lines.contains("== event  0.1.callStart =="));
        assertTrue(lines.contains("== event 20.9.connectEnd =="));
        assertTrue(lines.contains("== event  0.9.callEnd =="));
    }
}
