/*
 * Base for tests that need a running DispatchServer: each test gets a fresh server, started before
 * it and stopped after, plus the application and its RabtaPushPrefs preferences, where the pollers
 * keep their baseline.
 */
package com.norraren.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.norraren.app.stubs.DispatchServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Runs the stand-in dispatch server in stubs/ around each test, beside the pollers' preferences. */
abstract class DispatchServerFixture {

    DispatchServer server;
    Application app;
    SharedPreferences pushPrefs;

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
}
