// Stand-in for the phone: starts the app under Robolectric and reads the user's commands from standard input.
package com.velrilix.stub.device;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Entry point of stubs/device/run. Robolectric is driven from JUnit, so this runs {@link DeviceSession}
 * in this process; standard input and output stay the terminal's. Commands: see {@link Console#HELP}.
 */
public class Device {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(DeviceSession.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
