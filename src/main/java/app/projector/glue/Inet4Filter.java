package app.projector.glue;

import java.net.Inet4Address;

/**
 * Predicate that is true only for IPv4 addresses.
 */
public final class Inet4Filter extends t.f_2 implements s.l_2 {
    public static final Inet4Filter INSTANCE = new Inet4Filter();

    @Override
    public final Object a(Object obj) {
        return obj instanceof Inet4Address;
    }
}
