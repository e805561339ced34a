package com.lantanix.android;

import com.lantanix.android.branding.Brand;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String FLAVOR = "hightail";
    public final static int VERSION_CODE = 902;
    public final static String VERSION_NAME = "3.1.0.1.902";
    public final static String BUILD_TYPE = "release";
    public static final Brand BRAND = Brand.HIGHTAIL;
    public static final String HOCKEYAPP_APP_ID = "HOCKEYAPP_APP_ID_PLACEHOLDER";
    public static final String LICENSE_KEY = "LICENSE_KEY_PLACEHOLDER";
    public static final String IAP_PUBLIC_KEY_1 = "LiYkbDAFND0nCQ8YHEUIKV0FXyslMiorbzggNjI0ViUkPWcjLQM5LCg1Ji4GQyEfLBFSCk8sLFcRDQ8VJSwNMDxZASNAPzsLWywgOEYwAlE+CgQQNj4eRx8+Qz8oVy8hOXo0Kh41JT4OKBw9SyM1JEpWIiE6IF0ZBwk+JRtTElcAYlYLLwtOJhczLEtSHAAeDRFcKVwqXjYrFx8kNgodJUs7VjMRBR8RVz0keA0rORktBSgBJl0HBQAZOwM8W1gcQRcIHA==";
    public static final String IAP_PUBLIC_KEY_2 = "TFMQDC86YGEXMWEgWxshCAI1Mw8iUSgIBQ8eG00KYHk/AAkPA1cRPAJuC3cnYhoXWytgfg8OLnwTbhEvJAMjFBQfHhkEIDElSnQKeTseNiRDBxw/IC0xeA0IKgsvNjUWOTthAEEeJDgvGyMccBI5BSUYCjtcF0g+fyUzPh4DZAZpfhsdQDc2egJUOAMcAQASXA4sBldcKHsWF1IFbBVUJCQODX8zIBAcBT09IBclBywpNhYUJkcmE2JwFXUCFA8IMmkqAQ==";
    public static final boolean APPSFLYER_ENABLED = true;
    public static final String PACKAGE_NAME = "com.lantanix.android";
}
