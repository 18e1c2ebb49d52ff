package com.sydalor.sps;

import java.io.File;
import java.nio.file.Files;

/**
 * Points sps.home of a unit-test JVM at a new temporary folder once, before anything reads it,
 * so the data delegator creates its database there.
 */
public final class TestHome {

    private static File home;

    public static synchronized File get() {
        if (home == null) {
            try {
                home = Files.createTempDirectory("sps-test-home").toFile();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(SPS.SPS_HOME, home.getPath());
            Runtime.getRuntime().addShutdownHook(new Thread(() -> org.apache.commons.io.FileUtils.deleteQuietly(home)));
        }
        return home;
    }
}
