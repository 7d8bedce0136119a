package app.hex;

/**
 * Hex table codec: encodingTable maps a digit to its character, decodingTable a character to its
 * digit (-1 for a character that is not a hex digit). Hex fills both.
 */
public final class HexCodec {
    public byte[] encodingTable;
    public byte[] decodingTable;

    // Decodes the first length characters of text, two hex digits per byte.
    public byte[] decode(String text, int length) {
        if (length % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex characters");
        }
        byte[] out = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            int high = digit(text.charAt(i));
            int low = digit(text.charAt(i + 1));
            out[i / 2] = (byte) ((high << 4) | low);
        }
        return out;
    }

    private int digit(char ch) {
        byte value = ch < this.decodingTable.length ? this.decodingTable[ch] : -1;
        if (value < 0) {
            throw new IllegalArgumentException("invalid characters encountered in Hex string");
        }
        return value;
    }
}
