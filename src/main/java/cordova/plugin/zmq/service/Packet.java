package cordova.plugin.zmq.service;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One frame of the push protocol: the UTF-8 bytes of a text behind their length as a 4-byte
 * big-endian integer.
 */
public class Packet {

    private byte[] frame;

    public void pack(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // For "hi" the frame is 00 00 00 02 68 69, six bytes.
        frame = ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
    }

    public byte[] getPacket() {
        // Null until pack() has been called.
        return frame;
    }

    /** Reads the next frame's text; throws at the end of the stream. */
    public static String unpack(DataInputStream in) throws IOException {
        // Length first, then exactly that many bytes; a stream that ends midway throws
        // EOFException.
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return new String(body, StandardCharsets.UTF_8);
    }
}
