/*
 * Stand-in for the push server, which is outside code that can't be had here: a small working
 * replacement on this machine's loopback address that speaks the app's frame format (the UTF-8
 * bytes of a text behind a 4-byte big-endian length). Per connection it records the id that
 * {"command":"setId",...} gives, answers "200" to every packet, prints what it receives, and hands
 * a packet that is no command on to the other connections. Each line typed on standard input is
 * pushed to every connection.
 *
 * Run: java stubs/pushserver/PushServer.java PORT
 */
package pushserver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer {

    private static final Pattern COMMAND = Pattern.compile("^\\s*\\{.*\"command\"\\s*:\\s*\"(\\w+)\"");
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"");

    private final ServerSocket server;
    /** Each open connection with the id it gave ("" until setId). */
    private final Map<Socket, String> ids = new ConcurrentHashMap<>();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public PushServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "push-server").start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                ids.put(client, "");
                new Thread(() -> serve(client), "push-server-client").start();
            } catch (IOException e) {
                // Closed.
            }
        }
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            while (true) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                String text = new String(body, StandardCharsets.UTF_8);
                System.out.println("received from [" + ids.get(client) + "]: " + text);
                received.add(text);
                Matcher command = COMMAND.matcher(text);
                if (!command.find()) {
                    for (Socket peer : ids.keySet())
                        if (peer != client)
                            write(peer, text);
                } else if (command.group(1).equals("setId")) {
                    Matcher id = ID.matcher(text);
                    ids.put(client, id.find() ? id.group(1) : "");
                }
                write(client, "200");
            }
        } catch (IOException e) {
            // The connection ended.
        }
        ids.remove(client);
        closeQuietly(client);
    }

    private static void write(Socket client, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        try {
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            synchronized (client) {
                out.writeInt(body.length);
                out.write(body);
                out.flush();
            }
        } catch (IOException e) {
            closeQuietly(client);
        }
    }

    /** How many connections are open. */
    public int connections() {
        return ids.size();
    }

    /** Pushes the text as one packet to every connection. */
    public void push(String text) {
        for (Socket client : ids.keySet())
            write(client, text);
    }

    /** The next packet received from any connection, or null after the timeout. */
    public String nextReceived(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Drops every connection, as a server that goes away does; new ones are still accepted. */
    public void dropConnections() {
        for (Socket client : ids.keySet())
            closeQuietly(client);
    }

    public void close() {
        closeQuietly(server);
        dropConnections();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws IOException {
        PushServer server = new PushServer(Integer.parseInt(args[0]));
        System.out.println("push server on 127.0.0.1:" + server.getPort());
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = lines.readLine()) != null; )
            server.push(line);
    }
}
