/*
 * Two review modes, each carrying a public, mutable string label.
 */
package app.content2;

public enum ReviewMode {
    NORMAL("Normal"),
    FORGOTTEN("Forgotten");

    public String label;

    ReviewMode(String label) {
        this.label = label;
    }
}
