/*
 * Casts a CoreWord to JaWord or ZhWord, and a word of the other subtype throws ClassCastException.
 */
package db

import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.JaWord
import org.pridara.duchinese.models.ZhWord

fun CoreWord.asJaWord(): JaWord {
    return this as JaWord
}

fun CoreWord.asZhWord(): ZhWord {
    return this as ZhWord
}
