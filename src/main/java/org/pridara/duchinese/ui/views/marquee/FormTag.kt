/*
 * Draws a rounded, bordered tag that lists a word's form names beside a list icon, using colours
 * from AppTheme. The list is capped at three names first, and then each name becomes one line in a
 * column to the right of the icon. An empty list still draws the tag with the icon and an empty
 * column.
 */
package org.pridara.duchinese.ui.views.marquee

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape
import org.pridara.duchinese.R
import app.dictionary.views.AppTheme

@Composable
fun FormTag(formNames: List<String>, modifier: Modifier = Modifier) {
    val background = AppTheme.colors.highlightBackground
    val textColor = AppTheme.colors.text
    val tagColorer = AppTheme.colors.border
    // One shape object is shared by both background and border so their rounded corners line up.
    val shape = RoundedCornerShape(10.dp)

    // Show at most three form names, marking the third as truncated
    val names = if (formNames.size > 3) {
        // Example: ["a","b","c","d"] becomes ["a","b","c..."], while a list of exactly three is
        // shown unchanged, so the ellipsis only appears when names were dropped.
        listOf(formNames[0], formNames[1], "${formNames[2]}...")
    } else {
        formNames
    }

    Row(
        modifier
            .background(background, shape)
            .border(1.dp, tagColorer, shape),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative, so it has no content description, and it is tinted with the
        // border colour so it matches the outline.
        Image(
            painterResource(R.drawable.ic_format_list_numbered_white_24dp),
            contentDescription = null,
            Modifier
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .size(20.dp),
            colorFilter = ColorFilter.tint(tagColorer),
        )
        // Start padding is zero because the icon's own horizontal padding already separates it
        // from the text.
        Column(
            Modifier
                .padding(start = 0.dp, top = 4.dp, end = 12.dp, bottom = 4.dp)
        ) {
            for (name in names) {
                // softWrap false with maxLines 1 keeps each name on a single line, cutting long
                // names with an ellipsis instead of growing the tag.
                Text(
                    name,
                    color = textColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.sp,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
    }
}
