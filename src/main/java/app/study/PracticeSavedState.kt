package app.study

/**
 * A flashcard session saved for restoring; PracticeViewModel takes one but reads nothing from it.
 */
class PracticeSavedState
