/*
 * Device stand-in, the run itself (see Device): under Robolectric it starts the program from its launcher, plays the
 * steps and prints each screen reached, saving a PNG of it. Not a test of the suite: Device.main runs it (README).
 */
package com.peldavo.touchclass.stub.device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        String path = System.getProperty(Device.STEPS);
        List<String> steps = path == null ? new ArrayList<>() : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
        File shots = new File(System.getProperty("device.shots", "target/screens"));
        shots.mkdirs();
        Device device = Device.start();
        int n = 0;
        System.out.print(device.screen("start"));
        device.shot(new File(shots, String.format("%02d.png", n)));
        for (String step : steps) {
            step = step.trim();
            if (step.isEmpty() || step.startsWith("#")) continue;
            System.out.print(device.step(step));
            if (device.closed()) break;
            device.shot(new File(shots, String.format("%02d.png", ++n)));
        }
        device.stop();
    }
}
