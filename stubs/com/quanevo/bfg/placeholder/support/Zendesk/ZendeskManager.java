package com.quanevo.bfg.placeholder.support.Zendesk;

import android.util.Log;

/**
 * Stand-in for the wrapper around the Zendesk support SDK, which no registry here serves: it only
 * logs the support request it would open.
 */
public class ZendeskManager {
    private static final ZendeskManager instance = new ZendeskManager();

    public static ZendeskManager getInstance() {
        return instance;
    }

    public static void show(String customFields, String tags) {
        Log.i("ZendeskManager", "Support request: fields " + customFields + ", tags " + tags);
    }
}
