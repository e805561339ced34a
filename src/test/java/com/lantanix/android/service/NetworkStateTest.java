/*
 * Checks that losing the connection sends each transfer service a start command asking it to
 * pause, that losing it again sends nothing, and that regaining it sends each one a resume. The
 * connect helper empties the queue of services started so far, changes the connection, then
 * gathers the new start commands keyed by short class name. Each assertion therefore sees only the
 * commands caused by that one change.
 */
package com.lantanix.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lantanix.android.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Changes the connection as the system does and answers, per transfer service, whether its start command pauses. */
    private Map<String, Boolean> connect(boolean connected) {
        // The empty loop throws away every start recorded before the change, so older commands
        // cannot mix into the result.
        while (shadowOf(app).getNextStartedService() != null) { }
        Device.connect(connected);
        Map<String, Boolean> commands = new TreeMap<String, Boolean>();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // A command without the pause extra reads as false, so it counts as a resume.
            commands.put(started.getComponent().getShortClassName(), started.getBooleanExtra("pause", false));
        }
        return commands;
    }

    @Test
    public void losingTheConnectionPausesTheTransfersAndRegainingItResumesThem() {
        Map<String, Boolean> paused = new TreeMap<String, Boolean>();
        paused.put(".service.DownloadService", true);
        paused.put(".service.SendService", true);
        paused.put(".service.UploadService", true);
        assertEquals(paused, connect(false));
        // A second loss while already disconnected yields an empty map, meaning no service was
        // started again.
        assertEquals(0, connect(false).size());

        Map<String, Boolean> resumed = new TreeMap<String, Boolean>(paused);
        resumed.replaceAll((service, pause) -> false);
        assertEquals(resumed, connect(true));
    }
}
