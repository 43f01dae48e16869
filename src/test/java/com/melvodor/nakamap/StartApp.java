package com.melvodor.nakamap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import stubserver.StubServer;

/**
 * The start (README "Start"): the host's part, not a test. It starts the stub server, lets the
 * application class run as Android runs it, points the app at the server through its own server
 * setting 3 (Dev01), grants storage permission as a user would, and opens the launcher
 * {@code Nakamap} (through {@link AppDriver}). After the start and after each step of the file
 * named by {@code -Dsteps=FILE} it prints the activity on top and its visible texts, and writes
 * target/start/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            AppDriver app = new AppDriver().start();
            app.show("start");
            String steps = System.getProperty("steps", "");
            for (String line : steps.isEmpty() ? Collections.<String>emptyList() : Files.readAllLines(Paths.get(steps))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                app.step(line);
                app.settle();
                app.show(line);
            }
        } finally {
            server.stop();
        }
    }
}
