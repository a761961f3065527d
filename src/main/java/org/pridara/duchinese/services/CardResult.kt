/*
 * Pairs a studied card with a snapshot of its word's scheduling counters and the chosen
 * MemoryState. It converts to and from CardResultState, the parcelable form. toState stores the
 * snapshot fields as they are, not values re-read from the word. fromState cannot rebuild the card
 * from the saved state alone, so the caller must pass the matching CoreWord and the useTcHanzi
 * flag.
 */
package org.pridara.duchinese.services

import app.study.CardViewModel
import org.pridara.duchinese.models.CoreWord

data class CardResult(
    val card: CardViewModel,
    val dueAt: Long?,
    val studiedAt: Long?,
    val easiness: Float,
    val failureCount: Int,
    val successCount: Int,
    val score: Int,
    val memoryState: MemoryState
) {
    /**
     * Reads every scheduling field from card.word once, when this runs. Later changes to the word
     * do not alter this result, because the fields hold immutable values.
     */
    constructor(card: CardViewModel, memoryState: MemoryState): this(
        card = card,
        dueAt = card.word.dueAt,
        studiedAt = card.word.studiedAt,
        easiness = card.word.easiness,
        failureCount = card.word.failureCount,
        successCount = card.word.successCount,
        score = card.word.score,
        memoryState = memoryState,
    )

    fun toState(): CardResultState {
        return CardResultState(
            card = card.toState(),
            dueAt = dueAt,
            studiedAt = studiedAt,
            easiness = easiness,
            failureCount = failureCount,
            successCount = successCount,
            score = score,
            memoryState = memoryState,
        )
    }

    companion object {
        /**
         * Only the card is rebuilt through CardViewModel.fromState with the given word. Every
         * other field comes straight from the saved state.
         */
        fun fromState(state: CardResultState, word: CoreWord, useTcHanzi: Boolean): CardResult {
            return CardResult(
                card = CardViewModel.fromState(state.card, word, useTcHanzi),
                dueAt = state.dueAt,
                studiedAt = state.studiedAt,
                easiness = state.easiness,
                failureCount = state.failureCount,
                successCount = state.successCount,
                score = state.score,
                memoryState = state.memoryState,
            )
        }
    }
}
