package app.projector.glue;

import com.seldenex.projector.MainActivity;

import java.util.concurrent.Callable;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;

/**
 * Wraps a Function0 so it can run inside a FutureTask; its result must be a JSONObject or the cast
 * fails.
 */
public final class JsonCallable implements Callable {
    public final Function0 action;

    public JsonCallable(Function0 action) {
        this.action = action;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        return (JSONObject) this.action.invoke();
    }
}
