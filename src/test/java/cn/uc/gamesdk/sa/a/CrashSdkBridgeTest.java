/*
 * Checks the crash bridge's log files in the app's files directory. An uncaught exception on a
 * game thread leaves one log, which the next init uploads to a local HTTP receiver and then
 * deletes. A custom log is written while the SDK is initialised, but not after exit.
 */
package cn.uc.gamesdk.sa.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.uc.gamesdk.sa.SdkTestBase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CrashSdkBridgeTest extends SdkTestBase {

    private File[] logs() {
        File[] logs = new File(activity.getFilesDir(), CrashSdkBridge.LOG_DIR_NAME).listFiles();
        // listFiles returns null when the directory is missing; that is counted here as zero logs.
        return logs == null ? new File[0] : logs;
    }

    @Test
    public void aCrashIsLoggedAndSentByTheNextInit() throws Exception {
        // The build's hosts file points the upload URL's host at this machine.
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // A local HTTP server whose /upload handler queues each request body as UTF-8 text.
        HttpServer receiver = HttpServer.create(new InetSocketAddress(8012), 0);
        receiver.createContext("/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // -1 means the response has no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        receiver.start();
        try {
            init("1001");
            Thread game = new Thread(new Runnable() {
                @Override
                public void run() {
                    // An uncaught exception on this thread is what the crash bridge records.
                    throw new IllegalStateException("the game crashed");
                }
            });
            game.start();
            game.join();
            // join returns after the uncaught exception has been handled, so the log already
            // exists when counted.
            assertEquals(1, logs().length);
            sdk.exit(activity, new Answers());

            init("1001");
            String log = received.poll(10, TimeUnit.SECONDS);
            assertNotNull("no upload", log);
            // The upload carries the game id as "extra: 1001" together with the exception message;
            // the log file is removed once it has been sent.
            assertTrue(log, log.contains("extra: 1001") && log.contains("the game crashed"));
            assertEquals(0, logs().length);
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            receiver.stop(0);
        }
    }

    @Test
    public void addCustomLogWritesALogAndDoesNothingAfterExit() throws Exception {
        init("1001");
        CrashSdkBridge.addCustomLog("level 3 loaded");
        File[] logs = logs();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        // Custom logs get the ucgamesasdk_custom_ name prefix and carry the package name as
        // extra1.
        assertTrue(log, logs[0].getName().startsWith("ucgamesasdk_custom_") && log.contains("level 3 loaded")
                && log.contains("extra1: " + activity.getPackageName()));

        sdk.exit(activity, new Answers());
        CrashSdkBridge.addCustomLog("after exit");
        // After exit the call writes nothing, so the count stays at 1.
        assertEquals(1, logs().length);
    }
}
