/*
 * Supplies wall-clock time in milliseconds through Clock from System.currentTimeMillis, using one
 * lazily created shared instance.
 */
package finishedreading.music;

public class SystemClock implements Clock {
    private static SystemClock instance;

    private SystemClock() {
    }

    public static SystemClock getInstance() {
        if (instance == null) {
            instance = new SystemClock();
        }
        return instance;
    }

    @Override
    public long currentTimeMillis() {
        return java.lang.System.currentTimeMillis();
    }
}
