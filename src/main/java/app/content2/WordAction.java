/*
 * Word-details actions; Analytics sends each label as the Action property value.
 */
package app.content2;

public enum WordAction {
    COPY_WORD("CopyWord"),
    COPY_SENTENCE("CopySentence"),
    PLAY_WORD_AUDIO("PlayWordAudio");

    public final String label;

    WordAction(String label) {
        this.label = label;
    }
}
