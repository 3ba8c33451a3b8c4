/*
 * Runs a TCP receive-throughput server on port 5001 inside an activity and shows per-interval
 * bandwidth in a scrolling log. The Start button spawns ServerThread, which accepts one client at
 * a time and adds received byte counts into static counters. For each client it also starts a
 * MyTimerTask that every 3 seconds turns the byte delta into Mbits/sec. Both append lines to the
 * static msg string under the Hello.class lock and post the whole text to the UI thread through a
 * Handler. Static fields keep the server, timer task and log alive across activity recreation, and
 * onCreate rebinds them to the new views.
 */
package com.ixvivio.wings.android.hello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class Hello extends AppCompatActivity{
    private AdView mAdView;
    IntentFilter filter;
    MyReceiver myReceiver;

    private static final String TAG = "HelloActivity";
    private TextView textView;

    private Button buttonStart;
    private Button buttonStop;
    private Handler  uiHandler;
    private TextView textViewIp;
    private TextView textViewIsConn;
    private TextView textViewPort;
    private ScrollView scrollView;

    static Integer myappIsInited = 0;
    /**
     * Used as 0 or 1; the server thread's loops poll myappIsStarted, so setting it to 0 is part of
     * how a stop takes effect, and onCreate reads it to decide whether to reattach.
     */
    static Integer myappIsStarted = 0;
    /**
     * Static so the running thread and its timer outlive the activity instance that started them.
     */
    static ServerThread serverThread;

    static MyTimerTask timerTask = null;
    static Timer mTimer = null;
    /**
     * Whole log text; every write takes the Hello.class lock, and each UI update replaces the
     * TextView content with the full string.
     */
    static String msg = "";
    static double total_recv_cum = 0.0;

    /**
     * Written by the server thread and read by the timer thread; last_cnt holds the count at the
     * previous tick and total_time the elapsed seconds in steps of 3.
     */
    static volatile Integer total_recv_cnt;
    static Integer last_cnt;
    static Integer total_time;

    private BufferedInputStream in;
    /**
     * Size in bytes of the buffer used for each socket read (128 KiB).
     */
    private static final int CAPACITY = 131072;
    private static ServerSocket serverSocket;
    public static final int SERVERPORT = 5001;

    /**
     * Updates the connection label, port label and Wi-Fi address whenever a connectivity broadcast
     * arrives while the activity is resumed.
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean isconnected = false;
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                isconnected = activeNetInfo.isConnected();
            }
            if (isconnected) {
                textViewIsConn.setText(" CONNECTED");
                textViewIsConn.setTextColor(getResources().getColor(R.color.colorMyGreen));
                textViewPort.setText(String.valueOf(SERVERPORT));
            } else {
                textViewIsConn.setText(" DISCONNECTED");
                textViewIsConn.setTextColor(getResources().getColor(R.color.colorAccent));
                textViewPort.setText("--");
            }
            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();
            // Formatter turns the int from WifiInfo into dotted-quad text for display.
            String ipString = Formatter.formatIpAddress(ip);
            textViewIp.setText(ipString);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hello);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        textView = findViewById(R.id.text_view);
        textViewIp = findViewById(R.id.text_view_ip);
        textViewPort = findViewById(R.id.text_view_port);
        textViewIsConn = findViewById(R.id.text_view_is_connected);
        scrollView = findViewById(R.id.scrollview);
        buttonStart = findViewById(R.id.start_thread);
        buttonStop = findViewById(R.id.stop_thread);

        // Created on the main thread, so runnables posted to it by the worker and timer threads
        // run on the UI thread.
        uiHandler = new Handler();

        int ip = wifiInfo.getIpAddress();
        String ipString = Formatter.formatIpAddress(ip);
        textViewIp.setText(ipString);
        // Shows a disconnected state until the receiver reports the real one.
        textViewPort.setText("--");
        textViewIsConn.setText(" DISCONNECTED");
        textViewIsConn.setTextColor(getResources().getColor(R.color.colorAccent));

        filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        myReceiver = new MyReceiver();

        // A worker started by an earlier instance still holds views from the destroyed activity;
        // without rebinding, its posts would update views that are no longer shown.
        if(myappIsStarted == 1) {
            // Reattach the running server thread to the recreated views
            serverThread.setHandler(uiHandler);
            serverThread.setTextView(textView);
            serverThread.setScrollView(scrollView);
            if(timerTask != null) {
                timerTask.setHandler(uiHandler);
                timerTask.setTextView(textView);
                timerTask.setScrollView(scrollView);
            }
            serverThread.setButtonStart(buttonStart);
            serverThread.setButtonStop(buttonStop);
            buttonStart.setEnabled(false);
            buttonStop.setEnabled(true);
        } else {
            buttonStart.setEnabled(true);
            buttonStop.setEnabled(false);
        }
        if(myappIsInited == 0){
            myappIsInited = 1;
        }
    }

    protected void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);

        // Keeps the log text across recreation; onRestoreInstanceState puts it back after onCreate
        // has found the new views.
        savedInstanceState.putString("TEXT_VIEW_STR", textView.getText().toString());
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState){

        super.onRestoreInstanceState(savedInstanceState);

        String str = savedInstanceState.getString("TEXT_VIEW_STR");

        textView.setText(str);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause so the receiver is only active while the activity
        // is in the foreground.
        registerReceiver(myReceiver,filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(myReceiver);
    }

    /**
     * Reports bandwidth for one 3-second interval per run, reading the counter the server thread
     * fills.
     */
    class MyTimerTask extends TimerTask {
        Handler mHandler;
        TextView mText;
        ScrollView mScrollView;
        int temp_cnt;
        double temp_recv = 0;
        Boolean mytask_is_first = true;

        public void setHandler(Handler handler) {
            mHandler = handler;
        }

        public void setTextView(TextView mTextview) {
            mText = mTextview;
        }

        public void setScrollView(ScrollView scrollView) {
            mScrollView = scrollView;
        }

        @Override
        public void run() {
            // The task is scheduled with zero delay, so the first run would cover no elapsed time;
            // skipping it makes the first report cover seconds 0 to 3.
            if (mytask_is_first) {
                mytask_is_first = false;
                return;
            }

            temp_cnt = total_recv_cnt;
            if (temp_cnt < last_cnt) {
                // The result is Mbits/sec over 3 seconds: e.g. a delta of 3,750,000 bytes gives
                // 3,750,000 × 8 / 3 = 10,000,000 bits/s, shown as 10.00.
                temp_recv = (((temp_cnt + (Integer.MAX_VALUE - last_cnt)) * 8L) / 3) / 1000000.0;
            } else {
                temp_recv = (((temp_cnt - last_cnt) * 8L) / 3) / 1000000.0;
            }
            // Sum of per-interval rates, later divided by the interval count for the connection's
            // average.
            total_recv_cum += temp_recv;
            last_cnt = temp_cnt;
            String str = String.format("%-4d-%-4d sec                 %.2f Mbits/sec",
                    total_time, total_time + 3, temp_recv);
            synchronized (Hello.class) {
                msg += str + "\n";
            }
            total_time += 3;
            // TimerTask runs on the Timer's own thread, so view changes are posted to the UI
            // handler.
            mHandler.post( new Runnable() {
                public void run() {
                    mText.setText(msg);
                    mScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Accepts clients one after another on SERVERPORT and counts their bytes until stopped; all
     * view access goes through the handler and views set by the setters, which must be set before
     * start.
     */
    class ServerThread extends Thread {
        private static final String TAG = "MyThread";
        TextView UIText;
        Handler  UIHandler;
        ScrollView UIScrollView;
        Button UIBtnStart;
        Button UIBtnStop;
        byte[] chunk;
        Socket clientSocket;

        public void setHandler(Handler handler) {
            UIHandler = handler;
        }

        public void setTextView(TextView text) {
            UIText = text;
        }

        public void setScrollView(ScrollView scrollView) {
            UIScrollView = scrollView;
        }

        public void setButtonStart(Button button) {
            UIBtnStart = button;
        }

        public void setButtonStop(Button button) {
            UIBtnStop = button;
        }

        /**
         * Called from the UI thread on stop; closing the socket makes a blocked read throw so the
         * inner loop ends.
         */
        public void closeClientSocket() {
            try {
                if (clientSocket != null ) {
                    clientSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Closing the listening socket makes a blocked accept throw, which ends the outer loop.
         */
        public void closeServerSocket() {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Appends under the lock, then posts the display; the scroll is posted again so it runs
         * after the new text has been laid out.
         */
        public void UIUpdatePrint(final String txt) {
            synchronized (Hello.class) {
                msg += txt+"\n";
            }
            UIHandler.post( new Runnable() {
                public void run() {
                    UIText.setText(msg);
                    UIScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            UIScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            });
        }

        public void UIUpdateStart() {
            UIHandler.post( new Runnable() {
                public void run() {
                    UIBtnStart.setEnabled(false);
                    UIBtnStop.setEnabled(true);
                }
            });
        }

        public void UIUpdateStop() {
            UIHandler.post(new Runnable() {
                public void run() {
                    UIBtnStart.setEnabled(true);
                    UIBtnStop.setEnabled(false);
                }
            });
        }

        public void clearMsg() {
            synchronized (Hello.class) {
                msg = "";
            }
        }

        public void run() {
            // Raises the worker's scheduling priority so reads keep up with incoming data.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            clearMsg();
            UIUpdatePrint("Server started.");
            UIUpdateStart();

            try {
                // If binding fails the thread restores the stopped UI, clears the started flag and
                // exits without entering the accept loop.
                serverSocket = new ServerSocket(SERVERPORT);
                serverSocket.setReuseAddress(true);
            } catch (IOException e) {
                e.printStackTrace();
                UIUpdatePrint("Socket create failed.");
                UIUpdateStop();
                myappIsStarted = 0;
                Log.d(TAG, "Thread 1 died cause ServerSocket()");
                return;
            }

            while (!currentThread().interrupted() && myappIsStarted == 1) {
                try {
                    // Blocks until a client connects; on a stop the flag is already 0 when this
                    // throws, so no "Accept failed." line is printed.
                    clientSocket = serverSocket.accept();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (myappIsStarted == 1) {
                        UIUpdatePrint("Accept failed.");
                    }
                    Log.d(TAG, "Failed to accept");
                    break;
                }

                UIUpdatePrint("Connected from " + clientSocket.getRemoteSocketAddress().toString()
                        + "\n" + "Interval                         Bandwidth");
                // Counters are reset per connection, so each client's report starts at 0 sec.
                total_recv_cnt = 0;
                total_time = 0;
                last_cnt = 0;
                Boolean is_remote_closed = false;
                total_recv_cum = 0;
                try {
                    in = new BufferedInputStream(clientSocket.getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                timerTask = new MyTimerTask();
                timerTask.setHandler(UIHandler);
                timerTask.setTextView(UIText);
                timerTask.setScrollView(UIScrollView);
                // Daemon timer thread, so it does not keep the process alive; the 3000 ms period
                // matches the divide-by-3 in the rate formula.
                mTimer = new Timer(true);
                mTimer.schedule(timerTask, 0, 3000);

                try {
                    while (!currentThread().isInterrupted() && myappIsStarted == 1) {
                        int n;
                        byte bytes[] = new byte[CAPACITY];
                        if (in == null) {
                            break;
                        }

                        // read returns -1 when the peer closes its side, which is reported after
                        // the summary.
                        n = in.read(bytes);
                        if (n < 0) {
                            is_remote_closed = true;
                            break;
                        }
                        total_recv_cnt += n;
                        if (total_recv_cnt < 0) {
                            total_recv_cnt = total_recv_cnt - Integer.MAX_VALUE;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Timer is cancelled before the summary so no interval line follows it.
                mTimer.cancel();
                mTimer = null;
                timerTask = null;

                String str = String.format("%-4d-%-4d sec                 %.2f Mbits/sec",
                        0, total_time, total_recv_cum / Math.max(total_time / 3, 1));
                UIUpdatePrint(str);

                if (is_remote_closed) {
                    UIUpdatePrint("Peer closed.\n");
                }

                try {
                    if (clientSocket != null) {
                        clientSocket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached when the flag is cleared, the thread is interrupted or accept fails; the
            // sockets are closed here as well in case the stop path did not run.
            UIUpdatePrint("Server stopped.\n");
            UIUpdateStop();
            try {
                if (clientSocket != null) {
                    clientSocket.close();
                }
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Clearing the flag lets a later onCreate show the stopped button state.
            myappIsStarted = 0;
            Log.d(TAG, "Thread 1 died");
        }
    }

    /**
     * Dispatches by view id for start, stop and clear.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.start_thread:
                // Set before the thread starts so its loop conditions hold from the first check.
                myappIsStarted = 1;

                serverThread = new ServerThread();
                serverThread.setHandler(uiHandler);
                serverThread.setTextView(textView);
                serverThread.setScrollView(scrollView);
                serverThread.setButtonStart(buttonStart);
                serverThread.setButtonStop(buttonStop);
                serverThread.start();
                break;

            case R.id.stop_thread:
                // Clearing the flag, interrupting and closing both sockets together unblock
                // whichever call, accept or read, the worker is waiting in.
                myappIsStarted = 0;
                if(serverThread != null) {
                    serverThread.interrupt();
                    serverThread.closeClientSocket();
                    serverThread.closeServerSocket();
                }
                break;

            case R.id.clear_text:
                // The shared log is emptied too while running; otherwise the next posted update
                // would restore the old text.
                if (myappIsStarted == 1) {
                    serverThread.clearMsg();
                }
                textView.setText("");
                break;
        }
   }
}
