/*
 * Counts each fresh launch under startcount in the private "game" preferences and at once starts
 * the MoreGames screen. It also offers itself and those preferences statically, plus screen-shape
 * and installed-package helpers for other code to query. onCreate must run before getGameActivity
 * or m_SharedPreferences are used, because both are set only there. The count and the MoreGames
 * start are skipped when the activity is rebuilt from saved state, so recreating it neither counts
 * a launch nor reopens the screen.
 */
package com.quanevo.bfg.placeholder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.quanevo.bfg.placeholder.UI.MoreGames;

/**
 * The launcher: counts each launch in startcount and opens the More Games screen. It has no game
 * screen beyond that.
 */
public class GameActivity extends AppCompatActivity {
    /**
     * Holds the most recently created instance; it stays null until the first onCreate.
     */
    private static GameActivity gameActivity;
    public static SharedPreferences m_SharedPreferences;
    private boolean isMoreGamesCacheReady;

    public static GameActivity getGameActivity() {
        return gameActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameActivity = this;
        m_SharedPreferences = getSharedPreferences("game", MODE_PRIVATE);
        // A null bundle means a fresh start rather than a recreation. With no stored value the
        // count becomes 0 + 1 = 1.
        if (savedInstanceState == null) {
            int startCount = m_SharedPreferences.getInt("startcount", 0) + 1;
            m_SharedPreferences.edit().putInt("startcount", startCount).apply();
            startActivity(new Intent(this, MoreGames.class));
        }
    }

    public DisplayMetrics getMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /** How many of the maker's other games are installed. */
    public int getInstalledGames() {
        int count = 0;
        // Flags 0 ask for no extra package details, since only the names are read.
        for (PackageInfo info : getPackageManager().getInstalledPackages(0)) {
            // Excludes this app's own package, so installing com.quanevo.tiles next to this app
            // gives 1.
            if (info.packageName.startsWith("com.quanevo.") && !info.packageName.equals(getPackageName())) {
                count++;
            }
        }
        return count;
    }

    private boolean isLargeScreen() {
        DisplayMetrics metrics = getMetrics();
        // Compares the smallest side in dp with 600. For example, 1024x768 px at density 1 gives
        // 768 dp, which counts as large.
        return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density >= 600;
    }

    private float getSideRatio() {
        DisplayMetrics metrics = getMetrics();
        // Long side over short side, so 1024x768 gives about 1.33 and 1280x800 gives 1.6.
        return (float) Math.max(metrics.widthPixels, metrics.heightPixels)
                / Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /** A 4:3-like tablet. */
    public boolean isTablet() {
        // With isTabletWide this splits large screens at 1.5, so a large screen is exactly one of
        // the two, and a small one is neither.
        return isLargeScreen() && getSideRatio() < 1.5f;
    }

    public boolean isTabletWide() {
        return isLargeScreen() && getSideRatio() >= 1.5f;
    }

    public void setIsMoreGamesCacheReady(boolean isMoreGamesCacheReady) {
        this.isMoreGamesCacheReady = isMoreGamesCacheReady;
    }

    /** Locks the game again by clearing its stored unlocked state; it never unlocks. */
    public void deUnlockGame() {
        // Removing the key, instead of storing false, leaves contains("unlocked") false
        // afterwards.
        m_SharedPreferences.edit().remove("unlocked").apply();
    }
}
