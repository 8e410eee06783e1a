/*
 * Runs the whole app in one Robolectric test and prints what it shows. An AppRunner launches the
 * launcher intent, or the deep-link intent when app.link is set. The test waits for the screen to
 * settle, then prints the activity's class and its texts. Each step from app.steps is performed
 * through the same runner, then settled and printed again, so every step acts on the screen the
 * one before it left. A final screenshot goes to target/start.png, and the runner is stopped last.
 */
package com.valrorio.appviewer;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: starts the app from its manifest's launcher under Robolectric, against
 * the stand-ins from stubs/, and prints the activity that shows, its texts, and a screenshot's path.
 * -Dapp.link=<uri> starts it from a deep link instead; -Dapp.steps="tap:Continue|type:email=x|back" then acts
 * on the screens in turn (see AppRunner.perform) and prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The qualifiers are set before the runner is built or anything is launched, so the first
        // screen is already laid out with them.
        if (System.getProperty("app.qualifiers") != null) {
            // e.g. -Dapp.qualifiers=h800dp: a taller phone, so more of a list shows at once
            org.robolectric.RuntimeEnvironment.setQualifiers(System.getProperty("app.qualifiers"));
        }
        AppRunner runner = new AppRunner();
        System.out.println("Stand-in server: " + runner.server.baseUrl());
        // System.getProperty returns null when app.link is unset, and launcherIntent receives that
        // null as it is.
        runner.launch(runner.launcherIntent(System.getProperty("app.link")));
        // app.settle is the wait in milliseconds and defaults to 20000; Long.getLong also falls
        // back to 20000 when the property is not a number.
        Activity activity = runner.settle(Long.getLong("app.settle", 20000));
        show(activity);
        String steps = System.getProperty("app.steps", "");
        int shots = 0;
        // An empty app.steps gives no steps at all; splitting an empty string would instead give
        // one empty step.
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\\|")) {
            System.out.println("> " + step);
            try {
                runner.perform(step);
            } catch (RuntimeException e) {
                // Boolean.getBoolean is true only for the text "true" in any case, so by default
                // the first failing step ends the run. With app.keepGoing the failure is printed,
                // and the screen is still settled and shown.
                if (!Boolean.getBoolean("app.keepGoing")) {
                    throw e;
                }
                System.out.println("! step failed: " + e);
            }
            activity = runner.settle(Long.getLong("app.settle", 20000));
            show(activity);
            // shots counts steps only, so files are numbered in step order: the third step writes
            // step-3.png.
            if (System.getProperty("app.shots") != null) {
                // -Dapp.shots=<dir>: a screenshot after each step, <dir>/step-<n>.png
                AppRunner.screenshot(activity, new File(System.getProperty("app.shots"), "step-" + (++shots) + ".png"));
            }
        }
        // This screenshot is taken after all steps, of whichever activity the last settle
        // returned.
        File shot = new File("target/start.png");
        AppRunner.screenshot(activity, shot);
        System.out.println("Screenshot: " + shot.getAbsolutePath());
        // stop comes after every print and screenshot, because those still read the runner's
        // screens.
        runner.stop();
    }

    /**
     * Prints the activity's class, then each text AppRunner.texts finds in it, one per line and
     * indented.
     */
    private static void show(Activity activity) {
        System.out.println("Activity shown: " + activity.getClass().getName());
        for (String text : AppRunner.texts(activity)) {
            System.out.println("  text: " + text);
        }
    }
}
