/*
 * Wraps a CoreWord as a study card whose removal flags are Compose MutableState values, so setting
 * them updates the UI. toState reduces a card to a CardViewModelState that refers to the word only
 * by dbId. fromState rebuilds the card once the caller supplies the word again. Removal state is
 * never saved, so a restored card starts not removed and with no direction.
 */
package app.study

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.flashcards.SwipeDirection
import org.pridara.duchinese.models.CoreWord
import java.util.UUID

data class CardViewModel(
    var id: UUID,
    val word: CoreWord,
    var isNew: Boolean,
    var firstAppearance: Boolean,
    var shouldBeRemoved: MutableState<Boolean>,
    var removalDirection: MutableState<SwipeDirection?>,
    private val useComplexScript: Boolean
) {
    /**
     * isNew is passed twice, so a new card also starts with firstAppearance true; each card built
     * here gets a fresh random id.
     */
    constructor(word: CoreWord, isNew: Boolean, useComplexScript: Boolean) : this(
        UUID.randomUUID(),
        word,
        isNew,
        isNew,
        mutableStateOf(false),
        mutableStateOf(null),
        useComplexScript
    )

    fun toState(): CardViewModelState {
        return CardViewModelState(
            id = id,
            wordDbId = word.dbId,
            isNew = isNew,
            firstAppearance = firstAppearance
        )
    }

    /**
     * Resets the flag and the direction together, so a card marked for removal returns to its
     * plain state.
     */
    fun clearRemovalState() {
        shouldBeRemoved.value = false
        removalDirection.value = null
    }

    /**
     * id is a primary-constructor property, so after this the card no longer equals copies that
     * hold the old id.
     */
    fun regenerateId() {
        id = UUID.randomUUID()
    }

    companion object {
        fun fromState(
            state: CardViewModelState,
            word: CoreWord,
            useComplexScript: Boolean
        ): CardViewModel {
            return CardViewModel(
                state.id,
                word,
                state.isNew,
                state.firstAppearance,
                mutableStateOf(false),
                mutableStateOf(null),
                useComplexScript
            )
        }
    }

    /**
     * The prompt depends only on firstAppearance, not on isNew.
     */
    val reviewPrompt: String
        get() = if (firstAppearance) {
            "Take a moment to learn this new word"
        } else {
            "Review your new word"
        }

    /**
     * The text getters read the word on each access and turn a null field into an empty string.
     */
    val meaning: String
        get() = this.word.meaning ?: ""

    val transliteration: String
        get() = this.word.transliteration ?: ""

    val sentenceMeaning: String
        get() = this.word.sentenceMeaning ?: ""

    val text: String
        get() = this.word.text

    val sentence: String
        get() = this.word.sentence ?: ""
}
