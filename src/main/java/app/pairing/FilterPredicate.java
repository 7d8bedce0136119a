/*
 * Adapts a Kotlin one-argument function, here a NetworkProbe, to a java.util.function.Predicate by
 * unboxing its Boolean result.
 */
package app.pairing;

import java.util.function.Predicate;

import app.projector.glue.NetworkProbe;
import kotlin.jvm.functions.Function1;

public final class FilterPredicate implements Predicate {
    public final Function1 delegate;

    public FilterPredicate(NetworkProbe condition) {
        this.delegate = condition;
    }

    @Override
    public final boolean test(Object value) {
        return (Boolean) this.delegate.invoke(value);
    }
}
