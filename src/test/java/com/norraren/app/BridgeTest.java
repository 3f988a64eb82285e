/*
 * Exercises the JavaScript bridge object registered as RabtaNative by calling its methods straight
 * from Java on a freshly launched activity, then reading the platform's shadows. These are toasts
 * and task state for back handling, requested permissions and audio mode for the microphone, last
 * known fixes and a replaced Geocoder for location, and started intents for maps and links. The
 * tests also read posted notifications with their dedup preferences, the session preference files,
 * connectivity, and files written to Downloads. Each test gets a new activity whose start-up
 * permission request was answered with a cancel, so no permission is held until grant adds it.
 */
package com.norraren.app;

import static com.norraren.app.AppTestSupport.notificationTitles;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.util.Base64;
import android.view.KeyEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** The calls the page makes on the bridge that MainActivity registers on its WebView. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private MainActivity activity;
    private MainActivity.RabtaNativeBridge bridge;

    @Before
    public void launch() {
        activity = AppTestSupport.launch();
        bridge = AppTestSupport.bridge(activity);
    }

    /**
     * Grants at the application shadow, so checks the bridge makes through the activity then see
     * the permissions as held.
     */
    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void backAsksThePageThenASecondPressLeaves() {
        // Back is first offered to the page: the activity evaluates the __rabtaHandleHardwareBack
        // hook, and the key press is reported as consumed.
        activity.onBackPressed();
        assertTrue(shadowOf(AppTestSupport.webView(activity)).getLastEvaluatedJavascript().contains("__rabtaHandleHardwareBack"));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        // the page did not handle it
        bridge.exitApp();
        // The first exitApp only warns with a toast and keeps the task in front; a second call
        // soon after moves the task to the back.
        assertEquals("Press back again to exit Nexa", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        bridge.exitApp();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backAfterTheWindowOnlyShowsTheHintAgain() {
        bridge.exitApp();
        // Backdating the first press by 2600 ms puts it outside the double-press window, so the
        // second call counts as a new first press: two toasts and no exit.
        activity.lastBackPressTime = System.currentTimeMillis() - 2600;
        bridge.exitApp();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void microphoneIsAskedForUntilHeld() {
        assertFalse(bridge.hasMicrophonePermission());
        // Without the grant, the request returns false and starts a system request for
        // RECORD_AUDIO alone.
        assertFalse(bridge.requestMicrophonePermission());
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        grant(Manifest.permission.RECORD_AUDIO);
        // Once the permission is held, the request returns true and also switches audio to
        // communication mode with the speakerphone on.
        assertTrue(bridge.requestMicrophonePermission());
        assertTrue(bridge.hasMicrophonePermission());
        AudioManager audio = activity.getSystemService(AudioManager.class);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
    }

    /**
     * Sets the provider's last known fix, timestamped ageMs before now, so that the tests can vary
     * how fresh each fix is.
     */
    private void fix(String provider, double lat, double lng, float accuracy, long ageMs) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageMs);
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(provider, location);
    }

    private static double lat(String json) throws Exception {
        return new JSONObject(json).getDouble("lat");
    }

    @Test
    public void locationGivesTheChosenFixElseTheFallback() throws Exception {
        // GPS fix: 10 s old, 5 m accuracy; network fix: 1 s old, 30 m accuracy.
        fix(LocationManager.GPS_PROVIDER, 31.50, 74.30, 5f, 10_000);
        fix(LocationManager.NETWORK_PROVIDER, 31.60, 74.40, 30f, 1_000);
        // Without location permission, both methods answer ok false with fixed coordinates and
        // accuracy 10, compared as exact strings so the four-decimal formatting is checked too;
        // the two methods use different fallback points.
        assertEquals("{\"ok\":false,\"lat\":31.5160,\"lng\":74.3490,\"accuracy\":10}", bridge.getLastKnownGpsLocation());
        assertEquals("{\"ok\":false,\"lat\":31.3844,\"lng\":74.2508,\"accuracy\":10}", bridge.getNativeHighAccuracyLocation());

        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With permission, the last known location is the newer network fix, even though the GPS
        // fix is more accurate.
        JSONObject last = new JSONObject(bridge.getLastKnownGpsLocation());
        assertEquals(31.60, last.getDouble("lat"), 1e-9);
        assertEquals(74.40, last.getDouble("lng"), 1e-9);
        assertEquals(30.0, last.getDouble("accuracy"), 1e-9);
        // High accuracy instead returns the 10 s old GPS fix.
        assertTrue(new JSONObject(bridge.getNativeHighAccuracyLocation()).getBoolean("ok"));
        assertEquals(31.50, lat(bridge.getNativeHighAccuracyLocation()), 1e-9);
    }

    @Test
    public void highAccuracyPrefersAFreshGpsFixElseTheNewer() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // GPS 60 s old against a network fix 1 s old: the network fix wins.
        fix(LocationManager.GPS_PROVIDER, 31.50, 74.30, 5f, 60_000);
        fix(LocationManager.NETWORK_PROVIDER, 31.60, 74.40, 30f, 1_000);
        assertEquals(31.60, lat(bridge.getNativeHighAccuracyLocation()), 1e-9);
        // With the network fix now 120 s old, the GPS fix is the newer one and is chosen.
        fix(LocationManager.NETWORK_PROVIDER, 31.60, 74.40, 30f, 120_000);
        assertEquals(31.50, lat(bridge.getNativeHighAccuracyLocation()), 1e-9);
    }

    /** The platform's geocoder, answering with the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class AddressBook {
        static boolean present;
        static List<Address> addresses;

        @Implementation
        protected static boolean isPresent() {
            return present;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /**
     * A null line leaves the address with no address line, as for a result that carries only its
     * parts.
     */
    private static Address address(String line, String subThoroughfare, String thoroughfare, String subLocality,
                                   String locality, String adminArea) {
        Address a = new Address(Locale.ENGLISH);
        if (line != null) a.setAddressLine(0, line);
        a.setSubThoroughfare(subThoroughfare);
        a.setThoroughfare(thoroughfare);
        a.setSubLocality(subLocality);
        a.setLocality(locality);
        a.setAdminArea(adminArea);
        return a;
    }

    /**
     * Every lookup uses the same coordinates, since the replaced geocoder ignores them.
     */
    private JSONObject geocode(Address... addresses) throws Exception {
        AddressBook.present = true;
        AddressBook.addresses = new ArrayList<>(Arrays.asList(addresses));
        return new JSONObject(bridge.reverseGeocodeNative(31.52, 74.35));
    }

    @Test
    @Config(shadows = AddressBook.class)
    public void reverseGeocodingGivesTheAddressParts() throws Exception {
        // fullLine keeps the address line up to the locality, dropping postcode and country;
        // houseStreet joins subThoroughfare and thoroughfare with a space, giving "12 Street 5".
        JSONObject answer = geocode(address("House 12, Street 5, Gulberg III, Lahore 54000, Pakistan",
                "12", "Street 5", "Gulberg III", "Lahore", "Punjab"));
        assertTrue(answer.getBoolean("ok"));
        assertEquals("12 Street 5", answer.getString("houseStreet"));
        assertEquals("House 12, Street 5, Gulberg III, Lahore", answer.getString("fullLine"));
        // When a cleaned full line exists, streetArea equals it.
        assertEquals(answer.getString("fullLine"), answer.getString("streetArea"));
        assertEquals("Gulberg III", answer.getString("subLocality"));
        assertEquals("Street 5", answer.getString("thoroughfare"));
        assertEquals("Lahore", answer.getString("locality"));

        // An empty result list gives reason no_address_found; with the geocoder reported absent
        // the reason is geocoder_not_present.
        assertEquals("no_address_found", geocode().getString("reason"));
        AddressBook.present = false;
        assertEquals("geocoder_not_present", new JSONObject(bridge.reverseGeocodeNative(31.52, 74.35)).getString("reason"));
    }

    @Test
    @Config(shadows = AddressBook.class)
    public void reverseGeocodingCleansPlusCodesRepeatsAndCountry() throws Exception {
        // The first result holds only a plus-code token, so the second is used: its leading token
        // is dropped along with postcode and country, and houseStreet keeps only the thoroughfare.
        JSONObject answer = geocode(address("8J3G+5X", null, null, null, null, null),
                address("8J3G+5X, Block 7, Model Town, Lahore 54700, Pakistan", "7", "Main Boulevard", "Block 7", "Lahore", null));
        assertEquals("Block 7, Model Town, Lahore", answer.getString("fullLine"));
        assertEquals("Main Boulevard", answer.getString("houseStreet"));

        // With no address line fullLine is empty, the token in subThoroughfare is left out of
        // houseStreet, and streetArea joins subLocality and adminArea with a comma.
        answer = geocode(address(null, "8J3G+5X", "Canal Road", "DHA Phase 5", null, "Punjab"));
        assertEquals("", answer.getString("fullLine"));
        assertEquals("Canal Road", answer.getString("houseStreet"));
        assertEquals("DHA Phase 5, Punjab", answer.getString("streetArea"));
    }

    /**
     * Takes the next started activity off the shadow's queue, so each call sees a later intent,
     * and null once none is left.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mapsAndLinksOpenInTheirApps() {
        // The coordinates go into a navigation URI aimed at the maps app package; the label is not
        // part of it.
        bridge.openExternalMaps(31.52, 74.35, "Shop 4");
        Intent navigation = started();
        assertEquals("google.navigation:q=31.52,74.35", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());

        // A maps web link is routed to the maps app package, while any other URL opens with no
        // package, leaving the choice of viewer to the system.
        bridge.openExternalUrl("https://www.google.com/maps/place/Lahore");
        assertEquals("com.google.android.apps.maps", started().getPackage());
        bridge.openExternalUrl("https://example.org/help");
        Intent link = started();
        assertEquals("https://example.org/help", link.getDataString());
        assertNull(link.getPackage());

        // Null and empty URLs start nothing.
        bridge.openExternalUrl(null);
        bridge.openExternalUrl("");
        assertNull(started());
    }

    @Test
    public void mapsFallBackToGeoThenTheWebLink() {
        // With activity checks on, starting an intent that nothing resolves fails, so the maps
        // app, absent here, is passed over; only an https viewer is installed, so the web
        // directions link is the one started.
        shadowOf(activity.getApplication()).checkActivities(true);
        AppTestSupport.installViewer(activity, "https");
        bridge.openExternalMaps(31.52, 74.35, "Shop 4");
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=31.52,74.35", started().getDataString());

        // Once a geo viewer is also installed, the geo URI is preferred over the web link, with
        // the label percent-encoded in its query.
        AppTestSupport.installViewer(activity, "geo");
        bridge.openExternalMaps(31.52, 74.35, "Shop 4");
        assertEquals("geo:31.52,74.35?q=31.52,74.35(Shop%204)", started().getDataString());
    }

    @Test
    public void pageNotificationsPostOncePerId() {
        // The repeated id n-1 is skipped even with a new title, and the empty id posts nothing, so
        // three of the five calls post.
        bridge.postNativeNotification("n-1", "Booking confirmed", "Electrician at 5 pm");
        bridge.postNativeNotification("n-1", "Booking confirmed twice", "Electrician at 5 pm");
        bridge.postNativeNotification("", "No id", "skipped");
        bridge.showNativeNotification("New message", "Are you on the way?");
        bridge.triggerTestNativeNotification("Test", "Notifications work");
        List<String> titles = notificationTitles();
        // Sorted so the check ignores the order in which the tray lists them.
        Collections.sort(titles);
        assertEquals(Arrays.asList("Booking confirmed", "New message", "Test"), titles);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Every post uses the v5 channel that launch creates.
        for (Notification n : shadowOf(nm).getAllNotifications()) assertEquals("rabta_live_dispatch_v5", n.getChannelId());
    }

    @Test
    public void notificationsSkipARepeatWithin5sAndAnIdAPollerFired() {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        bridge.showNativeNotification("New message", "Are you on the way?");
        nm.cancelAll();
        // The same title and body within 5 s are skipped, even though the first post was
        // dismissed.
        bridge.showNativeNotification("New message", "Are you on the way?");
        assertEquals(Collections.emptyList(), notificationTitles());

        SharedPreferences dedup = activity.getSharedPreferences("rabta_notif_dedup", Context.MODE_PRIVATE);
        // The signature key is sig_ plus the Java hashCode of "title|body"; backdating it by 5001
        // ms puts it just past the 5 s window, so the same message posts again.
        dedup.edit().putLong("sig_" + "New message|Are you on the way?".hashCode(), System.currentTimeMillis() - 5001).commit();
        bridge.showNativeNotification("New message", "Are you on the way?");
        assertEquals(Collections.singletonList("New message"), notificationTitles());

        nm.cancelAll();
        // An id that RabtaPushPrefs records as last fired by the background poller is not posted
        // again by the page.
        activity.getSharedPreferences("RabtaPushPrefs", Context.MODE_PRIVATE).edit().putString("last_fired_notif_id", "42").commit();
        bridge.postNativeNotification("42", "Already shown", "by the poller");
        assertEquals(Collections.emptyList(), notificationTitles());
    }

    @Test
    public void loginSessionIsKeptInBothFilesAndCleared() {
        String session = "{\"token\":\"t-1\",\"user\":\"ayesha\"}";
        // The auth session is written to both RabtaPersistentAuth and rabta_auth_prefs; after the
        // first file is wiped, the getter still finds it in the second.
        bridge.saveAuthSession(session);
        SharedPreferences first = activity.getSharedPreferences("RabtaPersistentAuth", Context.MODE_PRIVATE);
        SharedPreferences second = activity.getSharedPreferences("rabta_auth_prefs", Context.MODE_PRIVATE);
        assertEquals(session, first.getString("user_session", null));
        first.edit().clear().commit();
        assertEquals(session, bridge.getAuthSession());
        // Clearing removes the session from the second file too.
        bridge.clearAuthSession();
        assertNull(second.getString("user_session", null));

        // The user session methods write and read the user_session key of rabta_auth_prefs.
        bridge.saveUserSession(session);
        assertEquals(session, second.getString("user_session", null));
        assertEquals(session, bridge.getUserSession());
        bridge.clearUserSession();
        assertNull(bridge.getUserSession());
    }

    @Test
    public void networkIsAvailableOnWifiCellularOrEthernetOnly() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Each pass gives the active network a single transport: Wi-Fi, cellular and Ethernet
        // count as available, Bluetooth does not.
        for (int transport : new int[]{NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR,
                NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_BLUETOOTH}) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(transport);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
            assertEquals(transport != NetworkCapabilities.TRANSPORT_BLUETOOTH, bridge.isNetworkAvailable());
        }
        // With no active network info the answer is false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(bridge.isNetworkAvailable());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void filesAreSavedToDownloads() throws Exception {
        // Files land in the public Downloads directory, are handed to the media scanner, and are
        // announced with a toast naming the file.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The given name gets an .html extension.
        assertTrue(bridge.downloadReceiptHtml("receipt-42", "<p>Paid: Rs 2,500</p>"));
        File receipt = new File(downloads, "receipt-42.html");
        assertEquals("<p>Paid: Rs 2,500</p>", read(receipt));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(receipt.getAbsolutePath()));
        assertEquals("Receipt saved to Downloads: receipt-42.html", ShadowToast.getTextOfLatestToast());

        String pdf = Base64.encodeToString("%PDF-1.4 invoice".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        // The content arrives Base64-encoded and is written decoded, under the given name
        // unchanged.
        assertTrue(bridge.saveBase64File("invoice.pdf", pdf, "application/pdf"));
        assertEquals("%PDF-1.4 invoice", read(new File(downloads, "invoice.pdf")));
        assertEquals("File saved to Downloads: invoice.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receiptsGetADefaultNameAndStayInDownloads() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A null name yields a generated name of the pattern below; exactly one entry in Downloads
        // relies on each test starting with empty storage.
        assertTrue(bridge.downloadReceiptHtml(null, "<p>Paid</p>"));
        String[] saved = downloads.list();
        assertEquals(1, saved.length);
        assertTrue(saved[0], saved[0].matches("Nexa-Receipt-\\d+\\.html"));

        // A name with parent-directory steps is refused with false, and nothing is written two
        // levels above Downloads.
        assertFalse(bridge.downloadReceiptHtml("../../receipt", "<p>Paid</p>"));
        assertFalse(new File(downloads.getParentFile().getParentFile(), "receipt.html").exists());
    }
}
