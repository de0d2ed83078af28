// Stand-in for the cross-promotion client's interstitial entry; the app only passes the list on.
package com.promotion.model;

public class PromoAd {
}
