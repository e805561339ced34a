/*
 * Enumerates the app brands, each naming by fully qualified string the provider classes that the
 * factories in this package load by reflection for icons, join and login screens, and partner
 * parameters. The strings are only resolved later, so a misspelled name surfaces at runtime, when
 * the factory logs an error and falls back to its default.
 */
package com.lantanix.android.branding;

/**
 * Enum class used to differentiate between Hightail and the white label apps. Each enum entry can
 * be used to switch the behavior between the different apps.
 */
public enum Brand {

    HIGHTAIL(
            "com.lantanix.android.branding.hightail.HightailIconProvider",
            "com.lantanix.android.branding.hightail.HightailJoinProvider",
            "com.lantanix.android.branding.hightail.HightailLoginProvider",
            "com.lantanix.android.branding.hightail.HightailParamProvider"
    ),
    /**
     * Later constants may reuse the first one's class names because enum constants are constructed
     * in declaration order, so the first is fully built by then.
     */
    KASPERSKY(
            HIGHTAIL.getIconProviderClass(),
            "com.lantanix.android.branding.kaspersky.KasperskyJoinProvider",
            "com.lantanix.android.branding.kaspersky.KasperskyLoginProvider",
            "com.lantanix.android.branding.kaspersky.KasperskyParamProvider"
    ),
    /**
     * Reuses the first constant's icon and partner param classes; only the join and login classes
     * differ.
     */
    HT4L(
            HIGHTAIL.getIconProviderClass(),
            "com.lantanix.android.branding.ht4l.LenovoJoinProvider",
            "com.lantanix.android.branding.ht4l.LenovoLoginProvider",
            HIGHTAIL.getPartnerParamProviderClass() // Same as Hightail
    );

    private final String iconProviderClass;
    private final String joinProviderClass;
    private final String loginProviderClass;
    private final String partnerParamProviderClass;

    private Brand(String iconProviderClass, String joinProviderClass, String loginProviderClass,
                  String partnerParamProviderClass) {
        this.iconProviderClass = iconProviderClass;
        this.joinProviderClass = joinProviderClass;
        this.loginProviderClass = loginProviderClass;
        this.partnerParamProviderClass = partnerParamProviderClass;
    }

    public String getIconProviderClass() {
        return iconProviderClass;
    }

    public String getJoinProviderClass() {
        return joinProviderClass;
    }

    public String getLoginProviderClass() {
        return loginProviderClass;
    }

    public String getPartnerParamProviderClass() {
        return partnerParamProviderClass;
    }
}
