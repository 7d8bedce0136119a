/*
 * Singleton one-argument predicate that returns Boolean true only for Inet4Address instances, so
 * null and IPv6 addresses give false.
 */
package app.projector.glue;

import java.net.Inet4Address;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class Inet4Filter extends Lambda implements Function1 {
    public static final Inet4Filter INSTANCE = new Inet4Filter();

    public Inet4Filter() {
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        return obj instanceof Inet4Address;
    }
}
