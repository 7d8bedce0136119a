package app.pairing;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class FrameWriter {
    // A frame is the payload length as a 4-byte int followed by the payload; payloads are 1 to 1048576 bytes.
    public static void writeFrame(OutputStream outputStream, byte[] payload) throws SrpException, IOException {
        int length = payload.length;
        // An empty payload or one over 1048576 bytes is rejected before anything is written, so a
        // failed call never leaves a partial frame on the stream.
        if (length != 0 && payload.length <= 1048576) {
            // Locking the stream keeps the length and payload of concurrent frames from
            // interleaving; every writer must lock the same stream object.
            synchronized (outputStream) {
                DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
                dataOutputStream.writeInt(payload.length);
                dataOutputStream.write(payload);
                dataOutputStream.flush();
            }
            return;
        }
        throw new SrpException("invalid frame length", false);
    }
}
