/*
 * Keeps a single TCP connection to the push server. open() starts a fresh reader thread, which
 * connects, reports the outcome, then decodes frames with Packet.unpack and forwards each text to
 * the listener until the stream ends. The reader thread and any caller thread share the volatile
 * socket and reader fields, and isCurrent() lets a replaced or closed reader stop instead of
 * reconnecting. send() may run on any thread. setRespListener must come before open, send or
 * close, since each of them calls the listener unchecked.
 */
package cordova.plugin.zmq.service;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The one push connection of the app. open() connects off the caller's thread and then reads
 * frames until close(); a connection that drops without close() is opened again after a pause.
 */
public class Client {

    /** The method of onCallBackStatus. */
    public static final int METHOD_CONNECT = 1;
    public static final int METHOD_SEND = 2;
    public static final int METHOD_DISCONNECT = 3;

    /** The status of onCallBackStatus. */
    public static final int STATUS_CONNECTED = 8;
    public static final int STATUS_CONNECT_FAILED = 9;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_SEND_FAILED = 0;
    public static final int STATUS_CLOSED = 2;

    /** The server's answer to a packet; the first after each connection accepts the id. */
    public static final String ACCEPTED = "200";

    /**
     * Milliseconds that Socket.connect may spend on one attempt (10 s).
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    /**
     * Wait in milliseconds after a dropped connection or a failed reconnect attempt (3 s).
     */
    private static final long RECONNECT_DELAY = 3 * 1000;

    /**
     * Created lazily under the class lock that getInstance holds.
     */
    private static Client instance;

    private Context context;
    private ISocketResponse respListener;
    /**
     * Volatile because the reader thread writes it while send and close read it on other threads.
     */
    private volatile Socket socket;
    /** The thread of the current open(); an earlier one, or any after close(), stops. */
    private volatile Thread reader;

    public static synchronized Client getInstance() {
        if (instance == null)
            instance = new Client();
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setRespListener(ISocketResponse respListener) {
        this.respListener = respListener;
    }

    /** Connects anew; an earlier connection is closed first. */
    public synchronized void open(final String ip, final int port) {
        // Closing the old socket makes the old reader's blocking read throw, and replacing reader
        // next makes its isCurrent() false, so it exits rather than reconnecting.
        closeQuietly(socket);
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndRead(ip, port);
            }
        }, "push-client");
        reader.start();
    }

    /**
     * Identity check against the current reader; after close() reader is null, so no thread
     * matches.
     */
    private boolean isCurrent() {
        return reader == Thread.currentThread();
    }

    private void connectAndRead(String ip, int port) {
        // False until the first successful connect, so only a failed first attempt is reported
        // (and ends the thread); later failures just pause and retry.
        boolean reconnecting = false;
        while (isCurrent()) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
                // Published only once connected, so a send made during the first connect sees null
                // and reports failure.
                socket = s;
            } catch (IOException e) {
                closeQuietly(s);
                if (!reconnecting) {
                    // For example, a port where nothing listens gives a ConnectException here:
                    // status 9 is reported and the thread ends without retrying.
                    respListener.onCallBackStatus(METHOD_CONNECT, STATUS_CONNECT_FAILED);
                    return;
                }
                pause();
                continue;
            }
            // A reconnected socket is a new server connection that has not yet received the id, so
            // the listener is asked to send it again rather than told CONNECTED a second time.
            if (reconnecting)
                respListener.onResendId();
            else
                respListener.onCallBackStatus(METHOD_CONNECT, STATUS_CONNECTED);
            reconnecting = true;
            read(s);
            // Covers a drop by the server too; if this thread is still current it waits 3 s, then
            // loops to connect again.
            closeQuietly(s);
            if (isCurrent())
                pause();
        }
    }

    private void read(Socket s) {
        // Per connection, so onSetEmptyMsg fires at the first "200" of each connection, reconnects
        // included; the "200" itself still goes on to onSocketResponse.
        boolean accepted = false;
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                String content = Packet.unpack(in);
                if (!accepted && content.equals(ACCEPTED)) {
                    accepted = true;
                    respListener.onSetEmptyMsg();
                }
                respListener.onSocketResponse(content);
            }
        } catch (IOException e) {
            // The connection ended: closed here, or dropped by the server.
        }
    }

    public void send(Packet packet) {
        int status = STATUS_SENT;
        // Local copy, so a concurrent close() that nulls the field does not change which socket
        // this call writes to.
        Socket s = socket;
        try {
            if (s == null)
                throw new IOException("not connected");
            OutputStream out = s.getOutputStream();
            // The lock stops two concurrent sends from interleaving their frames. It is the same
            // monitor that open and close hold.
            synchronized (this) {
                out.write(packet.getPacket());
                out.flush();
            }
        } catch (IOException e) {
            status = STATUS_SEND_FAILED;
        }
        // Reported on the caller's thread for every send, whether it succeeded or not.
        respListener.onCallBackStatus(METHOD_SEND, status);
    }

    public synchronized void close() {
        // Cleared before the socket closes, so the reader woken by the closed stream sees it is no
        // longer current and neither pauses nor reconnects.
        reader = null;
        closeQuietly(socket);
        socket = null;
        respListener.onCallBackStatus(METHOD_DISCONNECT, STATUS_CLOSED);
    }

    private static void closeQuietly(Socket s) {
        try {
            if (s != null)
                s.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * An interrupt only shortens the wait; the reader loop then checks isCurrent() again.
     */
    private static void pause() {
        try {
            Thread.sleep(RECONNECT_DELAY);
        } catch (InterruptedException ignored) {
        }
    }
}
