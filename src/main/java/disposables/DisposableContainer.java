package disposables;

/**
 * Contract for groups of disposables: add may dispose its argument instead of storing it, remove
 * never disposes, and delete is remove followed by dispose.
 */
public interface DisposableContainer {

    /**
     * Adds a disposables.Disposable to this container or disposes the disposable if the
     * container has been disposed.
     * @param d the disposable to add, not null
     * @return true if successful, false if this container has been disposed
     * @throws NullPointerException on null disposable
     */
    boolean add(disposables.Disposable d);

    /**
     * Removes (but does not dispose) the disposables.Disposable from this
     * container if it is a member.
     * @param d the disposable to remove
     * @return {@code true} if the operation was successful
     */
    boolean remove(disposables.Disposable d);

    /**
     * Removes and disposes the disposables.Disposable from this
     * container if it is a member.
     * @param d the disposable to remove and dispose
     * @return {@code true} if the operation was successful
     */
    boolean delete(disposables.Disposable d);
}
