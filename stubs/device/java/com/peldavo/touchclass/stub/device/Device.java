/*
 * Device stand-in: plays the user's and the phone's part when the program is started under Robolectric (the host).
 * It starts the backend stand-in, applies the app's own develop-domain setting, launches the manifest's launcher
 * activity with the intent a launcher sends, then reads steps and after each one prints the screen it reached:
 *   click <id>        performClick on the view with that id name (a showing dialog first, then the activity)
 *   type <id> <text>  setText on that view
 *   back              the back key (a showing dialog first)
 *   wait <ms>         lets that much time pass on the main looper
 *   shot <file>       saves a PNG of the screen
 * Steps come from the file named as the first argument, or from stdin. Activities that the app starts are created
 * the way the system would, results go back to the caller, and finished ones are taken off the stack.
 */
package com.peldavo.touchclass.stub.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Device {
    public static final String STEPS = "device.steps";

    public static void main(String[] args) throws Exception {
        List<String> steps = new ArrayList<>();
        if (args.length > 0) {
            steps.addAll(Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8));
        } else if (System.console() == null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) steps.add(line);
        }
        File file = File.createTempFile("steps", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), steps, StandardCharsets.UTF_8);
        System.setProperty(STEPS, file.getAbsolutePath());
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
