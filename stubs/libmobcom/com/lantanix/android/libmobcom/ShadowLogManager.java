// Stands in for libMobCom's log (com.lantanix.android.mobcom.MobCom.LogManager's native methods):
// lines go to mobcom.log in the client's documents folder.
package com.lantanix.android.libmobcom;

import com.lantanix.android.mobcom.MobCom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Implements(value = MobCom.LogManager.class, isInAndroidSdk = false)
public class ShadowLogManager {
    @RealObject
    private MobCom.LogManager real;

    @Implementation
    protected synchronized void log(String logMessage) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter out = new FileWriter(getLogFilePath(), true)) {
            out.write(time + " " + logMessage + "\n");
        } catch (IOException e) {
            // a log line that cannot be written is dropped
        }
    }

    @Implementation
    protected String getLogFilePath() {
        MobCom mobCom = ReflectionHelpers.getField(real, "this$0");
        return mobCom.getClientCB().getDocsDirPath() + "/mobcom.log";
    }
}
