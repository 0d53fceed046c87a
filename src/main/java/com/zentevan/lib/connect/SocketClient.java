package com.zentevan.lib.connect;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A line based TCP client. init() connects and reads on its own thread and hands each
 * received line (without its line end) to the listener.
 */
public class SocketClient {

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int SEND_TIMEOUT = 10000;

    private final Context context;
    private final String host;
    private final int port;
    private volatile OnSocketClientListener listener;

    private final Object lock = new Object();
    private Socket socket;          // current socket, null when none
    private boolean busy;           // a connect/read thread is running
    private boolean closing;        // close() was called for the current run
    private boolean connected;
    private OutputStream out;       // set while connected
    private ExecutorService writer; // does the writes, so send() also works from the main thread

    public SocketClient(Context ctx, String host, int port) {
        this.context = ctx;
        this.host = host;
        this.port = port;
    }

    public void setListener(OnSocketClientListener listener) {
        this.listener = listener;
    }

    /**
     * Connects on a thread of its own. Does nothing while a connection is being made or is open.
     */
    public void init() {
        synchronized (lock) {
            if (busy) {
                return;
            }
            busy = true;
            closing = false;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection();
            }
        }, "SocketClient-" + host + ":" + port);
        t.setDaemon(true);
        t.start();
    }

    /** True until connected and after the connection ended. */
    public boolean isClose() {
        synchronized (lock) {
            return !connected;
        }
    }

    /**
     * Writes str (UTF-8) as given. Returns false when not connected or on a write error.
     */
    public boolean send(String str) {
        if (str == null) {
            return false;
        }
        final byte[] data = str.getBytes(StandardCharsets.UTF_8);
        final OutputStream o;
        ExecutorService w;
        synchronized (lock) {
            if (!connected) {
                return false;
            }
            o = out;
            w = writer;
        }
        Future<Void> f;
        try {
            f = w.submit(new Callable<Void>() {
                @Override
                public Void call() throws IOException {
                    o.write(data);
                    o.flush();
                    return null;
                }
            });
        } catch (RejectedExecutionException e) {
            // the connection ended meanwhile
            return false;
        }
        try {
            f.get(SEND_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            f.cancel(true);
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException e) {
            f.cancel(true);
            Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
            fire(l -> l.onError("send failed: " + cause, this));
            close();
            return false;
        }
        fire(l -> l.onSend(str, this));
        return true;
    }

    /** Sends str followed by "\r\n". */
    public boolean send_rn(String str) {
        if (str == null) {
            return false;
        }
        return send(str + "\r\n");
    }

    /** Ends the connection (or the connect in progress). onClosed follows if it was connected. */
    public void close() {
        Socket s;
        synchronized (lock) {
            closing = true;
            connected = false;
            s = socket;
        }
        SocketServerNio.closeQuietly(s);
    }

    // Body of the connection thread: connect, then read lines until the end
    private void runConnection() {
        Socket s = new Socket();
        synchronized (lock) {
            if (closing) {
                busy = false;
                return;
            }
            socket = s;
        }
        BufferedReader reader;
        ExecutorService w;
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream o = s.getOutputStream();
            w = Executors.newSingleThreadExecutor();
            synchronized (lock) {
                if (closing) {
                    w.shutdownNow();
                    throw new IOException("closed");
                }
                out = o;
                writer = w;
                connected = true;
            }
        } catch (Exception e) {
            boolean wanted;
            synchronized (lock) {
                wanted = !closing;
                socket = null;
                busy = false;
            }
            SocketServerNio.closeQuietly(s);
            if (wanted) {
                fire(l -> l.onError("connect failed: " + e, this));
            }
            return;
        }

        fire(l -> l.onConnected(this));

        String error = null;
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                String data = line;
                fire(l -> l.onData(data, this));
            }
        } catch (IOException e) {
            error = e.toString();
        }

        boolean wanted;
        synchronized (lock) {
            wanted = !closing;
            connected = false;
            out = null;
            writer = null;
            socket = null;
            busy = false;
        }
        w.shutdownNow();
        SocketServerNio.closeQuietly(s);
        if (wanted && error != null) {
            String text = "read failed: " + error;
            fire(l -> l.onError(text, this));
        }
        fire(l -> l.onClosed(this));
    }

    // Listener calls: skipped without a listener, and a throwing listener does not end the connection

    private interface Call {
        void on(OnSocketClientListener l);
    }

    private void fire(Call call) {
        OnSocketClientListener l = listener;
        if (l == null) {
            return;
        }
        try {
            call.on(l);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
