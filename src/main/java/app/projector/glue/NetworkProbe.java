/*
 * Function1 whose kind picks one small step used when scanning network interfaces, pending
 * pairings and bytes. The steps are interface filters (kinds 0 and 1), address listing (2), IPv4
 * filtering and formatting (3 and 4), an expiry test on a map entry (6), and two-digit hex
 * formatting of a byte (kind 5 and every kind from 7 up). Checked exceptions from the networking
 * calls leave through rethrow unwrapped.
 */
package app.projector.glue;

import app.pairing.PendingPairing;

import com.seldenex.projector.MainActivity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class NetworkProbe implements Function1 {
    public final int kind;

    public NetworkProbe(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        // The expected argument type depends on kind, and an argument of the wrong type fails with
        // ClassCastException.
        switch (kind) {
            case 0:
                try {
                    NetworkInterface networkInterface = (NetworkInterface) obj;
                    // Keeps interfaces that are up, not loopback and not virtual; isUp and
                    // isLoopback can throw SocketException, hence the try.
                    return Boolean.valueOf(networkInterface.isUp() && !networkInterface.isLoopback() && !networkInterface.isVirtual());
                }catch (Throwable e) {
                    throw rethrow(e);
                }

            case 1:
                try {
                    NetworkInterface networkInterface = (NetworkInterface) obj;
                    String name = networkInterface.getName();
                    Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                    // Locale.ROOT keeps the lowercasing independent of the device language; e.g.
                    // TUN0 becomes tun0 and is rejected, while wlan0 passes.
                    String lowerCase = name.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                    // Rejects interfaces whose lowercased name matches tun, ppp or dummy under
                    // StringsKt.startsWith, so tunnel interfaces are skipped.
                    return Boolean.valueOf((StringsKt.startsWith(lowerCase, "tun", false) || StringsKt.startsWith(lowerCase, "ppp", false) || StringsKt.startsWith(lowerCase, "dummy", false)) ? false : true);
                }catch (Throwable e) {
                    throw rethrow(e);
                }
            case 2:
                try {
                    NetworkInterface networkInterface = (NetworkInterface) obj;
                    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                    Intrinsics.checkNotNullExpressionValue(inetAddresses, "getInetAddresses(...)");
                    // Returns all of the interface's addresses as an ArrayList, which is empty if
                    // it has none.
                    ArrayList list = Collections.list(inetAddresses);
                    Intrinsics.checkNotNullExpressionValue(list, "list(...)");
                    return list;
                }catch (Throwable e) {
                    throw rethrow(e);
                }
            case 3:
                try {
                    Inet4Address address = (Inet4Address) obj;
                    Intrinsics.checkNotNullParameter(address, "it");
                    // Keeps IPv4 addresses that are neither loopback nor link-local; a null
                    // argument fails the parameter check.
                    return Boolean.valueOf((address.isLoopbackAddress() || address.isLinkLocalAddress()) ? false : true);
                }catch (Throwable e) {
                    throw rethrow(e);
                }
            case 4:
                try {
                    Inet4Address address = (Inet4Address) obj;
                    Intrinsics.checkNotNullParameter(address, "it");
                    // Gives the dotted-decimal text of the address.
                    return address.getHostAddress();
                }catch (Throwable e) {
                    throw rethrow(e);
                }
            case 5:
                // Masking with 255 turns the signed byte into 0 to 255 before %02x, e.g. (byte) -1
                // gives 255 and "ff", and 10 gives "0a". The copied array only supplies the format
                // arguments.
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) obj).byteValue() & 255)}, 1));

            case 6:
                try {
                    Map.Entry entry = (Map.Entry) obj;
                    Intrinsics.checkNotNullParameter(entry, "it");
                    // True once the current time reaches the pending pairing's expiresAtMillis,
                    // with equality counting as expired; e.g. an entry with 1000 ms left gives
                    // false.
                    return Boolean.valueOf(System.currentTimeMillis() >= ((PendingPairing) entry.getValue()).expiresAtMillis);
                }catch (Throwable e) {
                    throw rethrow(e);
                }
            case 7:
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) obj).byteValue() & 255)}, 1));

            case 8:
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) obj).byteValue() & 255)}, 1));

            case 9:
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) obj).byteValue() & 255)}, 1));

            case 10:
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) obj).byteValue() & 255)}, 1));

            default:
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) obj).byteValue() & 255)}, 1));

        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown unchanged. Because T
        // is inferred as an unchecked type at the call sites, no throws clause is needed, and the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
