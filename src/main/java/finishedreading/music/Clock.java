package finishedreading.music;

/** A source of the current time, which SystemClock reads from the system. */
public interface Clock {
    long currentTimeMillis();
}
