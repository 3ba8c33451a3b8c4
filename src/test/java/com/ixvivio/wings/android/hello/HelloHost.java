/*
 * Runs Hello under Robolectric as a JUnit test so a person can drive it by hand from the console.
 * Each pass of the loop acts on the line read at the end of the previous pass, then sleeps, drains
 * the main looper and prints the labels, the button states and the log. The screen is always read
 * from the controller's current activity, because a rotate replaces it. The loop runs until
 * standard input ends; nothing is asserted.
 */
package com.ixvivio.wings.android.hello;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start (mvn -q test-compile exec:java): runs Hello in Robolectric and reads standard input a
 * line at a time: a button's id taps it, "rotate" recreates the activity, "online" / "offline"
 * changes the network and sends the connectivity broadcast, an empty line refreshes. The screen
 * is printed after each line.
 */
@RunWith(RobolectricTestRunner.class)
public class HelloHost {
    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so the first screen printed
        // is the resumed one.
        ActivityController<Hello> controller = Robolectric.buildActivity(Hello.class).setup();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        // Starting empty sends the first pass to the refresh case, so the initial screen is
        // printed before any input is read.
        String line = "";
        do {
            // Fetched again on every pass because recreate() leaves a new Hello instance behind
            // the controller.
            Hello hello = controller.get();
            if (line.equals("rotate")) {
                controller.recreate();
            } else if (line.equals("online") || line.equals("offline")) {
                // A null active network is what offline means here; online installs a connected
                // Wi-Fi NetworkInfo, and either way the broadcast below lets the activity react.
                shadowOf((ConnectivityManager) hello.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .setActiveNetworkInfo(line.equals("offline") ? null : ShadowNetworkInfo.newInstance(
                                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                                true, NetworkInfo.State.CONNECTED));
                hello.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            } else if (!line.isEmpty()) {
                // getIdentifier gives 0 for a name that is no id resource, and no view in the
                // layout carries that id, so a mistyped name reaches the "No button" case.
                View button = hello.findViewById(
                        hello.getResources().getIdentifier(line, "id", hello.getPackageName()));
                if (button == null) {
                    System.out.println("No button " + line);
                } else if (button.isEnabled()) {
                    button.performClick();
                }
            }
            // The server thread posts its changes to the main looper a moment later.
            Thread.sleep(200);
            // Runs everything queued on the main looper, including what the server thread posted
            // during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
            hello = controller.get();
            System.out.println("IP " + text(hello, R.id.text_view_ip) + "  port " + text(hello, R.id.text_view_port)
                    + " " + text(hello, R.id.text_view_is_connected)
                    + "  start_thread " + (hello.findViewById(R.id.start_thread).isEnabled() ? "on" : "off")
                    + "  stop_thread " + (hello.findViewById(R.id.stop_thread).isEnabled() ? "on" : "off"));
            System.out.println(text(hello, R.id.text_view));
        } while ((line = input.readLine()) != null);
    }

    /**
     * Fails with an exception if the id is not a TextView in the current layout.
     */
    private static String text(Hello hello, int id) {
        return ((TextView) hello.findViewById(id)).getText().toString();
    }
}
