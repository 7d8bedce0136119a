package app.pairing;

import java.util.function.Predicate;

import functions.Callback;
import lambdas.IndexedLambda;

/**
 * Adapts a callback that returns a Boolean to a Predicate. A null result throws when unboxed.
 */
public final class FilterPredicate implements Predicate {
    public final Callback delegate;

    public FilterPredicate(IndexedLambda condition) {
        this.delegate = condition;
    }

    @Override
    public final boolean test(Object value) {
        return (Boolean) this.delegate.invoke(value);
    }
}
