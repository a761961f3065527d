/*
 * Static log and logException entry points; both bodies are empty.
 */
package app.content2;

public class Logger2 {
    public static void log(String tag, String message) {
    }

    public static void logException(Exception exception) {
    }
}
