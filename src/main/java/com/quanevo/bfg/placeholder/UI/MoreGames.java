package com.quanevo.bfg.placeholder.UI;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.support.Zendesk.ZendeskManager;
import com.quanevo.bfg.placeholder.utils.WebDownloadTask;
import com.quanevo.cc5.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class MoreGames extends AppCompatActivity {
    final String TAG = "MoreGames";

    /**
     * Used to parse both the cached and the remote updated_at. A value in any other form makes
     * parse throw, and the catch in onCreate then closes the activity.
     */
    final DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    String _localWwwDir;
    /**
     * Read from the game activity when this activity is constructed, so
     * GameActivity.getGameActivity() must already return an instance. It feeds both the dp size in
     * the request and the tablet margin.
     */
    final DisplayMetrics metrics = GameActivity.getGameActivity().getMetrics();

    /**
     * Returns _localWwwDir when it is set. Otherwise it builds the www folder under the app cache
     * directory; mkdirs just returns false when the folder already exists.
     */
    String getLocalWwwDir() {
        String localWwwDir = _localWwwDir;
        if (localWwwDir == null) {
            File dir = new File(getBaseContext().getCacheDir(), "www");
            dir.mkdirs();
            localWwwDir = dir.toString();
        }

        return localWwwDir;
    }

    /**
     * Returns the content of the first meta tag whose name attribute equals attrName exactly. An
     * empty result means not found, and onCreate treats that as forcing an update.
     */
    private String getContentByAttrName(Elements meta, String attrName) {
        for (Element metaTag : meta) {
            String name = metaTag.attr("name");
            String content = metaTag.attr("content");
            if (name.equals(attrName)) {
                return content;
            }
        }
        Log.d(TAG, "content for " + attrName + " not found!");
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        try {
            // Pixels are converted to dp by dividing by density and truncating; for example, 1920
            // px at density 3.0 gives 640 dp.
            final float scale = getResources().getDisplayMetrics().density;
            int dpHeight = (int) (metrics.heightPixels / scale);
            int dpWidth = (int) (metrics.widthPixels / scale);

            String content = null;
            String cachedUpdated_at = GameActivity.m_SharedPreferences.getString("MoreGamesUpdated_at", "");
            String cachedPagePath = getLocalWwwDir() + "/moregames.html";

            // The cached timestamp is sent only when the cached page file also exists. If either
            // is missing, updated_at goes out empty.
            HashMap<String, String> json = new HashMap<String, String>() {{
                if (cachedUpdated_at.isEmpty() || !new File(cachedPagePath).exists()) {
                    put("updated_at", "");
                } else {
                    put("updated_at", cachedUpdated_at);
                }
                put("app_id", "YOUR_APP_ID");
                put("screen_width", String.valueOf(dpWidth));
                put("screen_height", String.valueOf(dpHeight));
                put("payment_model", "free2play");
                put("platform", "android");
                put("installed_games", String.valueOf(GameActivity.getGameActivity().getInstalledGames()));
                put("launch_count", String.valueOf(GameActivity.m_SharedPreferences.getInt("startcount", 0)));
                put("device", (GameActivity.getGameActivity().isTablet() || GameActivity.getGameActivity().isTabletWide() ? "tablet" : "mobile"));
            }};

            // The whole map becomes one JSON object in the json query parameter, with every value
            // sent as a string.
            String url = getResources().getString(R.string.moregames_url) + "?json=" + new JSONObject(json).toString();
            Log.d(TAG, url);

            // get() blocks until the background task ends. A null result means the request threw,
            // for example after one of its 3-second timeouts.
            String result = new GetRequest().execute(url).get();
            if (result != null) {
                Document doc = Jsoup.parse(result);
                Elements meta = doc.getElementsByTag("meta");
                String update = getContentByAttrName(meta, "updated_at");

                boolean updateRequired = false;

                // Times are compared only when both sides are non-empty; a remote time two hours
                // after the cached one sets updateRequired. If either side is missing, an update
                // is always assumed.
                if (!update.isEmpty() && !cachedUpdated_at.isEmpty()) {

                    LocalDateTime cachedDateTime = LocalDateTime.parse(cachedUpdated_at, dateTimeFormat);
                    LocalDateTime remoteDateTime = LocalDateTime.parse(update, dateTimeFormat);

                    updateRequired = cachedDateTime.isBefore(remoteDateTime);
                } else {
                    updateRequired = true;
                }

                // The cached file is reused when the body is literally "false" or no update is
                // needed, as long as the file exists. With no cached file, even a "false" body
                // falls to the else branch and is saved and shown as the page.
                if ((result.equals("false") || !updateRequired) && new File(cachedPagePath).exists()) {
                    content = FileUtils.readFileToString(new File(cachedPagePath), "UTF-8");
                } else {
                    PrintWriter writer = new PrintWriter(cachedPagePath, "UTF-8");
                    writer.write(result);
                    writer.close();
                    SharedPreferences.Editor editor = GameActivity.m_SharedPreferences.edit();
                    // The stored value may be empty when the page had no updated_at tag, so the
                    // next request sends an empty updated_at again.
                    editor.putString("MoreGamesUpdated_at", update);
                    editor.apply();
                    content = result;
                }

            }
            // When the request failed, the cached page is shown if there is one.
            if (result == null && new File(cachedPagePath).exists()) {
                content = FileUtils.readFileToString(new File(cachedPagePath), "UTF-8");
            }

            // The page is shown only when the stored start count is above 1. On earlier starts, or
            // with no content at all, the activity closes at once.
            if (GameActivity.m_SharedPreferences.getInt("startcount", 0) > 1) {
                if (content != null) {
                    initContent(content);
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            // Any failure here, including a bad timestamp or a file error, is logged and closes
            // the activity.
            Log.e("App", "Exception: " + Log.getStackTraceString(e));
            finish();
        }
    }

    protected void initContent(String content) {
        setContentView(R.layout.activity_more_games);

        WebView web = findViewById(R.id.web_more);
        // The view stays hidden until onPageFinished, so it appears only after loading and, on
        // tablets, after it has been moved.
        web.setVisibility(View.INVISIBLE);
        if (web != null) {
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // Mixed-content mode exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            // Cached resources are used whenever present, whatever their age; the network is used
            // only for resources not yet cached.
            settings.setAppCacheEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            web.setVerticalScrollBarEnabled(false);

            web.setWebViewClient(
                    new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            if (GameActivity.getGameActivity().isTablet()) {
                                // The top margin is a quarter of the unused height, with the content
                                // height scaled from CSS to physical pixels; for example 1600 minus
                                // 800 gives 800, so the margin is 200. If the content is taller than
                                // the screen, the margin goes negative.
                                int dif = metrics.heightPixels - (int) (view.getContentHeight() * metrics.density);
                                dif /= 4;
                                android.view.ViewGroup.MarginLayoutParams params =
                                        (android.view.ViewGroup.MarginLayoutParams)
                                                view.getLayoutParams();
                                params.setMargins(0, dif, 0, 0);
                                view.setLayoutParams(params);
                            }
                            view.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                            if (url != null && url.startsWith("market://")) {
                                Context context = view.getContext();
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                try {
                                    context.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // No app handles store links; the tap does nothing.
                                }
                                return true;
                            }

                            return false;
                        }
                    }
            );
            // The page HTML is loaded with no base URL.
            web.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        }

        LinearLayout toGame = findViewById(R.id.to_game);
        if (toGame != null) {
            // Closing the activity returns to whatever started it.
            toGame.setOnClickListener(v -> MoreGames.this.finish());
        }
        Button dbgClearCache = findViewById(R.id.debugClearCache);
        if (dbgClearCache != null) {
            dbgClearCache.setVisibility(View.GONE);
            // Hidden, but when tapped it clears the ready flag, deletes the game activity's whole
            // cache directory (including www/moregames.html) and ends the process.
            dbgClearCache.setOnClickListener(v -> {

                GameActivity.getGameActivity().setIsMoreGamesCacheReady(false);

                deleteCache(GameActivity.getGameActivity());

                System.exit(0);

            });
        }
        Button deUnlockGame = findViewById(R.id.DeUnlockGame);
        if (deUnlockGame != null) {
            deUnlockGame.setVisibility(View.GONE);
            // Hidden; a tap forwards to the game activity's deUnlockGame.
            deUnlockGame.setOnClickListener(v -> GameActivity.getGameActivity().deUnlockGame());
        }
        Button zendesk = findViewById(R.id.zendesk);
        if (zendesk != null) {
            zendesk.setVisibility(View.GONE);
            // Hidden; a tap opens the support screen with an empty JSON object and an empty
            // string.
            zendesk.setOnClickListener(v -> {
                ZendeskManager.getInstance();
                ZendeskManager.show("{}", "");
            });
        }
    }

    /**
     * Starts the download in the background and finishes right away without waiting for it.
     */
    private void cacheAllAndProceedToGame(final String url, final String basePath) {
        performCachingLoad(url, basePath);
        finish();
    }

    /**
     * Hands the URL to a new WebDownloadTask built with basePath and starts it asynchronously with
     * execute.
     */
    private static void performCachingLoad(final String url, final String basePath) {
         new WebDownloadTask(basePath)
                .execute(url);
    }

    private static String getFinalLink(final String baseUrl) {
        if (baseUrl != null && !baseUrl.isEmpty()) {
            String newUrl = baseUrl;
            if (!newUrl.endsWith("index.html")) {
                try {
                    newUrl = new URI(newUrl + "/" + "index.html").normalize().toString();
                } catch (URISyntaxException x) {
                    return "https://studio.example/promo-android-free/index.html";
                }
            }
            return newUrl.replaceFirst("^http:", "https:").replaceFirst("//www\\.", "//");
        }
        return "https://studio.example/promo-android-free/index.html";
    }

    /**
     * Routes a link by scheme. http and https links stay in the WebView, except store web links,
     * which open in a browser. Phone, message and mail links go to ACTION_VIEW, and intent: links
     * are parsed and started if some activity resolves them. Otherwise the browser_fallback_url
     * extra opens in a browser.
     */
    private boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http")) {
            if (url.startsWith("https://play.google.com")) {
                view.stopLoading();
                startBrowser(url);
                return true;
            }
            return false; //Load all http link inside webview
        }
        if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:")
                || url.startsWith("mailto:") || url.startsWith("mms:") || url.startsWith("mmsto:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }

        if (url.startsWith("intent:")) {
            view.stopLoading();
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing component and selector, with the BROWSABLE category added, means a
                // parsed intent: URI cannot name an explicit target. Only activities that accept
                // browsable intents can match.
                intent.setComponent(null);
                intent.setSelector(null);
                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)  {
                    startActivity(intent);
                } else {
                    String newUrl = intent.getStringExtra("browser_fallback_url");
                    startBrowser(newUrl);
                }
            } catch (URISyntaxException ex) {
            }
            // A malformed intent: URI is ignored but still reported as handled, so the WebView
            // does not try to load it.
            return true;
        }

        return false;
    }

    private void startBrowser(String url) {
        // Gets the same BROWSABLE, no-component treatment as parsed intent: links.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        startActivity(intent);
    }

    //clear cache
    public static void deleteCache(Context context) {
        // Any failure while deleting is printed and otherwise ignored.
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first and stops at the first child that cannot be deleted, leaving the rest.
     * It returns false for null or for a path that is neither a file nor a directory.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            // The directory itself is removed last, because File.delete fails on a directory that
            // is not empty.
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    // Fetches the page at the given URL; returns null on failure
    class GetRequest extends AsyncTask<String, Void, String> {
        /**
         * Keeps the failure from doInBackground so the null result has a recorded cause.
         */
        private Exception exception;

        @Override
        protected String doInBackground(String... urls) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                // Only the first URL passed to execute is fetched.
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(urls[0]).openConnection();
                urlConnection.setRequestMethod("GET");
                // A stalled network ends the request instead of holding the waiting UI thread.
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(3000);

                try (BufferedReader reader =
                             new BufferedReader(new InputStreamReader(
                                     urlConnection.getInputStream()))) {

                    String inputLine;
                    // readLine drops line terminators, so the returned page is all the lines
                    // joined with no newlines between them.
                    while ((inputLine = reader.readLine()) != null)
                        stringBuilder.append(inputLine);
                }
                return stringBuilder.toString();

            } catch (Exception e) {
                this.exception = e;
                return null;
            }
        }
    }
}
