// Stand-in for the cross-promotion client: the promotion server can't be had here. Each load is
// answered through the listener with the apps and ads that serve() placed in it (none otherwise),
// and a click is only logged.
package com.promotion.api;

import android.content.Context;
import android.util.Log;

import com.promotion.model.PromoAd;
import com.promotion.model.PromoApp;

import java.util.ArrayList;
import java.util.List;

public class PromoLoader {

    private static List<PromoApp> servedApps = new ArrayList<PromoApp>();
    private static List<PromoAd> servedAds = new ArrayList<PromoAd>();

    private final Listener listener;

    public interface Listener {
        void onAppListLoaded(String apiErrorMessage, ArrayList<PromoApp> appAdList);

        void onAdListLoaded(String apiErrorMessage, ArrayList<PromoAd> interstitialAdList, String cacheKey);

        void onStatus(boolean status);
    }

    /** What the following loads answer with, in place of the server's lists. */
    public static void serve(List<PromoApp> apps, List<PromoAd> ads) {
        servedApps = apps;
        servedAds = ads;
    }

    public PromoLoader(Context context, Listener listener) {
        this.listener = listener;
    }

    public void loadAppList(String lasAppId) {
        listener.onAppListLoaded(null, new ArrayList<PromoApp>(servedApps));
    }

    public void loadAdList(String lasAppId) {
        listener.onAdListLoaded(null, new ArrayList<PromoAd>(servedAds), lasAppId);
    }

    public void trackClick(String lasAppId, String appId, String placement) {
        Log.i("PromoLoader", "click on " + appId + " from " + lasAppId + " at " + placement);
    }
}
