/*
 * Checks that debug lines reach the log file only while dev mode is on, while info lines always
 * do.
 */
package cn.uc.gamesdk.sa.logs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkLogTest {
    @Test
    public void debugLinesReachTheFileOnlyInDevMode() throws Exception {
        // A cache subdirectory; SdkLog creates it on the first write.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ucgamesdk");
        SdkLog.setLogPath(dir.getPath());
        SdkLog.setDevMode(false);
        SdkLog.debug("Test", "run", "hidden line");
        SdkLog.info("Test", "run", "info line");
        SdkLog.setDevMode(true);
        SdkLog.debug("Test", "run", "debug line");
        // All three calls have run by now, because SdkLog writes the file synchronously.
        String log = new String(Files.readAllBytes(new File(dir, SdkLog.LOG_FILE_NAME).toPath()), StandardCharsets.UTF_8);
        assertFalse(log, log.contains("hidden line"));
        assertTrue(log, log.contains("info line") && log.contains("debug line"));
    }
}
