package com.lantanix.android.util;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * ACRA report sender named for HockeyApp. HockeyApp's crash service cannot be reached from this
 * build, so this sender sends nothing anywhere: it only writes the report, in HockeyApp's crash
 * log layout, to the app log (see Log), where it stays on the device.
 */
public class HockeyAppCrashReportSender implements ReportSender {
    private static final String TAG = HockeyAppCrashReportSender.class.getSimpleName();

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        String log = "Package: " + report.getProperty(ReportField.PACKAGE_NAME) + "\n"
                + "Version: " + report.getProperty(ReportField.APP_VERSION_CODE)
                + " (" + report.getProperty(ReportField.APP_VERSION_NAME) + ")\n"
                + "Android: " + report.getProperty(ReportField.ANDROID_VERSION) + "\n"
                + "Manufacturer: " + report.getProperty(ReportField.BRAND) + "\n"
                + "Model: " + report.getProperty(ReportField.PHONE_MODEL) + "\n"
                + "Date: " + report.getProperty(ReportField.USER_CRASH_DATE) + "\n"
                + "Comment: " + report.getProperty(ReportField.USER_COMMENT) + "\n\n"
                + report.getProperty(ReportField.STACK_TRACE);
        Log.e(TAG, "Crash report kept locally, not sent:\n" + log);
    }
}
