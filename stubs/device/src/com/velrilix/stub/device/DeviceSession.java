// Stand-in for the phone: the Robolectric session in which the device console runs the app.
package com.velrilix.stub.device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Run by {@link Device} through JUnit: reads commands from standard input, prints the screen after each. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = PhoneGeocoder.class)
public class DeviceSession {

    @Test
    public void run() throws Exception {
        PrintStream out = System.out;
        boolean echo = System.console() == null;
        Console console = new Console(new Host());
        out.print(console.start());
        out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (echo) out.println("> " + line);
            if (line.trim().equals("quit")) break;
            out.print(console.run(line));
            out.flush();
        }
    }
}
