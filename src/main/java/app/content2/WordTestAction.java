/*
 * Word-test actions; Analytics.logWordTestResults sends the single label.
 */
package app.content2;

public enum WordTestAction {
    PLAY_WORD_AUDIO("PlayWordAudio");

    public String label;

    WordTestAction(String label) {
        this.label = label;
    }
}
