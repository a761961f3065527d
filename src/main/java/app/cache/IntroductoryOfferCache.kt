/*
 * Keeps one introductory offer as a JSON file in the app's files directory, and reads, writes and
 * deletes it through the shared JsonMapper. getInstance lazily creates one shared instance per
 * process using double-checked locking. The instance keeps only a weak reference to the
 * application context and resolves the file path from it on every access.
 */
package app.cache

import android.content.Context
import app.content2.JsonMapper
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import org.pridara.duchinese.models.json.JsonIntroductoryOffer

class IntroductoryOfferCache private constructor(context: Context) {
    private val contextRef: WeakReference<Context> = WeakReference(context.applicationContext)

    private val offerFile: File
        get() {
            val ctx = contextRef.get()
            return File(ctx?.filesDir, "introductory_offer.json")
        }

    fun readOffer(): JsonIntroductoryOffer? {
        val reader = JsonMapper.reader()
            .forType(JsonIntroductoryOffer::class.java)
        return try {
            // Any IOException is swallowed and reported as null, including the case where the file
            // has not been written yet.
            reader.readValue<JsonIntroductoryOffer>(offerFile)
        } catch (ignored: IOException) {
            null
        }
    }

    fun writeOffer(introductoryOffer: JsonIntroductoryOffer) {
        val writer = JsonMapper.writer()
        try {
            // Write failures are ignored, so a later readOffer returns whatever the file held
            // before, or null.
            writer.writeValue(offerFile, introductoryOffer)
        } catch (ignored: IOException) {
        }
    }

    fun clearOffer() {
        offerFile.delete()
    }

    companion object {
        @Volatile
        private var instance: IntroductoryOfferCache? = null

        @JvmStatic
        fun getInstance(context: Context): IntroductoryOfferCache {
            // This first check runs without the lock for the common case. @Volatile makes an
            // instance published by another thread visible here.
            val current = instance
            if (current != null) {
                return current
            }
            synchronized(this) {
                // The field is read again under the lock, so two threads that both passed the
                // first check still create only one instance.
                var created = instance
                if (created == null) {
                    created = IntroductoryOfferCache(context)
                    instance = created
                }
                return created
            }
        }
    }
}
