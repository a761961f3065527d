/*
 * Builds the app's single shared Json configuration by merging several serializer modules into
 * one. The polymorphic blocks map discriminator names to subclasses of Studiable, Item, CoreWord
 * and SectionData, and the contextual entries supply the serializers used for Item, ReaderSection,
 * Date and StudySession. Every decode or encode through json relies on these registrations to
 * resolve abstract types. The nested DateSerializer reads and writes dates as formatted strings,
 * and it shares one formatter under a lock.
 */
package app.serialization

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.plus
import kotlinx.serialization.modules.polymorphic
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.JaWord
import org.pridara.duchinese.models.StudySession
import org.pridara.duchinese.models.StudySessionSerializer
import org.pridara.duchinese.models.ZhWord
import org.pridara.duchinese.models.api.Item
import org.pridara.duchinese.models.api.ItemSerializer
import org.pridara.duchinese.models.api.ReaderSection
import org.pridara.duchinese.models.api.ReaderSectionSerializer
import org.pridara.duchinese.models.api.SectionData
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.models.json.Studiable

/**
 * The modules stay private and only json is exposed, so callers get every registration without
 * assembling modules themselves.
 */
object AppSerializers {

    /**
     * Basic module for core models like Studiable
     */
    private val studiableModule = SerializersModule {
        // A Studiable value is resolved from its discriminator to ListDocument or CRCollection;
        // this block registers no default for other names.
        polymorphic(Studiable::class) {
            subclass(ListDocument::class, ListDocument.serializer())
            subclass(CRCollection::class, CRCollection.serializer())
        }
    }

    /**
     * Module for Item serialization
     */
    private val itemModule = SerializersModule {
        // When the discriminator matches none of the three Item subclasses, defaultDeserializer
        // hands decoding to ItemSerializer instead of failing.
        polymorphic(Item::class) {
            subclass(Item.ListDocumentItem::class, Item.ListDocumentItem.serializer())
            subclass(Item.CollectionItem::class, Item.CollectionItem.serializer())
            subclass(Item.UnknownItem::class, Item.UnknownItem.serializer())

            // Use the ItemSerializer for unknown types
            defaultDeserializer { ItemSerializer }
        }

        // Explicit contextual serialization for Item
        contextual(Item::class, ItemSerializer)
    }

    /**
     * Module for CoreWord serialization
     */
    private val coreWordModule = SerializersModule {
        // ZhWord and JaWord are the only CoreWord subclasses this module can decode or encode.
        polymorphic(CoreWord::class) {
            subclass(ZhWord::class, ZhWord.serializer())
            subclass(JaWord::class, JaWord.serializer())
        }
    }

    /**
     * Module for SectionData serialization
     */
    private val sectionDataModule = SerializersModule {
        // Only these five SectionData subclasses are registered, and no default deserializer is
        // declared for other names.
        polymorphic(SectionData::class) {
            subclass(SectionData.ListData::class, SectionData.ListData.serializer())
            subclass(SectionData.SeriesData::class, SectionData.SeriesData.serializer())
            subclass(SectionData.TopicsData::class, SectionData.TopicsData.serializer())
            subclass(SectionData.BrowseData::class, SectionData.BrowseData.serializer())
            subclass(SectionData.UnknownData::class, SectionData.UnknownData.serializer())
        }

        // Register the ReaderSection serializer
        contextual(ReaderSection::class, ReaderSectionSerializer)
    }

    /**
     * Module for date handling
     */
    private val dateModule = SerializersModule {
        // Date properties marked contextual are resolved through this entry to DateSerializer.
        contextual(Date::class, DateSerializer)
    }

    /**
     * Module for StudySession
     */
    private val studySessionModule = SerializersModule {
        contextual(StudySession::class, StudySessionSerializer)
    }

    /**
     * Empty module
     */
    private val emptyModule = SerializersModule { }

    /**
     * Combined module for all serializers
     */
    private val allModule = studiableModule +
            itemModule +
            coreWordModule +
            sectionDataModule +
            dateModule +
            studySessionModule +
            emptyModule

    /**
     * Main Json instance to use for all serialization
     */
    val json = Json {
        // Polymorphic objects carry their subclass name under the "__class" key rather than the
        // default "type".
        classDiscriminator = "__class"
        // Fields the models do not declare are skipped rather than raising an error.
        ignoreUnknownKeys = true
        // A null sent for a non-nullable property that has a default, or an unknown enum name,
        // falls back to the declared default.
        coerceInputValues = true
        // Keeps polymorphic values as objects with a discriminator property, not as [name, value]
        // arrays.
        useArrayPolymorphism = false
        isLenient = true  // Accept relaxed JSON syntax
        // Without this merged module, the polymorphic and contextual lookups above would fail at
        // runtime.
        serializersModule = allModule
    }

    /**
     * Simple date serializer that doesn't depend on Jackson
     */
    private object DateSerializer : KSerializer<Date> {
        /**
         * Lenient parsing rolls out-of-range fields over, so a seconds value of 61 becomes one
         * second into the next minute.
         */
        private val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).apply {
            isLenient = true
        }

        /**
         * A primitive STRING kind makes each Date appear in JSON as one plain string value.
         */
        override val descriptor: SerialDescriptor =
            kotlinx.serialization.descriptors.PrimitiveSerialDescriptor("Date", kotlinx.serialization.descriptors.PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: Date) {
            // SimpleDateFormat holds mutable state, so the one shared instance is used only inside
            // this lock.
            val dateString = synchronized(format) { format.format(value) }
            encoder.encodeString(dateString)
        }

        /**
         * Any exception, as well as blank input or the literal text "null", yields the current
         * time and a log warning instead of an error.
         */
        override fun deserialize(decoder: Decoder): Date {
            try {
                val dateString = decoder.decodeString()
                
                // Handle null or empty date strings
                if (dateString.isNullOrBlank() || dateString == "null") {
                    android.util.Log.w("AppSerialization", "Empty or null date string, using current date")
                    return Date()
                }
                
                // The elvis branch covers a null result from the platform parse call.
                return synchronized(format) { format.parse(dateString) } ?: Date()
            } catch (e: Exception) {
                android.util.Log.w("AppSerialization", "Failed to decode date, using current date: ${e.message}")
                return Date()
            }
        }
    }
}
