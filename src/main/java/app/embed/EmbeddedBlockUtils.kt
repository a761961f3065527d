/*
 * Reads an embedded block's entry id by walking data, target, sys and id; a missing level or one
 * of another type gives null.
 */
package app.embed

import com.contentful.java.cda.rich.CDARichEmbeddedBlock
import com.google.gson.internal.LinkedTreeMap

val CDARichEmbeddedBlock.targetId: String?
    get() {
        val data = this.data
        // Any other Map type for data also gives null.
        val dataMap = data as? LinkedTreeMap<*, *> ?: return null
        val targetMap = dataMap.get("target") as? Map<*, *> ?: return null
        val sysMap = targetMap.get("sys") as? Map<*, *> ?: return null
        return sysMap.get("id") as? String
    }
