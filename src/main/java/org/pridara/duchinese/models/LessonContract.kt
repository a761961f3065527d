/*
 * Gives the lessons content URI and checks that ContentValues contain both the title and
 * identifier keys.
 */
package org.pridara.duchinese.models

import android.content.ContentValues
import android.net.Uri

object LessonContract {

    object Lessons {
        @JvmField
        val CONTENT_URI: Uri = Uri.parse("content://org.pridara.duchinese.provider/lessons")
    }

    @JvmStatic
    fun isValidLesson(values: ContentValues): Boolean {
        return values.containsKey("title") &&
            values.containsKey("identifier")
    }

}
