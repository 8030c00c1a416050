package app.util;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @After
    public void logOff() {
        // Logging settings are static; switching them off keeps file logging out of later tests.
        Logger.configure(false, false, false);
    }

    @Test
    public void writesToItsFileWhenFileLoggingIsOn() throws Exception {
        File file = new File(ContextHolder.appContext.getCacheDir(), "log.txt");
        Logger.configure(false, true, true);

        Logger.info("LoggerTest", "to the file");

        // The line may reach the file after info returns, so the file is polled for up to 5 s.
        long deadline = System.currentTimeMillis() + 5000;
        while (!(file.exists() && new String(Files.readAllBytes(file.toPath())).contains("LoggerTest: to the file"))) {
            assertTrue("no log line in " + file, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
