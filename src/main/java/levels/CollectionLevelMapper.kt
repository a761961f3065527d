package levels

import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.json.CRCollection

/** A collection's level, as its rows and progress show it: the first of its levels. */
object CollectionLevelMapper {
    fun toLevel(collection: CRCollection): CoreWord.Level = CoreWord.Level.parse(collection.mainLevel())
}
