/*
 * Creates each of three typefaces from the app's bundled font assets on first request and caches
 * it in a private field of this singleton, so later calls return the same Typeface object. Each
 * field starts null and is filled only by its own loader; the Context only supplies its assets on
 * that first load and is ignored afterwards.
 */
package app.content2

import android.content.Context
import android.graphics.Typeface

object FontProvider {
    private var regularTypeface: Typeface? = null
    private var monoTypeface: Typeface? = null
    private var bopomofoTypeface: Typeface? = null

    @JvmStatic
    fun loadBopomofoFont(context: Context): Typeface {
        return bopomofoTypeface
            ?: Typeface.createFromAsset(context.assets, "fonts/NotoSansTC-Light-Bopomofo.otf")
                .also { bopomofoTypeface = it }
    }

    @JvmStatic
    fun loadRegularFont(context: Context): Typeface {
        return regularTypeface
            ?: Typeface.createFromAsset(context.assets, "fonts/NotoSans-Regular.ttf")
                .also { regularTypeface = it }
    }

    @JvmStatic
    fun loadMonoFont(context: Context): Typeface {
        return monoTypeface
            ?: Typeface.createFromAsset(context.assets, "fonts/NotoSansMono-Light-Tonemarks.ttf")
                .also { monoTypeface = it }
    }
}
