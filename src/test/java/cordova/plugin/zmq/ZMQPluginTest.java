/*
 * End-to-end tests of the push plugin against a real PushServer on a free loopback port, with the
 * plugin called through PageBridge. Each test checks one or more of: what the server received
 * (read from its queue), the notifications posted, and the javascript document events the web view
 * loaded. Every test starts a new server and app. @After disconnects through the plugin, then
 * closes the server.
 */
package cordova.plugin.zmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.app.medical2760.cn.MainActivity;
import com.app.medical2760.cn.R;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.PageBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class ZMQPluginTest {

    /**
     * A type 2 message whose body is itself a JSON string holding a title and content.
     */
    private static final String NOTICE = "{\"type\":2,\"body\":\"{\\\"title\\\":\\\"T\\\",\\\"content\\\":\\\"C\\\"}\"}";
    private static final String CONNECTED = "S01 {\"message\":\"链接成功\",\"code\":200}";

    private PushServer server;
    private PageBridge page;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which getPort() reports.
        server = new PushServer(0);
        page = new PageBridge();
    }

    @After
    public void stop() throws Exception {
        page.exec("ZMQPlugin", "zmqDisConnect", "[]");
        server.close();
    }

    /** Calls connect; returns the id that its answer carries. */
    private String connectCall(int port) throws Exception {
        // The url value is a JSON object serialized into a string, so it is escaped for both JSON
        // and Java.
        String url = "{\\\"ip\\\":\\\"127.0.0.1\\\",\\\"port\\\":" + port + "}";
        return page.exec("ZMQPlugin", "zmqConnect",
                "[{\"url\":\"" + url + "\",\"id\":\"u1\",\"token\":\"t1\"}]");
    }

    private String connect(int port) throws Exception {
        return page.answer(connectCall(port));
    }

    /** The next packet the server receives that holds the text, skipping others. */
    private String received(String part) throws Exception {
        // A 15 s budget polled in 500 ms steps. Packets that do not match are consumed and
        // dropped, such as the setId read before a heartbeat.
        long end = System.currentTimeMillis() + 15000;
        for (String text; System.currentTimeMillis() < end; )
            if ((text = server.nextReceived(500)) != null && text.contains(part))
                return text;
        throw new AssertionError("the server received no " + part);
    }

    private void assertSetId() throws Exception {
        JSONObject setId = new JSONObject(received("setId"));
        assertEquals("u1", setId.getString("id"));
        assertEquals("t1", setId.getString("token"));
    }

    private void connectAndAwaitHeartBeat() throws Exception {
        // Order: the connect answer, then setId, which the server answers with "200"; the first
        // "200" on a connection fires Client's onSetEmptyMsg, after which the heartbeat is
        // expected.
        assertEquals(CONNECTED, connect(server.getPort()));
        assertSetId();
        assertEquals("{\"command\":\"HeartBeat\"}", received("HeartBeat"));
    }

    private String lastLoadedUrl() {
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    private void awaitEvent(String event, String message) throws Exception {
        // The page is expected to receive the pushed text as a JSON string in "message", with code
        // 200.
        String expected = "javascript:cordova.fireDocumentEvent('" + event + "',"
                + new JSONObject().put("message", message).put("code", 200) + ")";
        PageBridge.await(() -> expected.equals(lastLoadedUrl()));
    }

    /** Waits until the count of notifications is posted; returns the first. */
    private Notification awaitNotifications(int count) throws Exception {
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                page.activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification is posted from the client's reader thread, so this waits while idling
        // the main looper.
        PageBridge.await(() -> notifications.size() == count);
        return notifications.getAllNotifications().get(0);
    }

    @Test
    public void connectSendsTheIdThenHeartBeats() throws Exception {
        connectAndAwaitHeartBeat();
    }

    @Test
    public void aSendBeforeTheConnectReportsLeavesTheConnectItsAnswer() throws Exception {
        String call = connectCall(server.getPort());
        // If the send's own report went to the connect callback, the connect call's first answer
        // would not be CONNECTED.
        page.exec("ZMQPlugin", "zmqSendToPeer", "[\"hello\"]");
        assertEquals(CONNECTED, page.answer(call));
    }

    @Test
    public void connectToAPortWhereNothingListensFails() throws Exception {
        // Binding and then closing yields a port where nothing listens, so the client's first
        // connect fails and the failure is reported.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals("F09 {\"message\":\"链接失败\",\"code\":516}", connect(closed.getLocalPort()));
    }

    @Test
    public void sendToPeerReachesTheServerAndTheOtherClients() throws Exception {
        // A second raw client. The server forwards packets that are not commands to every other
        // connection.
        Socket peer = new Socket("127.0.0.1", server.getPort());
        // A 15 s read timeout, so a missing forward fails the test instead of hanging it.
        peer.setSoTimeout(15000);
        connectAndAwaitHeartBeat();

        String call = page.exec("ZMQPlugin", "zmqSendToPeer", "[\"hello\"]");
        assertEquals("S01 {\"message\":\"发送成功\",\"code\":200}", page.answer(call));
        assertEquals("hello", received("hello"));
        DataInputStream in = new DataInputStream(peer.getInputStream());
        // Reads one frame by hand, as Packet.unpack does. The first frame here is "hello": setId
        // and HeartBeat are commands and are not forwarded, and each "200" goes only to the
        // sender.
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        assertEquals("hello", new String(body, StandardCharsets.UTF_8));
        peer.close();
    }

    @Test
    public void pushedMessagesNotifyOrReachThePageByType() throws Exception {
        connectAndAwaitHeartBeat();

        server.push(NOTICE);
        Notification notification = awaitNotifications(1);
        assertEquals("T", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("C", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        // Type 2 only notifies, so the web view is still on the start page with no event loaded.
        assertEquals(PageBridge.START_URL, lastLoadedUrl());

        String other = "{\"type\":5,\"body\":\"x\"}";
        server.push(other);
        awaitEvent("zmq.messages", other);

        // Type 21 both fires an event and posts a second notification.
        String both = NOTICE.replace("\"type\":2", "\"type\":21");
        server.push(both);
        awaitEvent("zmq.notification", both);
        awaitNotifications(2);
    }

    @Test
    public void tappingTheNotificationBringsTheAppToFrontAndTellsThePage() throws Exception {
        connectAndAwaitHeartBeat();
        server.push(NOTICE);

        // Sends the content intent as a tap on the notification would.
        awaitNotifications(1).contentIntent.send();
        awaitEvent("zmq.notification", NOTICE);
        Intent started = shadowOf(page.activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void disconnectClosesAndALaterConnectHeartBeatsAgain() throws Exception {
        connectAndAwaitHeartBeat();
        // The heartbeat's send report goes to the latest call's callback: let it land first.
        Thread.sleep(500);

        String call = page.exec("ZMQPlugin", "zmqDisConnect", "[]");
        assertEquals("S01 {\"message\":\"断开链接成功\",\"code\":200}", page.answer(call));
        // The server forgets a connection once its read ends, so the count drops to 0 after the
        // client closes.
        PageBridge.await(() -> server.connections() == 0);
        call = page.exec("ZMQPlugin", "zmqSendToPeer", "[\"hello\"]");
        // With no connection left, the send is reported as a failure.
        assertEquals("F09 {\"message\":\"发送失败\",\"code\":516}", page.answer(call));

        connectAndAwaitHeartBeat();
    }

    @Test
    public void aDroppedConnectionIsOpenedAgainWithTheId() throws Exception {
        connectAndAwaitHeartBeat();

        // The client's read ends, and it reconnects after 3 s; onResendId sends setId again, which
        // assertSetId waits up to 15 s for.
        server.dropConnections();
        assertSetId();
        String other = "{\"type\":5,\"body\":\"again\"}";
        server.push(other);
        awaitEvent("zmq.messages", other);
    }
}
