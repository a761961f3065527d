/*
 * Holds a group of disposables that can be disposed together. add, remove and dispose check a
 * volatile disposed flag before and again after taking this object's monitor. Once dispose runs,
 * the container stays disposed: later adds dispose their argument at once and return false, and
 * removes return false. Disposal swaps the held collection out under the lock, then disposes each
 * member outside it and collects any failures.
 */
package disposables;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class CompositeDisposable implements disposables.Disposable, disposables.DisposableContainer {

    /** The set of disposables, null until the first add. */
    E8.g_2<disposables.Disposable> disposables;

    volatile boolean disposed;

    @Override
    public boolean add(disposables.Disposable disposable) {
        Objects.requireNonNull(disposable, "disposable is null");
        // The unlocked read skips the lock after disposal; the second check inside the lock
        // catches a dispose that ran in between.
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    E8.g_2<disposables.Disposable> ds = disposables;
                    if (ds == null) {
                        ds = new E8.g_2<>();
                        disposables = ds;
                    }
                    ds.a(disposable);
                    return true;
                }
            }
        }

        disposable.dispose();
        return false;
    }

    @Override
    public boolean remove(disposables.Disposable disposable) {
        Objects.requireNonNull(disposable, "disposable is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            E8.g_2<disposables.Disposable> ds = disposables;
            if (ds == null || !ds.e(disposable)) {
                return false;
            }

        }
        return true;
    }

    @Override
    public boolean delete(disposables.Disposable disposable) {
        // remove only detaches the item; delete then disposes it outside the lock, and only if it
        // was a member.
        if (remove(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    void disposeAll(E8.g_2<disposables.Disposable> ds) {
        if (ds == null) {
            return;
        }
        Object[] array = ds.b();
        List<Throwable> errors = null;

        // A failing member does not stop the rest. Each error is kept; then a single error is
        // rethrown through E8.e_2.e, and several are wrapped in one u8.a_2.
        for (Object o : array) {
            if (o instanceof disposables.Disposable) {
                try {
                    ((disposables.Disposable)o).dispose();
                } catch (Throwable ex) {
                    u8.b_2.a(ex);
                    if (errors == null) {
                        errors = new ArrayList<Throwable>();
                    }
                    errors.add(ex);
                }
            }
        }

        if (errors != null) {
            if (errors.size() == 1) {
                throw E8.e_2.e(errors.get(0));
            }
            throw new u8.a_2(errors);
        }
    }

    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        E8.g_2<disposables.Disposable> ds;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            ds = disposables;
            disposables = null;
        }

        disposeAll(ds);
    }
}
