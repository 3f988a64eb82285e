package com.norraren.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {

    private static final String ORIGIN = "https://appassets.service-host.example";

    private MainActivity activity;
    private WebViewClient client;

    @Before
    public void launch() {
        activity = AppTestSupport.launch();
        client = shadowOf(AppTestSupport.webView(activity)).getWebViewClient();
        AppTestSupport.startedActivities(activity); // the launch's own: permissions, battery prompt
    }

    private WebResourceResponse get(String path) {
        return client.shouldInterceptRequest(AppTestSupport.webView(activity), AppTestSupport.request("GET", ORIGIN + path));
    }

    private static String text(WebResourceResponse response) throws Exception {
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void rootServesBundledIndexHtml() throws Exception {
        WebResourceResponse response = get("/");
        assertEquals("text/html", response.getMimeType());
        String index;
        try (InputStream in = activity.getAssets().open("index.html")) {
            index = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(index, text(response));
        assertEquals(index, text(get("/index.html")));
    }
}
