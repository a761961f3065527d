/*
 * Three callbacks that the card and menu fragments forward button taps to.
 */
package app.reading;

public interface CardActionListener {
    void onPrimaryAction();
    void onSecondaryAction();
    void onTertiaryAction();
}
