/*
 * Tests Hello under Robolectric: each test builds and resumes a fresh activity after faking a
 * Wi-Fi address, taps buttons by id, and changes connectivity through the shadow
 * ConnectivityManager plus a broadcast. Server tests talk to the real server over loopback sockets
 * on Hello.SERVERPORT. The server thread posts its log lines to the main looper, so waitFor polls
 * by sleeping and idling that looper until the text shows. Because Hello.serverThread is static
 * and outlives the activity, stopServer stops and joins it after every test so the next test can
 * bind the port again. The bandwidth test instead sets Hello's static counters directly and runs a
 * MyTimerTask by hand.
 */
package com.ixvivio.wings.android.hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class HelloTest {
    /**
     * click() reads the activity from here, so it always reaches the current instance even after
     * recreate().
     */
    private ActivityController<Hello> controller;
    /**
     * Must be reassigned after recreate(), since text(), assertButtons and setNetwork all read
     * this field.
     */
    private Hello hello;

    @Before
    public void open() throws IOException {
        // Set before setup() so the IP label shows this address once the activity has been
        // created.
        setWifiAddress("192.168.1.23");
        controller = Robolectric.buildActivity(Hello.class).setup();
        hello = controller.get();
    }

    @After
    public void stopServer() throws InterruptedException {
        // Clicked even when no server runs, so every test leaves the port free.
        click(R.id.stop_thread);
        if (Hello.serverThread != null) {
            // Waits at most 5 s; if the thread is still alive then, the test carries on
            // regardless.
            Hello.serverThread.join(5000);
        }
    }

    @Test
    public void screenOpens() {
        assertEquals("192.168.1.23", text(R.id.text_view_ip));
        assertEquals("--", text(R.id.text_view_port));
        assertConnectionLabel(" DISCONNECTED", R.color.colorAccent);
        assertButtons(true);
    }

    @Test
    public void connectionLabelFollowsBroadcastsWhileResumed() throws IOException {
        // Changed after setup; the label only shows it after the next CONNECTED broadcast, as the
        // assertion on the IP below checks.
        setWifiAddress("10.0.0.7");
        setNetwork(true);
        assertConnectionLabel(" CONNECTED", R.color.colorMyGreen);
        assertEquals("5001", text(R.id.text_view_port));
        assertEquals("10.0.0.7", text(R.id.text_view_ip));

        setNetwork(false);
        assertConnectionLabel(" DISCONNECTED", R.color.colorAccent);
        assertEquals("--", text(R.id.text_view_port));

        // After pause the broadcast no longer changes the label, so it is still DISCONNECTED.
        controller.pause();
        setNetwork(true);
        assertConnectionLabel(" DISCONNECTED", R.color.colorAccent);
    }

    @Test
    public void startListensOnServerPort() throws Exception {
        click(R.id.start_thread);
        waitFor("Server started.");
        assertButtons(false);
        connect().close();
    }

    @Test
    public void measuresAClientThenServesTheNext() throws Exception {
        click(R.id.start_thread);
        // "%-4d" pads each second count to four columns, giving "0   -3    sec ... 1.00
        // Mbits/sec"; 375,000 bytes are 3,000,000 bits, which over 3 s is 1.00 Mbit/s.
        String interval = String.format("%-4d-%-4d sec                 %.2f Mbits/sec", 0, 3, 1.0);
        int port;
        try (Socket client = connect()) {
            port = client.getLocalPort();
            client.getOutputStream().write(new byte[375000]);
            waitFor(interval);
        }
        // Closing the client at the end of the try block is what makes the server log "Peer
        // closed."
        String log = waitFor("Peer closed.");
        assertTrue(log, log.contains("Connected from /127.0.0.1:" + port
                + "\nInterval                         Bandwidth\n"));
        // The 3-second line, then the summary over the whole connection.
        assertTrue(log, log.contains(interval + "\n" + interval + "\nPeer closed.\n"));

        // A second client connects and closes at once, which shows the server accepts a new client
        // after the first.
        try (Socket next = connect()) {
            waitFor("Peer closed.\n\nConnected from /127.0.0.1:");
        }
        // A client gone before the first 3-second line has no interval to average.
        waitFor("0   -0    sec                 0.00 Mbits/sec\nPeer closed.");
    }

    @Test
    public void stopEndsTheServerAndItsClient() throws Exception {
        try (Socket client = startAndConnect()) {
            click(R.id.stop_thread);
            waitFor("Server stopped.");
            assertButtons(true);
            // -1 means the server closed this client's connection when it stopped.
            assertEquals(-1, client.getInputStream().read());
        }
        Hello.serverThread.join(5000);
        try {
            // Once the thread has ended, a fresh connection must be refused; a success fails the
            // test.
            new Socket("127.0.0.1", Hello.SERVERPORT).close();
            fail("the server still listens");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void clearEmptiesTheLogAndTheRunningLog() throws Exception {
        click(R.id.start_thread);
        waitFor("Server started.");
        click(R.id.clear_text);
        assertEquals("", text(R.id.text_view));
        try (Socket client = connect()) {
            // The log built after the clear must not bring back the line written before it.
            assertFalse(waitFor("Connected from").contains("Server started."));
        }
    }

    @Test
    public void recreationKeepsTheLogAndTheRunningServer() throws Exception {
        click(R.id.start_thread);
        waitFor("Server started.");
        controller.recreate();
        hello = controller.get();
        assertTrue(text(R.id.text_view).contains("Server started."));
        assertButtons(false);

        click(R.id.stop_thread);
        waitFor("Server stopped.");
        assertButtons(true);
    }

    @Test
    public void takenPortFailsAndStartWorksAgain() throws Exception {
        // Holding the port makes the server's socket creation fail.
        try (ServerSocket taken = new ServerSocket(Hello.SERVERPORT)) {
            click(R.id.start_thread);
            waitFor("Socket create failed.");
            assertButtons(true);
            // Joined inside the block so the failed thread has ended before the port is released
            // and start is tried again.
            Hello.serverThread.join(5000);
        }
        startAndConnect().close();
    }

    @Test
    public void bandwidthLineSkipsTheFirstRunAndHoldsHighRatesAndTheCounterWrap() {
        Hello.msg = "";
        Hello.total_time = 0;
        Hello.last_cnt = 0;
        Hello.total_recv_cnt = 3750000;
        Hello.MyTimerTask task = hello.new MyTimerTask();
        // The task needs its handler, text view and scroll view before run() is called.
        task.setHandler(new Handler(Looper.getMainLooper()));
        task.setTextView(hello.findViewById(R.id.text_view));
        task.setScrollView(hello.findViewById(R.id.scrollview));

        task.run();
        assertEquals("", Hello.msg);
        task.run();
        // 3,750,000 bytes are 30,000,000 bits, which over 3 s is 10.00 Mbit/s.
        assertEquals("0   -3    sec                 10.00 Mbits/sec\n", Hello.msg);

        // 300,000,000 bytes are more bits than an int holds.
        Hello.total_recv_cnt = 303750000;
        task.run();
        // 303,750,000 minus 3,750,000 is 300,000,000 bytes, or 2,400,000,000 bits, and over 3 s
        // that is 800 Mbit/s.
        assertTrue(Hello.msg, Hello.msg.endsWith("\n3   -6    sec                 800.00 Mbits/sec\n"));

        Hello.last_cnt = Integer.MAX_VALUE - 1875000;
        Hello.total_recv_cnt = 1875000;
        task.run();
        // From Integer.MAX_VALUE - 1,875,000 up to the wrap and then on to 1,875,000 is about
        // 3,750,000 bytes, again 10.00 Mbit/s.
        assertTrue(Hello.msg, Hello.msg.endsWith("\n6   -9    sec                 10.00 Mbits/sec\n"));
        // The task posts its text to the main looper, so the view only equals msg after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Hello.msg, text(R.id.text_view));
    }

    private void setWifiAddress(String address) throws IOException {
        // The address goes into the WifiManager of the application, where Hello reads it.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private void setNetwork(boolean connected) {
        // A null active network stands for disconnected.
        shadowOf((ConnectivityManager) hello.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        hello.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Lets the receiver run before the caller asserts on the label.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) hello.findViewById(id)).getText().toString();
    }

    private void assertConnectionLabel(String label, int color) {
        assertEquals(label, text(R.id.text_view_is_connected));
        // Compares against the colour resource, so a wrong label colour fails as well as wrong
        // text.
        assertEquals(hello.getResources().getColor(color),
                ((TextView) hello.findViewById(R.id.text_view_is_connected)).getCurrentTextColor());
    }

    private void assertButtons(boolean startEnabled) {
        // Start and stop are always expected in opposite states.
        assertEquals(startEnabled, hello.findViewById(R.id.start_thread).isEnabled());
        assertEquals(!startEnabled, hello.findViewById(R.id.stop_thread).isEnabled());
    }

    /** Runs what the server thread posts until the log holds the text, and returns the log. */
    private String waitFor(String text) throws InterruptedException {
        // At most 500 passes of 20 ms, about 10 s, before the assertion below fails with the whole
        // log as its message.
        for (int i = 0; i < 500 && !text(R.id.text_view).contains(text); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text(R.id.text_view), text(R.id.text_view).contains(text));
        return text(R.id.text_view);
    }

    /** The server prints "Server started." before it binds, so the first tries may be refused. */
    private Socket connect() throws Exception {
        // Up to 101 tries 20 ms apart; the hundredth failure rethrows the refusal.
        for (int i = 0; ; i++) {
            try {
                Socket client = new Socket("127.0.0.1", Hello.SERVERPORT);
                // The "Interval" header is only logged after a client is accepted, so returning
                // after it means the server has seen this client.
                waitFor("Interval");
                return client;
            } catch (ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    private Socket startAndConnect() throws Exception {
        click(R.id.start_thread);
        return connect();
    }
}
