/*
 * Connects a socket push client to the web view. zmqConnect reads host, port, id and token and
 * opens the Client. When the client reports connected, the plugin answers the connect call and
 * sends a setId packet. While sendable is true, a one-thread pool sends heartbeat packets every 30
 * seconds. Incoming messages are routed by type: to a system notification, to a 'zmq.notification'
 * document event, or to a broadcast that ends in a 'zmq.messages' event. Static fields let the
 * broadcast receivers reach the web view. Disconnect clears sendable, shuts down the pool and
 * closes the client.
 */
package cordova.plugin.zmq;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import cordova.plugin.zmq.service.Client;
import cordova.plugin.zmq.service.ISocketResponse;
import cordova.plugin.zmq.service.Packet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZMQPlugin extends CordovaPlugin {

    /**
     * The most recently constructed plugin. receiveGeneralMsg and receiveNotificationMsg reach its
     * webView through it and catch the exception when it is still null.
     */
    private static ZMQPlugin instance = null;

    private Client client = null;
    /**
     * Runs the heartbeat loop. It is recreated on connect after a disconnect has shut it down.
     */
    private ExecutorService sendPool;
    /**
     * 1000 * 30 = 30000 ms, so a heartbeat goes out every 30 seconds.
     */
    private static final long Send_HeartTime = 1000 * 30;

    private String url;
    private int port;
    private String connectId;
    private String token;
    private CallbackContext mCallbackContext;
    private CallbackContext mConnectCallbackContext;
    /**
     * Volatile because the heartbeat thread reads it while the listener and disconnect write it;
     * false ends the loop.
     */
    private volatile boolean sendable=true;

    /**
     * Static so the static event methods can post to the UI thread.
     */
    private static Activity cordovaActivity;
    public Context m_context;

    public NotificationManager mNotificationManager;

    /**
     * Drawable name used to look up the notification icon.
     */
    public static final String iconname = "icon";

    /**
     * Each new plugin object becomes the target of the static event methods.
     */
    public ZMQPlugin() {
        instance = this;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordovaActivity = cordova.getActivity();
        // The application context is handed to the client and used for notifications.
        m_context = cordovaActivity.getApplicationContext();
        mNotificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        // Send and disconnect statuses report to the context of the latest execute call; connect
        // statuses to the latest connect's.
        mCallbackContext = callbackContext;

        // Action names are matched ignoring case.
        if(action.equalsIgnoreCase("zmqConnect")) {
            mConnectCallbackContext = callbackContext;

            // The client is created once and reused by later connect calls; the pool too, until a
            // disconnect shuts it down.
            if(sendPool==null || sendPool.isShutdown())
                sendPool = Executors.newScheduledThreadPool(1);
            if(client==null)
                client = Client.getInstance();
            // Context and listener are set on every connect, replacing whatever the shared client
            // held before.
            client.setContext(m_context);
            client.setRespListener(socketListener);
            // Re-enabled so a heartbeat can run again after an earlier disconnect cleared it.
            sendable=true;

            zmqConnect(args);
        }
        else if(action.equalsIgnoreCase("zmqSendToPeer")) {
            // args[0] is sent unchanged; success or failure arrives later through onCallBackStatus
            // with METHOD_SEND.
            zmqSendToPeer(args.getString(0));
        }
        else if(action.equalsIgnoreCase("zmqRecvFromPeer")) {
        }
        else if(action.equalsIgnoreCase("zmqDisConnect")) {
            zmqDisConnect(args);
        }
        // True for every action string, including ones matched by no branch.
        return true;
    }
    //连接推送服务
    private void zmqConnect(JSONArray args) {
        try {
            // Expects args[0] like {"url":"{\"ip\":\"<host>\",\"port\":<port>}","id":…,"token":…};
            // the "url" value is itself a JSON string that is parsed again.
            JSONObject jsonObject = new JSONObject(args.getJSONObject(0).getString("url"));
            url=jsonObject.getString("ip");
            port=jsonObject.getInt("port");
            connectId=args.getJSONObject(0).getString("id");
            token=args.getJSONObject(0).getString("token");
            client.open(url, port);
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse failure is reported as a failed connect, so the connect caller gets ERROR
            // with code 516 and client.open is not called.
            socketListener.onCallBackStatus(Client.METHOD_CONNECT, Client.STATUS_CONNECT_FAILED);
        }
    }

    /**
     * Sends a setId command carrying the id and token stored by the latest zmqConnect.
     */
    private void sendIdMessage(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("command","setId");
            jsonObject.put("id",connectId);
            jsonObject.put("token",token);
            Packet packet=new Packet();
            packet.pack(jsonObject.toString());
            client.send(packet);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //心跳
    private void sendEmpty(){
        // Each call submits a new loop. With one pool thread, a second loop waits in the queue
        // until the running one exits.
        sendPool.execute(new Runnable() {
            @Override
            public void run() {
                // Sends, then sleeps 30 seconds. A cleared flag ends the loop when the current
                // sleep returns, without another send.
                while(sendable){
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("command","HeartBeat");
                        Packet packet=new Packet();
                        packet.pack(jsonObject.toString());
                        client.send(packet);
                        Thread.sleep(Send_HeartTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    //发送消息
    private void zmqSendToPeer(String message) {
        Packet packet=new Packet();
        packet.pack(message);
        client.send(packet);
    }
    //断开连接
    private void zmqDisConnect(JSONArray args){
        try {
            // Cleared first so the heartbeat loop stops after its current sleep.
            sendable=false;

            if(sendPool!=null)
            sendPool.shutdown();

            if(client!=null)
            client.close();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", "断开链接成功");
            jsonObject.put("code", 200);
            PluginResult plResult = new PluginResult(PluginResult.Status.OK,
                    jsonObject);
            // OK goes to the latest execute caller as soon as close() returns; any exception here
            // is only logged.
            mCallbackContext.sendPluginResult(plResult);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    private ISocketResponse socketListener =new ISocketResponse() {
        @Override
        public void onSocketResponse(final String content) {
            // All handling is posted to the UI thread.
            cordovaActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = new JSONObject();
                    // The Client.ACCEPTED reply is ignored.
                    if (!content.equals(Client.ACCEPTED)) {
                        try {
                            // Wraps the raw content, e.g. content {"type":2,"body":"…"} becomes
                            // {"message":"{\"type\":2,…}","code":200}; receivers unwrap it again.
                            jsonObject.put("message", content);
                            jsonObject.put("code", 200);
                            JSONObject receivedMsg = new JSONObject(content);
                            // content must be JSON with an integer "type", otherwise it is
                            // dropped. Type 2 only shows a notification; type 21 also fires
                            // 'zmq.notification' at once; any other type becomes a general
                            // message.
                            switch (receivedMsg.getInt("type")) {
                                case 2:
                                    openPushService(jsonObject.toString());
                                    break;
                                case 21:
                                    openPushService(jsonObject.toString());
                                    receiveNotificationMsg(jsonObject.toString());
                                    break;
                                default:
                                    showMessage(jsonObject.toString());
                                    break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        // Shows a system notification through ShowNotificationReceiver
        private void openPushService(String message) {
            // An explicit intent, so only ShowNotificationReceiver gets it.
            Intent intent = new Intent(cordovaActivity, ShowNotificationReceiver.class);
            intent.putExtra("message", message);
            cordovaActivity.sendBroadcast(intent);
        }

        // Forwards a general message to the web view through ZMQPluginBroadcastReceiver
        private void showMessage(String msg) {
            // The action "receive.message" selects the forwarding branch of
            // ZMQPluginBroadcastReceiver.
            Intent intent = new Intent(cordovaActivity, ZMQPluginBroadcastReceiver.class);
            intent.setAction("receive.message");
            intent.putExtra("message", msg);
            cordovaActivity.sendBroadcast(intent);
        }

        @Override
        public void onResendId() {
            // Stops the heartbeat loop, then sends the id again.
            sendable=false;
            sendIdMessage();
        }

        @Override
        public void onSetEmptyMsg() {
            // Re-enables and submits a new heartbeat loop.
            sendable=true;
            sendEmpty();
        }

        @Override
        public void onCallBackStatus(int method, int status) {
            JSONObject jsonObject = new JSONObject();
            PluginResult plResult;
            switch (method){
                case Client.METHOD_CONNECT: {
                    try {
                        // The id is sent only after success is reported.
                        if(status==Client.STATUS_CONNECTED){
                            jsonObject.put("message", "链接成功");
                            jsonObject.put("code", 200);
                            plResult = new PluginResult(PluginResult.Status.OK,
                                    jsonObject);
                            // The connect answer goes to the context saved by the latest
                            // zmqConnect, not the latest execute call.
                            mConnectCallbackContext.sendPluginResult(plResult);
                            sendIdMessage();
                        }
                        else {
                            // Any status other than STATUS_CONNECTED counts as a failure: ERROR
                            // with code 516.
                            jsonObject.put("message", "链接失败");
                            jsonObject.put("code", 516);
                            plResult = new PluginResult(PluginResult.Status.ERROR,
                                    jsonObject);
                            mConnectCallbackContext.sendPluginResult(plResult);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case Client.METHOD_SEND: {
                    try {
                        // For a send, only STATUS_SENT counts as success; others reply code 516
                        // as ERROR.
                        if(status==Client.STATUS_SENT){
                            jsonObject.put("message", "发送成功");
                            jsonObject.put("code", 200);
                            plResult = new PluginResult(PluginResult.Status.OK,
                                    jsonObject);
                            mCallbackContext.sendPluginResult(plResult);
                        }
                        else {
                            jsonObject.put("message", "发送失败");
                            jsonObject.put("code", 516);
                            plResult = new PluginResult(PluginResult.Status.ERROR,
                                    jsonObject);
                            mCallbackContext.sendPluginResult(plResult);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case Client.METHOD_DISCONNECT: {
                    try {
                        // STATUS_CLOSED answers OK with code 200; any other status answers ERROR
                        // with code 516.
                        if(status==Client.STATUS_CLOSED){
                            jsonObject.put("message", "断开链接成功");
                            jsonObject.put("code", 200);
                            plResult = new PluginResult(PluginResult.Status.OK,
                                    jsonObject);
                            mCallbackContext.sendPluginResult(plResult);
                        }
                        else {
                            jsonObject.put("message", "断开链接失败");
                            jsonObject.put("code", 516);
                            plResult = new PluginResult(PluginResult.Status.ERROR,
                                    jsonObject);
                            mCallbackContext.sendPluginResult(plResult);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Parses the message first, so invalid JSON throws and no event fires.
     * {"message":"…","code":200} becomes
     * javascript:cordova.fireDocumentEvent('zmq.messages',{"message":"…","code":200}).
     */
    public static void receiveGeneralMsg(String message) {
        try {
            JSONObject data = new JSONObject(message);
            String format = "cordova.fireDocumentEvent('zmq.messages',%s)";
            final String js = String.format(format, data.toString() );

            cordovaActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Loading a javascript: URL runs the script inside the page.
                    instance.webView.loadUrl( "javascript:" + js );
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as receiveGeneralMsg but fires 'zmq.notification'; both depend on instance and
     * cordovaActivity having been set.
     */
    public static void receiveNotificationMsg(String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            String format = "cordova.fireDocumentEvent('zmq.notification',%s)";
            final String js = String.format(format, json.toString() );

            cordovaActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    instance.webView.loadUrl( "javascript:" + js );
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openNotification(JSONObject contents,String msg){
        try {
            JSONObject jsonObject = new JSONObject(contents.getString("body"));
            String title = jsonObject.getString("title");
            String content = jsonObject.getString("content");

            if (content != null && title != null ) {

                Intent intent = new Intent();
                intent.setAction("update.notification");
                intent.putExtra("msg",msg);
                int id=(int)(Math.random() * 65000);
                PendingIntent m_PendingIntent =PendingIntent.getBroadcast(cordova.getActivity(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT );

                int iconResID = m_context.getResources().getIdentifier(iconname, "drawable", m_context.getPackageName());

                Notification notification = new NotificationCompat.Builder(cordovaActivity)
                        .setContentTitle(title)
                        .setContentText(Html.fromHtml(content))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(iconResID)
                        .setContentIntent(m_PendingIntent)
                        .setVibrate(new long[] { 100, 400, 100, 400 })
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setWhen(System.currentTimeMillis())
                        .build();


                mNotificationManager.notify(id, notification);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
