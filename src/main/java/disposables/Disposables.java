package disposables;

import java.util.Objects;

public final class Disposables {

    /**
     * Constructs a {@link Disposable} instance around the given runnable action
     * that will be invoked when this disposable is disposed.
     * @param run the runnable called when disposed
     * @return the created Disposable
     * @throws NullPointerException if run is null
     */
    public static Disposable fromRunnable(Runnable run) {
        // Null is rejected here, before any disposable is created.
        Objects.requireNonNull(run, "run is null");
        return new RunnableDisposable(run);
    }
}
