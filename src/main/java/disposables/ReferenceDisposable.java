/*
 * Disposable that holds one non-null value and treats null as disposed; getAndSet(null) lets
 * exactly one dispose call receive the value and run onDispose, even when calls race.
 */
package disposables;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

abstract class ReferenceDisposable<T> extends AtomicReference<T> implements disposables.Disposable {

    ReferenceDisposable(T value) {
        super(Objects.requireNonNull(value, "value is null"));
    }

    protected abstract void onDispose(T value);

    public final boolean isDisposed() {
        return get() == null;
    }

    @Override
    public final void dispose() {
        if (get() != null) {
            T value = getAndSet(null);
            if (value != null) {
                onDispose(value);
            }
        }
    }
}
