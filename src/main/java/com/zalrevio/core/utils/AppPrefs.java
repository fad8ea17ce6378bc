/*
 * Declares the app's persisted settings as getter and setter pairs. The @AllFavor annotation lets
 * a backing implementation be obtained at runtime, as DaemonAtyHelper does through
 * PrefsHelper.getPrefs(AppPrefs.class), so callers never handle preference keys themselves.
 */
package com.zalrevio.core.utils;

import com.cocosw.favor.AllFavor;
import com.cocosw.favor.Default;

@AllFavor
public interface AppPrefs {

    void setAdsPath(String adsPath);

    String getAdsPath();

    void setAdsConfig(String adsConfig);

    String getAdsConfig();

    int getGuideValue();

    void setGuideValue(int num);

    /**
     * Reads as true until a value has been stored, like the X5 and Sentry flags below.
     */
    @Default("true")
    boolean isOpenSplash();

   void setOpenSplash(boolean open);

    @Default("true")
    boolean isUseX5Engine();

    void setUseX5Engine(boolean enable);

    boolean isX5Install();

    void setX5Install(boolean install);

    /**
     * Reads -1 until a zoom value has been set.
     */
    @Default("-1")
    int getWebTextZoom();

    void setWebTextZoom(int value);

    String getLocalWebVersion();

    void setLocalWebVersion(String value);

    @Default("true")
    boolean isOpenSentry();

    void setOpenSentry(boolean enable);

    void setSentryInfo(boolean isAppLocation);

    boolean isSentryInfo();

    void setDebugUrl(String url);

    @Default("")
    String getDebugUrl();

    String getBusinessID();

    void setBusinessID(String businessID);

}
