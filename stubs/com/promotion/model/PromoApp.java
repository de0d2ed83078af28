// Stand-in for the cross-promotion client's app entry: the fields the app reads.
package com.promotion.model;

public class PromoApp {

    private final String appId, packageName, name, shortDescription, iconName, bannerName;

    public PromoApp(String appId, String packageName, String name, String shortDescription,
                    String iconName, String bannerName) {
        this.appId = appId;
        this.packageName = packageName;
        this.name = name;
        this.shortDescription = shortDescription;
        this.iconName = iconName;
        this.bannerName = bannerName;
    }

    public String getAppId() {
        return appId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getIconName() {
        return iconName;
    }

    public String getBannerName() {
        return bannerName;
    }
}
