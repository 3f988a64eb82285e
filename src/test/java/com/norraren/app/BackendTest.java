package com.norraren.app;

import static com.norraren.app.AppTestSupport.notificationTitles;
import static com.norraren.app.AppTestSupport.waitFor;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.norraren.app.stubs.DispatchServer;


import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launched app's own calls to the dispatch backend, answered by the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    private DispatchServer server;
    private Application app;
    private SharedPreferences pushPrefs;

    @Before
    public void startServer() throws Exception {
        server = DispatchServer.start();
        app = RuntimeEnvironment.getApplication();
        pushPrefs = app.getSharedPreferences("RabtaPushPrefs", Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void inAppPollerStartedByLaunchNotifiesForANewId() throws Exception {
        server.add("Earlier booking", "Already on the list");
        AppTestSupport.launch();
        waitFor("the baseline", () -> pushPrefs.getBoolean("baseline_seeded", false));
        assertEquals(Collections.emptyList(), notificationTitles());

        server.add("Carpenter", "Booked for 5 pm");
        waitFor("the notification", () -> notificationTitles().contains("Carpenter"));
    }

    @Test
    public void nativeApiRequestSendsToTheBackendAndAnswersErrors() throws Exception {
        MainActivity.RabtaNativeBridge bridge = AppTestSupport.bridge(AppTestSupport.launch());

        JSONObject created = new JSONObject(bridge.nativeApiRequest("POST", "/api/notifications",
                "{\"title\":\"Painter\",\"body\":\"Quote ready\"}", "Bearer token-1"));
        assertEquals("Painter", created.getJSONObject("notification").getString("title"));
        JSONObject live = new JSONObject(bridge.nativeApiRequest("GET", "api/notifications/live", null, null));
        assertEquals("Painter", live.getJSONArray("notifications").getJSONObject(0).getString("title"));
        // error bodies are handed back as they are
        assertEquals("Not found", new JSONObject(bridge.nativeApiRequest("GET", "/api/nothing", null, null)).getString("error"));

        server.stop();
        assertTrue(new JSONObject(bridge.nativeApiRequest("GET", "/api/notifications/live", null, null)).has("error"));
    }
}
