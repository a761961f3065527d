/*
 * Builds one sample word for index i, choosing a ZhWord when ReleaseFlags.isStable() is true and a
 * JaWord otherwise. Text fields embed i so that each sample is distinct, and the numeric fields
 * are derived from i.
 */
package app.reader.study

import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.JaWord
import org.pridara.duchinese.models.ZhWord
import app.resources.ReleaseFlags

/**
 * Factory for creating sample words for testing
 */
object SampleWordFactory {
    
    /**
     * Both timestamps are read from the clock at call time, the second one 1000 ms earlier, so
     * repeated calls give different values. For i = 3 the ZhWord receives 3 % 7 = 3, then 3, 5 - 3
     * = 2, 3.0f and 30. Across i = 1 to 15 the 5 - i argument runs from 4 down to -10.
     */
    fun createSampleWord(i: Int): CoreWord {
        return if (ReleaseFlags.isStable()) {
            ZhWord(
                i,
                "繁体汉字汉字$i",
                "繁体汉字汉字$i",
                "jū tí diǎn$i",
                "meaning",
                i % 7,
                "lín hóng wǒ cháng cháng kàn Facebook shang gěi nǐ fā de dōng xi diǎn zàn lín hóng wǒ cháng cháng kàn Facebook shang gěi nǐ fā de dōng xi diǎn zàn lín hóng wǒ cháng cháng kàn Facebook shang gěi nǐ fā de dōng xi diǎn zàn lín hóng wǒ cháng cháng kàn Facebook shang gěi nǐ fā de dōng xi diǎn zàn $i",
                "電話是我常常Facebook上給你發的東西點贊。 電話是我常常Facebook上給你發的東西點贊。 電話是我常常Facebook上給你發的東西點贊。 電話是我常常Facebook上給你發的東西點贊。$i",
                "電話是我常常Facebook上給你發的。",
                "sentenceTranslation sentenceTranslatio sentenceTranslatio sentenceTranslatio sentenceTranslatio sentenceTranslatiov sentenceTranslatio sentenceTranslatio sentenceTranslatio" + i,
                System.currentTimeMillis(),
                null,
                System.currentTimeMillis() - 1000,
                i,
                5 - i,
                i.toFloat(),
                i * 10,
                "docId$i",
                "docTitle$i",
                null,
                null,
            )
        } else {
            // The JaWord branch uses i % 5 instead of i % 7, so for i = 7 it gets 2 where the
            // ZhWord gets 0.
            JaWord(
                i,
                "あ汉汉字字あ$i",
                "jao$i",
                "meaning$i",
                i % 5,
                "sentence$i",
                "sentenceTranslit$i",
                "sentenceMeaning$i",
                System.currentTimeMillis(),
                null,
                System.currentTimeMillis() - 1000,
                i,
                5 - i,
                i.toFloat(),
                i * 10,
                "docId$i",
                "docTitle$i",
                null,
                null,
                "1:ああ$i",
                null,
                null,
                null,
            )
        }
    }
}
