/*
 * Builds one shared codec when the class loads, with a 16-byte encoding table and a 128-entry
 * reverse table. Its decode entry point turns any failure into a HexException that keeps the
 * original exception as its cause.
 */
package app.hex;

public abstract class Hex {

    //[0-9a-f] 小写
    public static final HexCodec codec;

    static {
        HexCodec encoder = new HexCodec();
        encoder.encodingTable = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        // The table has one slot for each byte value from 0 to 127, so every encoding table entry
        // must be below 128 to be used as an index below.
        encoder.decodingTable = new byte[128];
        byte[] decodingTable = encoder.decodingTable;
        for (int index = 0; index < decodingTable.length; index++) {
            decodingTable[index] = -1;
        }
        byte[] encodingTable = encoder.encodingTable;
        for (int index = 0; index < encodingTable.length; index++) {
            decodingTable[encodingTable[index]] = (byte) index;
        }
        // 大写字母 A-F 与小写字母解码为相同的值
        decodingTable[65] = decodingTable[97];
        decodingTable[66] = decodingTable[98];
        decodingTable[67] = decodingTable[99];
        decodingTable[68] = decodingTable[100];
        decodingTable[69] = decodingTable[101];
        decodingTable[70] = decodingTable[102];
        codec = encoder;
    }

    // 解码Hex字符串, 返回解码后的字节
    public static byte[] decode(String data) {
        try {
            // A null data throws at data.length() inside the try, so that case also comes out as a
            // HexException.
            return codec.decode(data, data.length());
        } catch (Exception exception) {
            HexException hexException = new HexException("exception decoding Hex string: " + exception.getMessage());
            hexException.cause = exception;
            throw hexException;
        }
    }
}
