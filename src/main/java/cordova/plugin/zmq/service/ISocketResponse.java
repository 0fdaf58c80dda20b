package cordova.plugin.zmq.service;

/**
 * What Client reports to its listener: pushed texts, the moments to (re)send the id and to start
 * heartbeats, and the outcome of connect (1), send (2) and disconnect (3).
 */
public interface ISocketResponse {

    void onSocketResponse(String content);

    void onResendId();

    void onSetEmptyMsg();

    /**
     * method is one of Client's METHOD_ constants, status one of its STATUS_ constants.
     */
    void onCallBackStatus(int method, int status);
}
