/*
 * Robolectric tests that drive GameActivity and MoreGames as a user would, against a local promo
 * server listening on the port in R.string.moregames_url. Each test writes the page to
 * target/promo-page.html, starts the server thread, and then launches. Because the server rereads
 * the file on every request, calling servePage between launches changes the next answer without a
 * restart. Results are read from the WebView's last loaded data, the cache file
 * www/moregames.html, the stored MoreGamesUpdated_at stamp and the request that MoreGames logs.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanevo.bfg.placeholder.UI.MoreGames;
import com.quanevo.cc5.R;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import promo.PromoServer;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {
    /**
     * The stamp text in the template page. servePage swaps it out with replace, so it must match
     * the template's updated_at meta exactly, or nothing changes.
     */
    private static final String CURRENT = "2026-12-01 10:00:00";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServerSocket server;
    /**
     * Shared by servePage, which writes it, and the server, which reads it on each request.
     */
    private final Path page = Path.of("target/promo-page.html");

    /** Starts the promo server replacement at the port that moregames_url names. */
    private void startServer() throws IOException {
        // moregames_url must name an explicit port: URL.getPort gives -1 otherwise, which
        // ServerSocket rejects.
        server = new ServerSocket(new URL(app.getString(R.string.moregames_url)).getPort());
        // The thread ends when serve returns after the socket is closed in stopServer. Its
        // IOException is dropped so that a closed socket doesn't fail the test.
        new Thread(() -> {
            try {
                PromoServer.serve(server, page);
            } catch (IOException ignored) {
            }
        }).start();
    }

    /** Serves the promo page beside the server with this stamp and body text, or with no stamp. */
    private void servePage(String stamp, String text) throws IOException {
        // The heading text becomes the given text, so each page can be told apart, for example by
        // "Cached" or "Newer".
        String html = Files.readString(Path.of("stubs/promo/moregames.html")).replace("More Games</h1>", text + "</h1>");
        // A null stamp removes the meta tag entirely, so the server finds no page stamp and always
        // sends the full page.
        Files.writeString(page, stamp == null ? html.replaceAll("<meta name=\"updated_at\"[^>]*>", "")
                : html.replace(CURRENT, stamp));
    }

    @After
    public void stopServer() throws IOException {
        // Stays null in tests that never start the server.
        if (server != null) {
            server.close();
        }
    }

    /** Launches the game as a user does and returns the More Games screen that it opens. */
    private MoreGames launch() {
        // setup runs onCreate with no saved state, so every call adds one to startcount and queues
        // the MoreGames intent. Robolectric doesn't follow that intent, so it is built by hand
        // below.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        Intent next = shadowOf(game.get()).getNextStartedActivity();
        return Robolectric.buildActivity(MoreGames.class, next).setup().get();
    }

    /** Launches twice against the promo page, so that the second launch shows it. */
    private MoreGames launchUntilShown() throws IOException {
        servePage(CURRENT, "More Games");
        startServer();
        launch();
        // The first launch only caches the page and finishes, as firstLaunchCachesPageAndCloses
        // checks, so only the second one shows it.
        return launch();
    }

    private static String shown(MoreGames moreGames) {
        WebView web = moreGames.findViewById(R.id.web_more);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private String cachedPage() throws IOException {
        return Files.readString(new File(app.getCacheDir(), "www/moregames.html").toPath());
    }

    private static String cachedStamp() {
        return GameActivity.m_SharedPreferences.getString("MoreGamesUpdated_at", null);
    }

    /** The last request that MoreGames logged. */
    private static String requestSent() {
        // The reduce keeps the last matching message, so earlier launches in the same test are
        // ignored.
        return ShadowLog.getLogsForTag("MoreGames").stream().map(log -> log.msg)
                .filter(msg -> msg.contains("?json=")).reduce((first, last) -> last).orElse("");
    }

    @Test
    public void launchCountsItselfAndOpensMoreGames() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals(1, GameActivity.m_SharedPreferences.getInt("startcount", 0));
        Intent next = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(MoreGames.class.getName(), next.getComponent().getClassName());

        // recreate hands over saved state, so neither the count nor the start of MoreGames happens
        // again.
        game.recreate();
        assertEquals(1, GameActivity.m_SharedPreferences.getInt("startcount", 0));
        assertNull(shadowOf(game.get()).getNextStartedActivity());
    }

    @Test
    public void deleteDirRemovesTreesAndRefusesMissingPaths() throws IOException {
        File cache = app.getCacheDir();
        File nested = new File(cache, "www/a/b");
        assertTrue(nested.mkdirs());
        Files.writeString(new File(nested, "page.html").toPath(), "x");
        assertTrue(MoreGames.deleteDir(new File(cache, "www")));
        assertFalse(new File(cache, "www").exists());
        // A path that doesn't exist yields false rather than true.
        assertFalse(MoreGames.deleteDir(new File(cache, "missing")));

        assertTrue(nested.mkdirs());
        MoreGames.deleteCache(app);
        // deleteCache removes the cache folder itself, not only its contents.
        assertFalse(cache.exists());
    }

    /** The start: a first launch offline, then a second one that fetches and shows the page. */
    @Test
    public void secondLaunchFetchesShowsAndCachesPage() throws IOException {
        // Installs another com.quanevo package so that installed_games is 1 in the request.
        PackageInfo otherGame = new PackageInfo();
        otherGame.packageName = "com.quanevo.tiles";
        shadowOf(app.getPackageManager()).installPackage(otherGame);
        // No server is running yet, so this first launch has nothing to show and finishes.
        assertTrue(launch().isFinishing());
        servePage(CURRENT, "More Games");
        startServer();

        MoreGames moreGames = launch();
        System.out.println("The WebView was given: " + shown(moreGames));
        assertTrue(shown(moreGames).contains("market://details?id=com.quanevo.tiles"));
        assertEquals(shown(moreGames), cachedPage());
        assertEquals(CURRENT, cachedStamp());
        String request = requestSent();
        assertTrue(request, request.startsWith(app.getString(R.string.moregames_url) + "?json={"));
        // updated_at is empty because the offline first launch stored no stamp. launch_count is 2
        // after two launches, and the default screen counts as mobile.
        assertTrue(request, request.contains("\"updated_at\":\"\"") && request.contains("\"launch_count\":\"2\"")
                && request.contains("\"device\":\"mobile\"") && request.contains("\"installed_games\":\"1\""));
    }

    @Test
    public void firstLaunchCachesPageAndCloses() throws IOException {
        servePage(CURRENT, "First");
        startServer();
        assertTrue(launch().isFinishing());
        assertTrue(cachedPage().contains("First"));
        assertEquals(CURRENT, cachedStamp());
    }

    @Test
    public void cacheIsKeptUntilANewerStampOrNone() throws IOException {
        servePage(CURRENT, "Cached");
        startServer();
        launch();

        // With the same stamp the server answers false, so the cached page stays on screen.
        servePage(CURRENT, "Same stamp");
        assertTrue(shown(launch()).contains("Cached"));
        // A different, older stamp makes the server send its page, yet the cache and its stamp are
        // kept.
        servePage("2026-11-01 10:00:00", "Older");
        assertTrue(shown(launch()).contains("Cached"));
        assertEquals(CURRENT, cachedStamp());

        servePage("2027-01-01 10:00:00", "Newer");
        assertTrue(shown(launch()).contains("Newer"));
        assertTrue(cachedPage().contains("Newer"));
        assertEquals("2027-01-01 10:00:00", cachedStamp());

        // A page with no stamp is shown, and the stored stamp becomes the empty string.
        servePage(null, "Unstamped");
        assertTrue(shown(launch()).contains("Unstamped"));
        assertEquals("", cachedStamp());
    }

    @Test(timeout = 20000)
    public void unreachableServerShowsCacheOrCloses() throws IOException {
        servePage(CURRENT, "Cached");
        startServer();
        launch();
        // With the socket closed, connections are refused, so this launch must fall back to the
        // cache.
        server.close();

        assertTrue(shown(launch()).contains("Cached"));
        // A server that takes the connection and never answers.
        server = new ServerSocket(new URL(app.getString(R.string.moregames_url)).getPort());
        assertTrue(shown(launch()).contains("Cached"));
        MoreGames.deleteCache(app);
        // With no cache and no usable server, the screen finishes.
        assertTrue(launch().isFinishing());
    }

    @Test
    public void malformedStampCloses() throws IOException {
        servePage(CURRENT, "Cached");
        startServer();
        launch();
        // A stamp in another format closes the screen instead of showing either page.
        servePage("01.12.2026", "Malformed");
        assertTrue(launch().isFinishing());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-mdpi")
    public void marketLinksLeaveWebViewAndTabletPageGetsMargin() throws IOException {
        MoreGames moreGames = launchUntilShown();
        assertTrue(requestSent(), requestSent().contains("\"device\":\"tablet\""));
        WebView web = moreGames.findViewById(R.id.web_more);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.quanevo.tiles"));
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.quanevo.tiles"), market.getData());
        // From here, starting an activity that nothing resolves throws, yet market links must
        // still be reported as handled.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.quanevo.tiles"));
        // Other links return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://studio.example/games"));

        client.onPageFinished(web, null);
        assertEquals(768 / 4, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).topMargin);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void wideTabletIsATabletWithoutMargin() throws IOException {
        MoreGames moreGames = launchUntilShown();
        assertTrue(requestSent(), requestSent().contains("\"device\":\"tablet\""));
        WebView web = moreGames.findViewById(R.id.web_more);
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).topMargin);
    }

    @Test
    public void backToGameCloses() throws IOException {
        MoreGames moreGames = launchUntilShown();
        moreGames.findViewById(R.id.to_game).performClick();
        assertTrue(moreGames.isFinishing());
    }

    @Test
    public void hiddenDeUnlockButtonLocksGameAgain() throws IOException {
        MoreGames moreGames = launchUntilShown();
        GameActivity.m_SharedPreferences.edit().putBoolean("unlocked", true).apply();
        // The hidden button clears the stored flag instead of setting it to false.
        moreGames.findViewById(R.id.DeUnlockGame).performClick();
        assertFalse(GameActivity.m_SharedPreferences.contains("unlocked"));
    }
}
