package db

import org.pridara.duchinese.models.marquee.BaseMarqueeWord
import org.pridara.duchinese.models.marquee.MarqueeWord2

/**
 * Unchecked: throws ClassCastException when the word is not a Chinese marquee word.
 */
fun BaseMarqueeWord.asZhMarqueeWord(): MarqueeWord2 {
    return this as MarqueeWord2
}
