package app.navtypes

import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavType
import app.content2.Source
import app.serialization.AppSerializers
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.SerializableDocumentOpenSettings
import org.pridara.duchinese.models.SubpageType
import org.pridara.duchinese.models.ZhWord

/**
 * Carries a route argument of type T as JSON text: URI-encoded inside the route, plain in the
 * saved-state Bundle. The app's Json knows how dates (a lesson's published and free-until dates)
 * are written.
 */
class JsonNavType<T>(
    private val serializer: KSerializer<T>,
    isNullableAllowed: Boolean = false,
) : NavType<T>(isNullableAllowed) {
    override fun get(bundle: Bundle, key: String): T? = bundle.getString(key)?.let { parseValue(it) }

    override fun parseValue(value: String): T = AppSerializers.json.decodeFromString(serializer, value)

    override fun serializeAsValue(value: T): String = Uri.encode(AppSerializers.json.encodeToString(serializer, value))

    override fun put(bundle: Bundle, key: String, value: T) {
        bundle.putString(key, AppSerializers.json.encodeToString(serializer, value))
    }
}

/** The nav types of the routes' non-primitive arguments, for their typeMap. */
object NavTypes {
    private val itemModel = JsonNavType(ItemModel.serializer())
    private val settings = JsonNavType(SerializableDocumentOpenSettings.serializer().nullable, isNullableAllowed = true)
    private val source = JsonNavType(Source.serializer())
    private val subpage = NavType.EnumType(SubpageType::class.java)
    private val stringMap = JsonNavType(MapSerializer(String.serializer(), String.serializer()))
    // Saved words are all ZhWords.
    @Suppress("UNCHECKED_CAST")
    private val coreWord = JsonNavType(ZhWord.serializer()) as NavType<CoreWord>

    fun itemModelType(): NavType<ItemModel> = itemModel

    fun settingsType(): NavType<SerializableDocumentOpenSettings?> = settings

    fun sourceType(): NavType<Source> = source

    fun subpageType(): NavType<SubpageType> = subpage

    fun stringMapType(): NavType<Map<String, String>> = stringMap

    fun coreWordType(): NavType<CoreWord> = coreWord
}
