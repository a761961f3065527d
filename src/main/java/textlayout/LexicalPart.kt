package textlayout

/**
 * One character-sized part of a marquee word: its text and, where known, its reading.
 */
class LexicalPart {
    var text: String = ""
    var reading: String? = null
}
