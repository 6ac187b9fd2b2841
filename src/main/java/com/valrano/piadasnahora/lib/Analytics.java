/*
 * Records a search as one info log line holding the query as given; a null query is logged as
 * "Pesquisa: null".
 */
package com.valrano.piadasnahora.lib;

import android.util.Log;

/**
 * The app's analytics events. No analytics service is served here, so each event is written to the
 * log instead of being sent.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void eventSearch(String q) {
        Log.i(TAG, "Pesquisa: " + q);
    }
}
