/*
 * Drives the WebViewClient and WebChromeClient that MainActivity installs on its WebView by
 * calling their callbacks directly under Robolectric and checking what comes back or what gets
 * started. Each test begins from a freshly launched activity, so clients and shadows carry no
 * state between tests. Intercepted responses are compared with the bundled assets, read back
 * through the same activity. Link handling, permissions and the file chooser are checked through
 * the activity shadow's record of started intents and permission requests. Page logging is checked
 * through ShadowLog.
 */
package com.norraren.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** What the WebView hands to the clients that MainActivity set on it. */
@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {

    /**
     * Origin the pages are served from; requests to any other host, even the bare service host,
     * are not intercepted.
     */
    private static final String ORIGIN = "https://appassets.service-host.example";

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void launch() {
        // Runs before every test, so each test sees a new activity; the clients are read from the
        // WebView's shadow, which records whatever the activity set.
        activity = AppTestSupport.launch();
        webView = AppTestSupport.webView(activity);
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    private WebResourceResponse fetch(String method, String url) {
        // A null result means the client declined, so the WebView would fetch the request from the
        // network itself.
        return client.shouldInterceptRequest(webView, AppTestSupport.request(method, url));
    }

    private static String text(WebResourceResponse response) throws Exception {
        // Reads a response body fully as UTF-8 and closes its stream, so each response here is
        // read only once.
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String asset(String name) throws Exception {
        // Expected text comes from the packaged asset itself, so these assertions follow whatever
        // is bundled.
        try (InputStream in = activity.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void rootServesBundledIndexHtml() throws Exception {
        // The root path maps to index.html, and HEAD on the explicit file name gets the same body,
        // so HEAD is served like GET.
        WebResourceResponse response = fetch("GET", ORIGIN + "/");
        assertEquals("text/html", response.getMimeType());
        assertEquals(asset("index.html"), text(response));
        assertEquals(asset("index.html"), text(fetch("HEAD", ORIGIN + "/index.html")));
    }

    @Test
    public void servingFallsBackToPublicExpoBundleAndIndexElseToTheNetwork() throws Exception {
        // A file that exists as an asset is served with a type taken from its extension, and text
        // types carry UTF-8.
        WebResourceResponse css = fetch("GET", ORIGIN + "/app.css");
        assertEquals("text/css", css.getMimeType());
        assertEquals("UTF-8", css.getEncoding());
        assertEquals(asset("app.css"), text(css));

        WebResourceResponse png = fetch("GET", ORIGIN + "/logo.png");
        assertEquals("image/png", png.getMimeType());
        // Binary types get no charset, so the PNG response has a null encoding.
        assertNull(png.getEncoding());

        // Any hashed bundle name under the _expo static js path is answered with the single
        // packaged index.bundle.js.
        WebResourceResponse bundle = fetch("GET", ORIGIN + "/_expo/static/js/web/entry-4f2a.js");
        assertEquals("application/javascript", bundle.getMimeType());
        assertEquals(asset("index.bundle.js"), text(bundle));

        // A path with no extension is treated as an in-app route and gets index.html, so a deep
        // link still boots the page.
        WebResourceResponse route = fetch("GET", ORIGIN + "/bookings/42");
        assertEquals("text/html", route.getMimeType());
        assertEquals(asset("index.html"), text(route));

        // Not intercepted: a missing file with an extension, the notifications api path, a POST,
        // and another host.
        assertNull(fetch("GET", ORIGIN + "/missing.js"));
        assertNull(fetch("GET", ORIGIN + "/api/notifications/live"));
        assertNull(fetch("POST", ORIGIN + "/"));
        assertNull(fetch("GET", "https://service-host.example/"));
    }

    private boolean open(String url) {
        // True means the client handled the link itself and the WebView must not load it.
        return client.shouldOverrideUrlLoading(webView, AppTestSupport.request("GET", url));
    }

    private Intent started() {
        // Pops the next started intent; each call consumes one, and null means nothing was
        // started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksStayInTheAppOrGoToTheirApps() {
        // Links to the app origin, to a local dev server, and a null URL string all stay in the
        // WebView and start nothing.
        assertFalse(open(ORIGIN + "/bookings"));
        assertFalse(open("http://localhost:8081/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, (String) null));
        assertNull(started());

        // A tel: link is handed off with its URI unchanged as the intent data.
        assertTrue(open("tel:+923001234567"));
        assertEquals(Uri.parse("tel:+923001234567"), started().getData());

        // A geo: link is pinned to one named maps package while nothing checks that it resolves.
        assertTrue(open("geo:31.52,74.35"));
        assertEquals("com.google.android.apps.maps", started().getPackage());

        // an intent: link names no component or selector, and opens only browsable activities
        assertTrue(open("intent:#Intent;component=com.norraren.app/.MainActivity;SEL;action=android.intent.action.MAIN;end"));
        Intent linked = started();
        // Component and selector are cleared and only browsable activities may answer, so a page
        // cannot reach the app's own activities through such a link.
        assertNull(linked.getComponent());
        assertNull(linked.getSelector());
        assertTrue(linked.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Any other web link opens in an external viewer with no package pinned, letting the
        // default handler take it.
        assertTrue(open("https://example.org/terms"));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/terms", browser.getDataString());
        assertNull(browser.getPackage());
    }

    @Test
    public void linksFallBackWhenTheirAppIsMissing() {
        // With checkActivities on, starting an intent that no installed activity resolves fails,
        // so only the https and geo viewers installed next can receive anything.
        shadowOf(activity.getApplication()).checkActivities(true);
        AppTestSupport.installViewer(activity, "https");
        AppTestSupport.installViewer(activity, "geo");

        // With the scanner package absent, the URL-decoded S.browser_fallback_url extra is opened
        // instead.
        assertTrue(open("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscanner;end"));
        assertEquals("https://example.org/scanner", started().getDataString());

        // With no fallback extra and the nav package absent, the destination query is rebuilt into
        // a directions web link; mode is dropped.
        assertTrue(open("intent://maps?destination=31.52,74.35&mode=d#Intent;scheme=nav;package=com.example.nav;end"));
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=31.52,74.35", started().getDataString());

        // When the pinned maps package is missing, geo: is retried with no package so any
        // installed geo viewer can take it.
        assertTrue(open("geo:31.52,74.35"));
        Intent geo = started();
        assertEquals("geo:31.52,74.35", geo.getDataString());
        assertNull(geo.getPackage());
    }

    /** A page's request for the microphone, remembering its answer. */
    private static class MicRequest extends PermissionRequest {
        /**
         * Set by the last grant or deny call; stays null while the request is still pending.
         */
        String answer;
        @Override public Uri getOrigin() { return Uri.parse(ORIGIN); }
        @Override public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { answer = "granted " + Arrays.toString(resources); }
        @Override public void deny() { answer = "denied"; }
    }

    @Test
    public void pagePermissionRequestsFollowTheMicrophoneAnswer() {
        ShadowActivity shadow = shadowOf(activity);
        MicRequest asked = new MicRequest();
        // Without RECORD_AUDIO held, the page request is parked and the activity asks the system,
        // so nothing is answered yet.
        chrome.onPermissionRequest(asked);
        assertNull(asked.answer);
        assertEquals(MainActivity.RECORD_AUDIO_REQUEST_CODE, shadow.getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // A grant under the same request code completes the parked request with exactly the
        // resources the page asked for.
        activity.onRequestPermissionsResult(MainActivity.RECORD_AUDIO_REQUEST_CODE,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("granted [" + PermissionRequest.RESOURCE_AUDIO_CAPTURE + "]", asked.answer);

        MicRequest refused = new MicRequest();
        chrome.onPermissionRequest(refused);
        // A denied result makes the activity call deny on the parked request.
        activity.onRequestPermissionsResult(MainActivity.RECORD_AUDIO_REQUEST_CODE,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("denied", refused.answer);

        // Once the permission is already held, the request is granted at once without asking the
        // system.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MicRequest held = new MicRequest();
        chrome.onPermissionRequest(held);
        assertEquals("granted [" + PermissionRequest.RESOURCE_AUDIO_CAPTURE + "]", held.answer);

        List<Object> geolocation = new ArrayList<>();
        // Geolocation is allowed for the asking origin without retaining the choice, so the list
        // reads origin, true, false.
        chrome.onGeolocationPermissionsShowPrompt(ORIGIN, (origin, allow, retain) -> geolocation.addAll(Arrays.asList(origin, allow, retain)));
        assertEquals(Arrays.asList(ORIGIN, true, false), geolocation);
    }

    private static WebChromeClient.FileChooserParams accepting(String... types) {
        // Params for multiple selection whose createIntent gives a bare GET_CONTENT, which the
        // activity is expected to wrap in a chooser.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
    }

    private void pick(int resultCode, Intent data) {
        // Answers the most recent startActivityForResult, consuming it, as if the user finished
        // the picker.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
    }

    @Test
    public void fileChooserHandsPickedFilesBackToThePage() {
        List<Uri[]> answers = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(webView, answers::add, accepting("image/*", "application/pdf")));
        // The content intent travels inside the chooser as EXTRA_INTENT; its type is the first
        // accept type, and every accept type goes into EXTRA_MIME_TYPES.
        Intent content = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // A single pick arrives as the data URI and is passed back as a one-element array.
        pick(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/1")}, answers.get(0));

        // a second chooser before an answer: the earlier callback gets null
        chrome.onShowFileChooser(webView, answers::add, accepting(""));
        chrome.onShowFileChooser(webView, answers::add, accepting(""));
        assertNull(answers.get(1));
        Intent picked = new Intent();
        // Several picks arrive as ClipData, and every item's URI is returned in clip order to the
        // callback still waiting.
        picked.setClipData(ClipData.newRawUri("a", Uri.parse("content://media/2")));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/3")));
        pick(Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{Uri.parse("content://media/2"), Uri.parse("content://media/3")}, answers.get(2));

        chrome.onShowFileChooser(webView, answers::add, accepting("image/*"));
        // Cancelling answers the waiting callback with null, so the page is not left waiting.
        pick(Activity.RESULT_CANCELED, null);
        assertNull(answers.get(3));
    }

    @Test
    public void pageLogGoesToLogcat() {
        // Console messages are logged at DEBUG under the RabtaApp tag as text, line and source;
        // the bridge's logError logs at ERROR with a JS ERROR prefix.
        chrome.onConsoleMessage(new ConsoleMessage("booking saved", "index.bundle.js", 12, ConsoleMessage.MessageLevel.LOG));
        AppTestSupport.bridge(activity).logError("map failed to load");
        List<String> logged = new ArrayList<>();
        // ShadowLog keeps log calls per tag, so entries are matched as the numeric level plus the
        // message text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RabtaApp")) logged.add(item.type + " " + item.msg);
        assertTrue(logged.contains(Log.DEBUG + " booking saved -- Line 12 (index.bundle.js)"));
        assertTrue(logged.contains(Log.ERROR + " JS ERROR: map failed to load"));
    }
}
