// Stand-in for the ad SDK's banner size, which no package registry serves.
package com.ironsource.mediationsdk;

public class ISBannerSize {
    public static final ISBannerSize SMART = new ISBannerSize();
}
