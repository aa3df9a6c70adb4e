/*
 * Tests the list of other apps and the self-update check against a feed served by a local HTTP
 * server. setUp starts a server on a free loopback port whose handler logs each request and
 * answers paths from the served map, with 404 for unknown paths. It then points the remote-config
 * system properties at that server and clears the AppAdsManager singleton so the next instance
 * reads the new URLs; tearDown restores the properties and clears it again. Each test builds feed
 * JSON with app and feed, installs it with serve, starts MainActivity through TestApp and idles
 * before checking rows, dialogs, toasts and started intents.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bravolor.mainmodel.appads.AppAdsManager;
import com.bravolor.mainmodel.helper.AppListAdapter;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.admanagment.AppLanguage;
import com.bravolor.mainmodel.helper.admanagment.LocaleString;
import com.bravolor.mainmodel.helper.admanagment.AppObject;
import com.bravolor.mainmodel.pager.TabFragmentAdapter;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.resources.DrawableIds;

/** Other apps page (page 7) and the update check, fed by a feed served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    private HttpServer server;
    /**
     * Path-to-body map that the server thread reads while tests write it, hence a concurrent map;
     * a path with no entry gets a 404 with no body.
     */
    private final Map<String, String> served = new ConcurrentHashMap<>();
    /**
     * Method and path of each request in arrival order, appended from the server thread and read
     * by the test thread.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final String[] urls = {"remoteconfig.apps_list_version_url", "remoteconfig.apps_list_data_url"};
    /**
     * The values both properties had before the test, taken at construction so tearDown can put
     * them back, or clear them if they were unset.
     */
    private final String[] saved = {System.getProperty(urls[0]), System.getProperty(urls[1])};

    /**
     * Builds one app entry as raw JSON: titles and locales are spliced in unescaped, every entry
     * gets category "en", and extra is appended before the closing brace, so it must be empty or
     * start with a comma.
     */
    private static String app(String pkg, String titles, String locales, String extra) {
        return "{\"packageId\":\"" + pkg + "\",\"title\":{\"list\":[" + titles + "]},"
                + "\"language\":{" + locales + "},\"category\":{\"list\":[{\"index\":0,\"category\":\"en\"}]}" + extra + "}";
    }

    /**
     * Wraps comma-joined app and ad entries into a feed carrying the given version number.
     */
    private static String feed(int version, String apps, String ads) {
        return "{\"version\":" + version + ",\"appObjects\":[" + apps + "],\"adObjects\":[" + ads + "]}";
    }

    /**
     * This app's own package, with checkingAppLife and versionCode 0; the update tests derive
     * their feeds from it by string replacement.
     */
    private static final String THIS_APP = app("com.bravolor.mainmodel", "{\"locale\":\"en\",\"text\":\"This app\"}", "",
            ",\"checkingAppLife\":true,\"versionCode\":0");
    private static final String ALPHA = app("com.example.alpha", "{\"locale\":\"en\",\"text\":\"Alpha\"}",
            "\"locale1\":\"en-US\",\"locale2\":\"fr-FR\"", "");
    /**
     * Beta has no English title; its French title is marked default, and the list tests expect
     * "Beta FR" as its row title.
     */
    private static final String BETA = app("com.example.beta",
            "{\"locale\":\"fr\",\"text\":\"Beta FR\",\"isDefault\":true},{\"locale\":\"de\",\"text\":\"Beta DE\"}",
            "\"locale1\":\"de-DE\",\"locale2\":\"en-GB\"", "");
    /**
     * Marked isHidden; the list tests expect it to be left out.
     */
    private static final String HIDDEN = app("com.example.hidden", "{\"locale\":\"en\",\"text\":\"Hidden\"}",
            "\"locale1\":\"en-US\"", ",\"isHidden\":true");

    /**
     * A method rather than a constant because the image URL needs the port of the server started
     * in setUp.
     */
    private String gamma() {
        return app("com.example.gamma", "{\"locale\":\"en\",\"text\":\"Gamma\"}", "\"locale1\":\"fr-FR\",\"locale2\":\"es-ES\"",
                ",\"imageUrl\":\"" + base() + "/gamma.png\"");
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base reads the bound port back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            String body = served.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, used for 404s and empty bodies;
            // otherwise the exact UTF-8 byte count is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        // Must follow server.start, since base reports the port the server is bound to.
        pointAt(base());
        // on a device the library's merged manifest starts Picasso's provider; Robolectric starts no providers
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
        for (int i = 0; i < urls.length; i++) {
            if (saved[i] == null) System.clearProperty(urls[i]); else System.setProperty(urls[i], saved[i]);
        }
        forgetManager();
    }

    /** Remote config names the feed's server; the manager (a static) takes the URLs when it is made. */
    private static void pointAt(String base) {
        System.setProperty("remoteconfig.apps_list_version_url", base + "/version");
        System.setProperty("remoteconfig.apps_list_data_url", base + "/data");
        // Reset after the properties are set, so they are already in place whenever the next
        // manager is built.
        forgetManager();
    }

    private static void forgetManager() {
        try {
            // Reflection on the static field named instance; if that field is renamed, every setUp
            // and tearDown fails with an AssertionError.
            Field instance = AppAdsManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void serve(int version, String feed) {
        // Both paths are replaced together: the version path carries only the number, the data
        // path the whole feed.
        served.put("/version", "{\"version\":" + version + "}");
        served.put("/data", feed);
    }

    private static RecyclerView openAppsPage(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        // Finds the tab position of page id 7 through the adapter instead of assuming a fixed tab
        // index.
        int position = ((TabFragmentAdapter) pager.getAdapter()).getPositionOfId(7);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(position).select();
        // Gives the page switch and the list's loading time to finish before the list is looked
        // up.
        TestApp.idle(300);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // The list is measured and laid out at a fixed 480 by 2000 so its rows exist as child
        // views; titles only sees rows created this way, so later changes need another layout
        // call.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads appTitle from each attached child, so only rows created by the last layout count,
        // in on-screen order.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.appTitle)).getText().toString());
        return titles;
    }

    @Test
    public void feedFillsTheListFeaturedFirstAndRefreshReports() throws Exception {
        // Gamma gets a High priority ad in category "en", which is what puts it first with the
        // featured badge.
        serve(1, feed(1, THIS_APP + "," + ALPHA + "," + BETA + "," + gamma() + "," + HIDDEN,
                "{\"packageId\":\"com.example.gamma\",\"includeCategories\":[\"en\"],\"priority\":\"High\"}"));
        // A body that isn't an image; the test only checks that Picasso asks the server for it.
        served.put("/gamma.png", "not a picture");
        MainActivity main = TestApp.start().get();
        TestApp.idle(1000);
        // Both endpoints are fetched with POST at startup; the request log is the failure message.
        assertTrue(requests.toString(), requests.contains("POST /version") && requests.contains("POST /data"));

        RecyclerView list = openAppsPage(main);
        // feed order (all in this app's category), the featured app first, the hidden one and this app left out
        assertEquals(List.of("Gamma", "Alpha", "Beta FR"), titles(list));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.featuredBadge).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.featuredBadge).getVisibility());
        // Alpha has no imageUrl, so its row keeps the placeholder drawable.
        assertEquals(DrawableIds.appIconPlaceholder,
                shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.appIcon)).getDrawable()).getCreatedFromResId());
        // Gives the image request time to reach the server thread.
        TestApp.idle(500);
        assertTrue(requests.toString(), requests.contains("GET /gamma.png"));
        // this app's own entry has no newer version: it is marked up to date, no dialog
        assertTrue(AppSettings.getPreference(main, "application_is_up_to_date", false));
        // page_live_controller is the tag the update dialog tests look up.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("page_live_controller"));

        // tapping an app that isn't installed opens its store page
        list.getChildAt(1).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        // The market scheme with the package id; Robolectric's package manager has no
        // com.example.alpha, so the row takes the not-installed path.
        assertEquals("market://details?id=com.example.alpha", store.getDataString());

        // the language filter: German keeps only Beta
        main.findViewById(R.id.language_selector).performClick();
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        int german = -1;
        // Finds German by its label rather than by position; german stays -1 if no item mentions
        // it.
        for (int i = 0; i < languages.getListView().getCount(); i++)
            if (languages.getListView().getItemAtPosition(i).toString().contains("German")) german = i;
        // Beta's locales include de-DE, while Alpha's and Gamma's do not, so only Beta remains.
        shadowOf(languages.getListView()).performItemClick(german);
        TestApp.idle(100);
        // Another layout pass so the rebound rows become children before titles reads them.
        list.layout(0, 0, 480, 2000);
        assertEquals(List.of("Beta FR"), titles(list));
        main.findViewById(R.id.language_selector).performClick();
        languages = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks item 0 to undo the filter; the refresh check below expects all four apps back.
        shadowOf(languages.getListView()).performItemClick(0);
        TestApp.idle(100);

        // refresh: the same version reports no new apps; a newer list adds its app
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        TestApp.idle(1000);
        // The server still reports version 1, the same version already loaded.
        assertEquals(main.getString(R.string.no_new_apps), ShadowToast.getTextOfLatestToast());
        // Version 2 carries no ads, so Gamma loses its first place and the expected order is plain
        // feed order with Delta appended last.
        serve(2, feed(2, THIS_APP + "," + ALPHA + "," + BETA + "," + gamma() + ","
                + app("com.example.delta", "{\"locale\":\"en\",\"text\":\"Delta\"}", "\"locale1\":\"en-US\"", ""), ""));
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        TestApp.idle(1000);
        list.layout(0, 0, 480, 2000);
        assertEquals(List.of("Alpha", "Beta FR", "Gamma", "Delta"), titles(list));
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() {
        // Raising this app's versionCode from 0 to 5 is the only change from the first test's
        // setup, and it brings up the dialog.
        serve(1, feed(1, THIS_APP.replace("\"versionCode\":0", "\"versionCode\":5") + "," + ALPHA, ""));
        MainActivity main = TestApp.start().get();
        TestApp.idle(1000);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("page_live_controller");
        assertNotNull("no update dialog", dialog);
        View view = dialog.getDialog().findViewById(R.id.updateLayout);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.newPackageLayout).getVisibility());
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.skipButton).getVisibility());
        dialog.getDialog().findViewById(R.id.updateButton).performClick();
        // The update button opens the Play Store web URL for this app's own package, unlike the
        // market scheme used for list rows.
        assertEquals("https://play.google.com/store/apps/details?id=com.bravolor.mainmodel",
                shadowOf(main).getNextStartedActivity().getDataString());
        // The up-to-date flag stays false once a newer version has been seen.
        assertFalse(AppSettings.getPreference(main, "application_is_up_to_date", false));
    }

    @Test
    public void movedPackageWithForcedUpdateOffersNoSkip() {
        // Inserts newPackageId and forceUpdating just before checkingAppLife so the JSON stays
        // valid.
        serve(1, feed(1, THIS_APP.replace("\"checkingAppLife\"",
                "\"newPackageId\":\"com.example.newdict\",\"forceUpdating\":true,\"checkingAppLife\""), ""));
        MainActivity main = TestApp.start().get();
        TestApp.idle(1000);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("page_live_controller");
        assertNotNull("no update dialog", dialog);
        // With forceUpdating the dialog cannot be cancelled and shows no skip button.
        assertFalse(dialog.isCancelable());
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.skipButton).getVisibility());
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.newPackageLayout).getVisibility());
        dialog.getDialog().findViewById(R.id.installButton).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.newdict",
                shadowOf(main).getNextStartedActivity().getDataString());
        dialog.getDialog().findViewById(R.id.uninstallButton).performClick();
        Intent uninstall = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
    }

    @Test
    public void unreachableServerReportsError() throws Exception {
        int closed;
        // Binding port 0 and closing the socket right away gives a port with nothing listening, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
        pointAt("http://127.0.0.1:" + closed);
        MainActivity main = TestApp.start().get();
        TestApp.idle(500);
        openAppsPage(main);
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // The checking toast is shown as part of the click, before any idling.
        assertEquals(main.getString(R.string.checking_for_updates), ShadowToast.getTextOfLatestToast());
        TestApp.idle(1000);
        assertEquals(main.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // The empty layout stays visible because the failed check loaded nothing.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_layout).getVisibility());
    }

    @Test
    public void noNetworkReportsNoInternetOnly() {
        serve(1, feed(1, THIS_APP + "," + ALPHA, ""));
        MainActivity main = TestApp.start().get();
        TestApp.idle(1000);
        openAppsPage(main);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection; it is set after the first
        // load, so only the refresh sees it.
        shadowOf(cm).setActiveNetworkInfo(null);
        int toasts = ShadowToast.shownToastCount();
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        TestApp.idle(1000);
        // "checking", then "no internet", and nothing after it
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // Exactly two new toasts; any toast after "no internet" would raise the count.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void noNetworkIsReportedOnTheMainThread() {
        Context context = RuntimeEnvironment.getApplication();
        // Set before the manager is first asked for, so the check below runs with no network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<Thread> threads = new CopyOnWriteArrayList<>();
        AppAdsManager.getInstance(context).setListener(new AppAdsManager.StatusListener() {
            public void onLoading() {}
            public void onResult(AppAdsManager.Result result) { threads.add(Thread.currentThread()); }
        });
        AppAdsManager.getInstance(context).checkForUpdates(true);
        TestApp.idle(500);
        // The single result must have been delivered on the main looper's thread, once.
        assertEquals(List.of(android.os.Looper.getMainLooper().getThread()), threads);
    }

    @Test
    public void anAdForAnAppNotInTheListFeaturesNoOther() {
        Context context = RuntimeEnvironment.getApplication();
        // Alpha's ad has ended; the next ad names the hidden app, which is not listed
        String feed = feed(1, THIS_APP + "," + ALPHA + "," + BETA + "," + HIDDEN,
                "{\"packageId\":\"com.example.alpha\",\"priority\":\"High\",\"endData\":1000},"
                        + "{\"packageId\":\"com.example.hidden\",\"priority\":\"Normal\"},"
                        + "{\"packageId\":\"com.example.beta\",\"priority\":\"Low\",\"includeCategories\":[\"en\"]},"
                        + "{\"packageId\":\"com.example.alpha\",\"priority\":\"Low\",\"includePackageIds\":[\"com.bravolor.mainmodel\"]}");
        // Seeds the stored feed directly under this preference file and key, with no server
        // involved, before asking for the ordered list.
        context.getSharedPreferences("app_ads_preferences_v2", 0).edit().putString("key_app_date_v2", feed).commit();
        List<AppObject> apps = AppAdsManager.getInstance(context).getOrderedApps();
        assertEquals("com.example.beta", apps.get(0).packageId);
        assertTrue(apps.get(0).isFeatured);
        // the later ad naming this app's package features Alpha too, after Beta
        assertEquals("com.example.alpha", apps.get(1).packageId);
        assertTrue(Boolean.TRUE.equals(apps.get(1).isFeatured));
    }

    @Test
    public void aRowReusedForAnAppWithLanguagesShowsThem() {
        Context context = RuntimeEnvironment.getApplication();
        // One app with an empty title and no language, one with both, to test a row holder rebound
        // between them.
        AppObject plain = new AppObject("com.example.plain");
        plain.title = LocaleString.build();
        AppObject alpha = new AppObject("com.example.alpha");
        alpha.title = LocaleString.build().add("en", "Alpha");
        alpha.language = new AppLanguage("en-US", "fr-FR");
        AppListAdapter adapter = new AppListAdapter(context, List.of(plain, alpha));
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        // Binding position 0 shows "unknown" and hides the language view; binding the same holder
        // to position 1 checks that the language view is made visible again.
        adapter.onBindViewHolder(row, 0);
        assertEquals("unknown", ((TextView) row.itemView.findViewById(R.id.appTitle)).getText().toString());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.appLanguage).getVisibility());
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.appLanguage).getVisibility());
    }
}
