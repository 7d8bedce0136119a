/*
 * Resolves charsets once, at class load. It always records the platform default and records
 * Shift_JIS only when the runtime supports it.
 */
package barcode.bits;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

public abstract class CharacterSets {
    public static final Charset DEFAULT_CHARSET;
    public static final Charset SHIFT_JIS;

    static {
        DEFAULT_CHARSET = Charset.defaultCharset();
        Charset shiftJis = null;
        try {
            // When the lookup fails, SHIFT_JIS stays null, so callers must null-check it before
            // use.
            shiftJis = Charset.forName("SJIS");
        }
        catch(UnsupportedCharsetException ignored) {
        }
        SHIFT_JIS = shiftJis;
        try {
            Charset.forName("GB2312");
        }
        catch(UnsupportedCharsetException ignored) {
        }
        Charset eucJp = null;
        try {
            eucJp = Charset.forName("EUC_JP");
        }
        catch(UnsupportedCharsetException ignored) {
        }
        // The comparison result is not used.
        if(SHIFT_JIS != null && SHIFT_JIS.equals(DEFAULT_CHARSET) || eucJp != null && eucJp.equals(DEFAULT_CHARSET)) {
        }
    }
}
