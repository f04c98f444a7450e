/*
 * Drives OkAsyncQuery subclasses against a local MockWebServer and records each callback with the
 * thread it ran on. A Probe starts its request from its constructor, so each test enqueues the
 * reply first, then builds the probe and hands it to await, which sleeps and drains the
 * Robolectric main looper until the expected number of callbacks has arrived. Assertions then
 * compare the callback log and the method the server recorded.
 */
package org.ta.easy.utils.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dispatch.DispatchServer;

/**
 * How every request hears its reply: onParse and onError on the main looper, in the order the
 * requests' timeout flags rest on, and GET or POST as the body says.
 */
@RunWith(RobolectricTestRunner.class)
public class OkAsyncQueryTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own server, port and reply
     * queue between setUp and tearDown.
     */
    private final MockWebServer server = new MockWebServer();

    /** Records what the query layer hands a request, and on which thread. */
    static class Probe extends OkAsyncQuery {
        final List<String> calls = new ArrayList<>();

        /**
         * addJSON has to come before getQuery: the tests expect a body added first to make the
         * request a POST, and no body to leave it a GET.
         */
        Probe(String url, JSONObject post) {
            if (post != null)
                addJSON(post);
            getQuery(url);
        }

        @Override
        protected void onParse(ResponseBody body, String str, String ext, int responseCode) {
            // The entry holds the code, the body text and whether the callback ran on the main
            // looper; the tests compare these strings exactly.
            calls.add("parse " + responseCode + " " + str + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        protected void onError(IOException e, int responseCode) {
            calls.add("error " + responseCode + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
        }
    }

    @BeforeClass
    public static void serve() {
        // Makes the stand-in's certificate, which the JVM's trust store names, before the first client.
        DispatchServer.start();
    }

    @Before
    public void setUp() throws IOException {
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * Polls at most 500 times, 10 ms apart (about 5 seconds), until the probe has at least calls
     * entries; each pass idles the main looper so callbacks posted to it can run. It returns even
     * if the count is not reached, leaving the failure to the assertions.
     */
    private static Probe await(Probe probe, int calls) throws InterruptedException {
        for (int i = 0; i < 500 && probe.calls.size() < calls; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return probe;
    }

    @Test
    public void replyReachesOnParseOnTheMainLooperAsGet() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":1}"));

        Probe probe = await(new Probe(server.url("/q").toString(), null), 1);

        assertEquals("[parse 200 {\"ok\":1} main=true]", probe.calls.toString());
        assertEquals("GET", server.takeRequest().getMethod());
    }

    @Test
    public void addedJsonIsPosted() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));

        await(new Probe(server.url("/q").toString(), new JSONObject().put("command", "get_cards")), 1);

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertTrue(request.getBody().readUtf8().contains("\"command\":\"get_cards\""));
    }

    @Test
    public void failedStatusGivesOnErrorThenOnParse() throws Exception {
        // A 500 reply is expected to give onError first and then onParse with the same code and
        // body, both on the main looper, hence await waits for 2 calls.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));

        Probe probe = await(new Probe(server.url("/q").toString(), null), 2);

        assertEquals("[error 500 main=true, parse 500 down main=true]", probe.calls.toString());
    }

    @Test
    public void transportFailureIsReportedAs303() throws Exception {
        String url = server.url("/q").toString();
        // Shutting the server down before the request makes the connection fail; per the assertion
        // below, the query reports that only through onError with code 303.
        server.shutdown();

        Probe probe = await(new Probe(url, null), 1);

        assertEquals("[error 303 main=true]", probe.calls.toString());
    }
}
