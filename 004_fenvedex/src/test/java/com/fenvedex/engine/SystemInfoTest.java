/*
 * Checks that SystemInfo.toLocalMillis adds the default time zone's offset, by loading a fresh
 * copy of SystemInfo while the default zone is fixed at two hours ahead of UTC.
 */
package com.fenvedex.engine;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.TimeZone;

import org.junit.Test;

public class SystemInfoTest {

    /** The offset is taken when the class loads, so the class is loaded afresh in the zone. */
    @Test
    public void localTimeIsAheadOfUtcByTheZoneOffset() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // The zone must be set before the class loads; the finally block restores it for other
        // tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        URL classes = SystemInfo.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent means the already loaded SystemInfo is not reused, so its offset is taken
        // again.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
            Class<?> info = Class.forName(SystemInfo.class.getName(), true, loader);
            // In GMT+02:00, toLocalMillis(0) must give 7,200,000 ms. The call is reflective
            // because the fresh class is not the compiled-against one.
            assertEquals(2 * 3600000L, info.getMethod("toLocalMillis", long.class).invoke(null, 0L));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
