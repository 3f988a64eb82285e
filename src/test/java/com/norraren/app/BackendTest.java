/*
 * Checks the launched app's traffic with a local DispatchServer. Launch alone starts an in-app
 * poller, which seeds a baseline from what the server already holds and then notifies only for
 * items added later. The page bridge's nativeApiRequest relays requests to the backend. It answers
 * failures of the server, the URL or the connection with a JSON body that carries an error field,
 * instead of throwing.
 */
package com.norraren.app;

import static com.norraren.app.AppTestSupport.notificationTitles;
import static com.norraren.app.AppTestSupport.waitFor;
import static org.junit.Assert.*;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launched app's own calls to the dispatch backend, answered by the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest extends DispatchServerFixture {

    @Test
    public void inAppPollerStartedByLaunchNotifiesForANewId() throws Exception {
        // Added before launch, so it becomes part of the baseline; the empty title list at the
        // next check shows the seed posted nothing.
        server.add("Earlier booking", "Already on the list");
        AppTestSupport.launch();
        waitFor("the baseline", () -> pushPrefs.getBoolean("baseline_seeded", false));
        assertEquals(Collections.emptyList(), notificationTitles());

        // Added after the baseline, so the poller must treat its id as new and post it; waitFor
        // keeps idling the main looper until it shows.
        server.add("Carpenter", "Booked for 5 pm");
        waitFor("the notification", () -> notificationTitles().contains("Carpenter"));
    }

    @Test
    public void nativeApiRequestSendsToTheBackendAndAnswersErrors() throws Exception {
        MainActivity.RabtaNativeBridge bridge = AppTestSupport.bridge(AppTestSupport.launch());

        // The response echoes the created item under a notification key, and the live list read
        // next returns it first.
        JSONObject created = new JSONObject(bridge.nativeApiRequest("POST", "/api/notifications",
                "{\"title\":\"Painter\",\"body\":\"Quote ready\"}", "Bearer token-1"));
        assertEquals("Painter", created.getJSONObject("notification").getString("title"));
        // This path has no leading slash, yet it reaches the same endpoint as the slashed path
        // above.
        JSONObject live = new JSONObject(bridge.nativeApiRequest("GET", "api/notifications/live", null, null));
        assertEquals("Painter", live.getJSONArray("notifications").getJSONObject(0).getString("title"));
        // error bodies are handed back as they are
        assertEquals("Not found", new JSONObject(bridge.nativeApiRequest("GET", "/api/nothing", null, null)).getString("error"));

        // a mistyped port: the exception's message, quotes and all, stays inside valid JSON
        assertTrue(new JSONObject(bridge.nativeApiRequest("GET", "https://service-host.example:8o8/", null, null)).has("error"));
        // Once the server is down the connection fails, and the bridge still answers with
        // parseable JSON holding an error.
        server.stop();
        assertTrue(new JSONObject(bridge.nativeApiRequest("GET", "/api/notifications/live", null, null)).has("error"));
    }
}
