/*
 * Enumerates three segment granularities: Sentence, Word and BigWord.
 */
package app.compose

enum class SegmentGranularity {
    Sentence, Word, BigWord
}
