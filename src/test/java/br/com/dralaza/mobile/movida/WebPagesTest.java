/*
 * Robolectric tests of WebActivity showing the backend's Hours page: title, URL with token, cache
 * mode online and offline, the offline page on a load error, market links handed to the store, and
 * finishing on back, up and close. openHours reaches the page through MainActivity, as a user
 * does.
 */
package br.com.dralaza.mobile.movida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * The tk value has to match the backend's token property, or companyPage answers with its
     * access-denied page.
     */
    private static final String HOURS = "https://localhost:8443/app/hours?tk=mvd-token-01";

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static WebActivity openHours() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starts WebActivity with the Intent that MainActivityTest.click returns for index 2.
        return Robolectric.buildActivity(WebActivity.class, MainActivityTest.click(main, 2)).setup().get();
    }

    private static WebView webView(WebActivity page) {
        return (WebView) page.findViewById(R.id.webView);
    }

    @Test
    public void hoursButtonLoadsTheHoursPageWithTheToken() throws Exception {
        WebActivity hours = openHours();

        assertEquals("Horários", hours.getActionBar().getTitle());
        assertEquals(HOURS, shadowOf(webView(hours)).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_NO_CACHE, webView(hours).getSettings().getCacheMode());
        // Fetches the same URL from the running backend directly, checking that the page the
        // WebView was pointed at holds the expected text.
        assertTrue(MyTrainingTest.fetch(HOURS, null).contains("Segunda a sexta, das 6h às 23h."));
    }

    @Test
    public void withoutNetworkThePageComesFromTheCache() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the app see itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Built straight from the linkOpen extra, without going through MainActivity.
        WebActivity hours = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("linkOpen", AppClass.lnkHours)).setup().get();

        assertEquals(WebSettings.LOAD_CACHE_ONLY, webView(hours).getSettings().getCacheMode());
        // Offline, the same URL is still loaded, and only the cache mode changes.
        assertEquals(HOURS, shadowOf(webView(hours)).getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsTheOfflinePageAndMarketLinksOpenTheStore() {
        WebActivity hours = openHours();
        WebView web = webView(hours);

        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", HOURS);
        // Uri.decode only changes %-sequences, so the check works whether or not the HTML was
        // handed to loadData percent-encoded.
        String page = Uri.decode(shadowOf(web).getLastLoadData().data);
        assertTrue(page, page.startsWith("<html>") && page.contains(">Sem conexão com a internet.</div></body>"));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=br.com.dralaza.mobile.movida");
        // The market link has to leave the WebView as an ACTION_VIEW Intent started from the
        // activity.
        Intent store = shadowOf(hours).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=br.com.dralaza.mobile.movida", store.getDataString());
    }

    @Test
    public void backHomeAndCloseFinish() {
        // Each way out gets a fresh activity, because one that is already finishing can't show
        // whether the next action finishes it.
        WebActivity back = openHours();
        back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(back.isFinishing());

        WebActivity home = openHours();
        shadowOf(home).clickMenuItem(android.R.id.home);
        assertTrue(home.isFinishing());

        WebActivity close = openHours();
        shadowOf(close).clickMenuItem(R.id.action_close);
        assertTrue(close.isFinishing());
    }
}
