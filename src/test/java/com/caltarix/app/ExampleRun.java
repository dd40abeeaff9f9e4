package com.caltarix.app;

import android.content.pm.ApplicationInfo;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: the hosts' part under Robolectric, driven by a script of steps (one per line; lines
 * starting with # are skipped). Not a test (surefire's default includes skip it); run it with
 * <pre>mvn -B -q test -Dtest=ExampleRun -Dexample.script=FILE -Dsurefire.failIfNoSpecifiedTests=false</pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        Host host = new Host(System.out::println);
        // A debug build, as a developer runs it: the build marks the app debuggable (simulate_drop needs it).
        host.app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        for (String line : Files.readAllLines(Path.of(System.getProperty("example.script")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            host.run(line);
        }
    }
}
