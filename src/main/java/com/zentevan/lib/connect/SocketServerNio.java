package com.zentevan.lib.connect;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A TCP server for the devices. One thread runs a Selector; each read is handed to the
 * listener as it came (text and binary frames are mixed, so reads are not split or joined).
 */
public class SocketServerNio {

    private static final int READ_BUFFER = 16384;
    private static final long SEND_TIMEOUT = 10000;
    private static final long STOP_WAIT = 3000;

    private final Context context;
    private final int port;
    private volatile OnSocketServerListener listener;

    private final Object lock = new Object();
    private Thread thread;              // the selector thread
    private Selector selector;          // set while the selector thread runs
    private volatile boolean running;

    public SocketServerNio(Context ctx, int port) {
        this.context = ctx;
        this.port = port;
    }

    /** null is allowed: the callbacks are then skipped. */
    public void setListener(OnSocketServerListener listener) {
        this.listener = listener;
    }

    /** Starts listening on all addresses on its own thread. Does nothing if already running. */
    public void start() {
        synchronized (lock) {
            if (thread != null && thread.isAlive()) {
                return;
            }
            running = true;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loop();
                }
            }, "SocketServerNio-" + port);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Closes the server socket, the selector and all device channels. Waits for the selector
     * thread to finish unless called from it.
     */
    public void stop() {
        Thread t;
        synchronized (lock) {
            running = false;
            if (selector != null) {
                selector.wakeup();
            }
            t = thread;
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(STOP_WAIT);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Writes all of str (UTF-8). */
    public void send(SocketChannel sc, String str) throws IOException {
        if (str == null) {
            throw new IOException("nothing to send");
        }
        writeAll(sc, str.getBytes(StandardCharsets.UTF_8));
        fire(l -> l.onSend(str, sc));
    }

    /** Writes all of bs. */
    public void send(SocketChannel sc, byte[] bs) throws IOException {
        if (bs == null) {
            throw new IOException("nothing to send");
        }
        writeAll(sc, bs);
        fire(l -> l.onSend(bs, sc));
    }

    // Loops until the buffer is drained; one sender at a time per channel
    private void writeAll(SocketChannel sc, byte[] data) throws IOException {
        if (sc == null) {
            throw new IOException("no channel");
        }
        ByteBuffer buf = ByteBuffer.wrap(data);
        synchronized (sc) {
            long deadline = System.currentTimeMillis() + SEND_TIMEOUT;
            while (buf.hasRemaining()) {
                int n = sc.write(buf);
                if (n > 0) {
                    continue;
                }
                // the non-blocking channel is full: wait a little for the device to read
                if (System.currentTimeMillis() > deadline) {
                    throw new IOException("send timed out");
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("send interrupted");
                }
            }
        }
    }

    // Body of the selector thread
    private void loop() {
        Selector sel = null;
        ServerSocketChannel ssc = null;
        boolean started = false;
        try {
            synchronized (lock) {
                if (!running) {
                    return;
                }
                sel = Selector.open();
                selector = sel;
            }
            ssc = ServerSocketChannel.open();
            ssc.socket().setReuseAddress(true);
            ssc.socket().bind(new InetSocketAddress(port));
            ssc.configureBlocking(false);
            ssc.register(sel, SelectionKey.OP_ACCEPT);
            started = true;
            fire(l -> l.onStart());

            ByteBuffer buf = ByteBuffer.allocate(READ_BUFFER);
            while (running) {
                sel.select();
                Iterator<SelectionKey> it = sel.selectedKeys().iterator();
                while (running && it.hasNext()) {
                    SelectionKey key = it.next();
                    it.remove();
                    try {
                        if (!key.isValid()) {
                            continue;
                        }
                        if (key.isAcceptable()) {
                            accept(ssc, sel);
                        } else if (key.isReadable()) {
                            read(key, buf);
                        }
                    } catch (CancelledKeyException e) {
                        // the channel was closed meanwhile
                    }
                }
            }
        } catch (Exception e) {
            if (running) {
                fire(l -> l.onError("server failed: " + e, null));
            }
        } finally {
            // Close the devices first, then the server socket and the selector
            if (sel != null) {
                for (SelectionKey key : new ArrayList<SelectionKey>(sel.keys())) {
                    if (key.channel() instanceof SocketChannel) {
                        SocketChannel ch = (SocketChannel) key.channel();
                        closeQuietly(ch);
                        fire(l -> l.onClosed(ch));
                    }
                }
            }
            closeQuietly(ssc);
            closeQuietly(sel);
            synchronized (lock) {
                selector = null;
                running = false;
            }
            if (started) {
                fire(l -> l.onStop());
            }
        }
    }

    private void accept(ServerSocketChannel ssc, Selector sel) {
        SocketChannel ch;
        try {
            ch = ssc.accept();
        } catch (IOException e) {
            fire(l -> l.onError("accept failed: " + e, null));
            return;
        }
        if (ch == null) {
            return;
        }
        try {
            ch.configureBlocking(false);
            ch.register(sel, SelectionKey.OP_READ);
        } catch (IOException e) {
            closeQuietly(ch);
            fire(l -> l.onError("accept failed: " + e, ch));
            return;
        }
        fire(l -> l.onConnected(ch));
    }

    private void read(SelectionKey key, ByteBuffer buf) {
        SocketChannel ch = (SocketChannel) key.channel();
        buf.clear();
        int n;
        try {
            n = ch.read(buf);
        } catch (IOException e) {
            n = -1;
        }
        if (n < 0) {
            // the device went
            key.cancel();
            closeQuietly(ch);
            fire(l -> l.onClosed(ch));
            return;
        }
        if (n == 0) {
            return;
        }
        byte[] bytes = new byte[n];
        buf.flip();
        buf.get(bytes);
        fire(l -> l.onData(new String(bytes), ch, bytes));
    }

    /** Closes a channel, selector or socket, ignoring null and errors. */
    static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // nothing left to do
        }
    }

    // Listener calls: skipped without a listener, and a throwing listener does not stop the server

    private interface Call {
        void on(OnSocketServerListener l);
    }

    private void fire(Call call) {
        OnSocketServerListener l = listener;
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
