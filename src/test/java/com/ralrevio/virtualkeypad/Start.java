/*
 * Boots the app in Robolectric, walks through up to ten screens it launches and prints each one's
 * visible text, logging in once when credentials are given. main hands its arguments to Screens
 * through a system property, because JUnitCore creates the test class itself. Screens.start builds
 * each activity and calls settle to let pending work finish and pick up the next started intent.
 * print dumps the view tree, and accept clears a terms dialog that may appear after login.
 */
package com.ralrevio.virtualkeypad;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.cloud.CloudServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric with the stand-in cloud up: VirtualKeypadApplication, then the
 * manifest's launcher activity, following each screen it opens and printing what it shows.
 * Arguments "EMAIL PASSWORD" are typed into the login screen when it shows.
 * Robolectric gives an Android environment only through its JUnit runner, so main runs Screens.
 */
public class Start {
    public static void main(String[] args) {
        // Joining and trimming means no arguments gives an empty string, which start reads as no
        // login.
        System.setProperty("start.args", String.join(" ", args).trim());
        Result result = new JUnitCore().run(Screens.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when the single test passed, so a failure inside start is
        // visible to a calling script.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screens {
        @Test
        public void start() throws Exception {
            CloudServer.ensureStarted();
            Application app = RuntimeEnvironment.getApplication();
            // A phone always has an id; Robolectric's has none until one is set.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1d0c2e9a7b4e13");
            // Splitting on single spaces means login is used only with exactly two tokens; a
            // password containing a space gives more tokens and login is skipped.
            String[] login = System.getProperty("start.args", "").isEmpty()
                    ? new String[0] : System.getProperty("start.args").split(" ");
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The loop ends when settle reports no new activity, or after ten screens so a
            // redirect cycle cannot run forever.
            for (int screen = 0; intent != null && screen < 10; screen++) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type =
                        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                // Settling before printing lets answered requests fill the screen first; its
                // result decides whether the loop continues.
                intent = settle(app);
                System.out.println("== " + type.getSimpleName());
                print(activity.getWindow().getDecorView(), "  ");
                // The latest dialog may belong to an earlier screen, so isShowing keeps dismissed
                // ones from being printed.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("== dialog");
                    print(dialog.getWindow().getDecorView(), "  ");
                }
                if (intent == null && login.length == 2 && activity.findViewById(R.id.login_button) != null) {
                    ((TextView) activity.findViewById(R.id.email)).setText(login[0]);
                    ((TextView) activity.findViewById(R.id.password)).setText(login[1]);
                    activity.findViewById(R.id.login_button).performClick();
                    // Clearing the credentials keeps them from being typed into a later login
                    // screen.
                    login = new String[0];
                    intent = settle(app);
                    Dialog eula = ShadowDialog.getLatestDialog();
                    if (intent == null && eula != null && eula.isShowing()) {
                        System.out.println("== terms: accepted");
                        accept(eula);
                        intent = settle(app);
                    }
                    if (intent == null) {
                        System.out.println("== " + type.getSimpleName() + " after log in");
                        print(activity.getWindow().getDecorView(), "  ");
                    }
                }
            }
        }

        /** Runs the main looper while the app's requests are answered; returns the next screen. */
        static Intent settle(Application app) throws InterruptedException {
            // Each round runs queued main-thread tasks, then sleeps 50 ms so background replies
            // can arrive; 60 rounds wait about three seconds before giving up with null.
            for (int i = 0; i < 60; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null) {
                    // Idling again runs tasks posted together with the start request before the
                    // next activity is built.
                    shadowOf(Looper.getMainLooper()).idle();
                    return next;
                }
                Thread.sleep(50);
            }
            return null;
        }

        /** Checks the dialog's check box and presses its positive button. */
        static void accept(Dialog dialog) {
            View root = dialog.getWindow().getDecorView();
            // Every touchable check box is clicked, which toggles it, so one that was already
            // checked ends up unchecked.
            for (View view : root.getTouchables()) {
                if (view instanceof android.widget.CheckBox) view.performClick();
            }
            // button1 is the platform id of an AlertDialog's positive button; without it nothing
            // is pressed.
            View ok = root.findViewById(android.R.id.button1);
            if (ok != null) ok.performClick();
        }

        static void print(View view, String indent) {
            // An invisible or gone view hides its whole subtree, so none of its children are
            // printed.
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                CharSequence hint = ((TextView) view).getHint();
                // Text wins over the hint; the hint is printed in brackets only when the text is
                // empty.
                if (text.length() > 0) System.out.println(indent + text);
                else if (hint != null && hint.length() > 0) System.out.println(indent + "[" + hint + "]");
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Children get the same indent, so nested views print as a flat list in
                // depth-first order.
                for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
            }
        }
    }
}
