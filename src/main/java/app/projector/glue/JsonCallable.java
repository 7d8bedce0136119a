package app.projector.glue;

import com.seldenex.projector.MainActivity;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Wraps an s.a_2 so it can run inside a FutureTask; its result must be a JSONObject or the cast
 * fails.
 */
public final class JsonCallable implements Callable {
    public final s.a_2 action;

    public JsonCallable(s.a_2 action) {
        this.action = action;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        int i = MainActivity.NO_PHASE;
        return (JSONObject) this.action.a();
    }
}
