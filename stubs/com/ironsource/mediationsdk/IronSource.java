// Stand-in for the ad SDK's entry point, which no package registry serves. There is no ad network
// here: init and the lifecycle calls do nothing, and every banner load reports a failed load.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.view.ViewGroup;

import com.ironsource.mediationsdk.logger.IronSourceError;

public class IronSource {
    public enum AD_UNIT { BANNER }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        if (banner.getBannerListener() != null) {
            banner.getBannerListener().onBannerAdLoadFailed(new IronSourceError(IronSourceError.ERROR_NO_NETWORK, "no ad network"));
        }
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        if (banner.getParent() instanceof ViewGroup) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
