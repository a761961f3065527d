package modes

/** Where the dictionary screen was opened from: a flashcard session, or the saved-word list. */
enum class DictionaryMode {
    FLASHCARDS,
    SAVED_WORD,
}
