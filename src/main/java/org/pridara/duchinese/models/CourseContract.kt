/*
 * Holds the content URI for courses and a check that insert values carry both a title and an
 * identifier.
 */
package org.pridara.duchinese.models

import android.content.ContentValues
import android.net.Uri

object CourseContract {
    object CourseUris {
        @JvmField
        val CONTENT_URI: Uri = Uri.parse("content://org.pridara.duchinese.provider/courses")
    }

    @JvmStatic
    fun hasTitleAndIdentifier(values: ContentValues): Boolean {
        return values.containsKey("title") && values.containsKey("identifier")
    }
}
