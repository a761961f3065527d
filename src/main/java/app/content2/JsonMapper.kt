package app.content2

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ObjectReader
import com.fasterxml.jackson.databind.ObjectWriter
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

/**
 * The one Jackson mapper shared by the app: the Kotlin module is registered (Kotlin classes
 * without a no-arg constructor read back) and unknown properties are ignored.
 */
object JsonMapper {
    /** The shared mapper; forType() reads like ObjectReader.forType. */
    class SharedMapper : ObjectMapper() {
        fun forType(type: Class<*>): ObjectReader = readerFor(type)
    }

    private val shared: SharedMapper = SharedMapper().apply {
        registerKotlinModule()
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }

    @JvmStatic fun getInstance(): SharedMapper = shared
    @JvmStatic fun get(): SharedMapper = shared
    @JvmStatic fun getMapper(): SharedMapper = shared
    @JvmStatic fun mapper(): SharedMapper = shared
    @JvmStatic fun objectMapper(): SharedMapper = shared
    @JvmStatic fun json(): SharedMapper = shared

    /** Used with readTree and readValue(String, Class), so it is the mapper itself. */
    @JvmStatic fun objectReader(): SharedMapper = shared

    @JvmStatic fun reader(): ObjectReader = shared.reader()
    @JvmStatic fun getReader(): ObjectReader = shared.reader()
    @JvmStatic fun writer(): ObjectWriter = shared.writer()
}

fun objectReader(): ObjectMapper = JsonMapper.objectReader()
