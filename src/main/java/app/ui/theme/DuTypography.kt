package app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Typography system
 * Provides consistent text styles across the app
 */
data class DuTypography(
    // 40sp headers - normal weight
    val bigHeader: TextStyle = TextStyle(
        fontFamily = primaryFontFamily,
        fontSize = 40.sp,
        fontWeight = FontWeight.Normal,
    ),
    
    // 34sp headers - normal weight
    val header: TextStyle = TextStyle(
        fontFamily = primaryFontFamily,
        fontSize = 34.sp,
        fontWeight = FontWeight.Normal,
    ),
    
    // 24sp titles - normal weight
    val title1: TextStyle = TextStyle(
        fontFamily = primaryFontFamily,
        fontSize = 24.sp,
        fontWeight = FontWeight.Normal,
    ),
    
    // 22sp titles - normal weight
    val title2: TextStyle = TextStyle(
        fontFamily = primaryFontFamily,
        fontSize = 22.sp,
        fontWeight = FontWeight.Normal,
    ),
    
    // 20sp subtitles - normal weight
    val subtitle: TextStyle = TextStyle(
        fontFamily = primaryFontFamily,
        fontSize = 20.sp,
        fontWeight = FontWeight.Normal,
    ),
    
    // 17sp body text - normal weight
    val body: TextStyle = TextStyle(
        fontFamily = primaryFontFamily,
        fontSize = 17.sp,
        fontWeight = FontWeight.Normal,
    ),
    
    // 17sp green button text - semi-bold weight
    val greenButton: TextStyle = TextStyle(
        fontFamily = primaryFontFamily,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    ),
    
    // 17sp red button text - semi-bold weight
    val redButton: TextStyle = TextStyle(
        fontFamily = primaryFontFamily,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    ),
    
    // 15sp small body - normal weight
    val bodySmall: TextStyle = TextStyle(
        fontFamily = primaryFontFamily,
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
    ),
    
    // 13sp caption - normal weight
    val caption: TextStyle = TextStyle(
        fontFamily = primaryFontFamily,
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
    ),
    
    // 11sp caption small - normal weight
    val captionSmall: TextStyle = TextStyle(
        fontFamily = primaryFontFamily,
        fontSize = 11.sp,
        fontWeight = FontWeight.Normal,
    ),
    
    // 70sp huge - normal weight
    val huge: TextStyle = TextStyle(
        fontFamily = primaryFontFamily,
        fontSize = 70.sp,
        fontWeight = FontWeight.Normal,
    ),
    
    // 15sp pinyin labels (default font family)
    val pinyin: TextStyle = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
    ),
    
    // 13sp transliteration small - normal weight
    val transliterationSmall: TextStyle = TextStyle(
        fontFamily = primaryFontFamily,
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
    ),
    
    // 11sp action button labels - normal weight
    val actionButton: TextStyle = TextStyle(
        fontFamily = primaryFontFamily,
        fontSize = 11.sp,
        fontWeight = FontWeight.Normal,
    ),

    // Styles read through AppTheme.typography by the newer screens
    val bodyLarge: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 17.sp, fontWeight = FontWeight.Normal),
    val bodyMedium: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 15.sp, fontWeight = FontWeight.Normal),
    val text: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 17.sp, fontWeight = FontWeight.Normal),
    val callout: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 16.sp, fontWeight = FontWeight.Normal),
    val subheadline: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 15.sp, fontWeight = FontWeight.Normal),
    val footnote: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 13.sp, fontWeight = FontWeight.Normal),
    val info: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 13.sp, fontWeight = FontWeight.Normal),
    val label: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 15.sp, fontWeight = FontWeight.Medium),
    val labelMedium: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 13.sp, fontWeight = FontWeight.Medium),
    val labelSmall: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 11.sp, fontWeight = FontWeight.Medium),
    val button: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
    val headline: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
    val headlineSmall: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 20.sp, fontWeight = FontWeight.SemiBold),
    val heading: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
    val title: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
    val titleMedium: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 20.sp, fontWeight = FontWeight.Medium),
    val titleLarge: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 28.sp, fontWeight = FontWeight.SemiBold),
    val dialogTitle: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 20.sp, fontWeight = FontWeight.SemiBold),
    val hanzi: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 24.sp, fontWeight = FontWeight.Normal),
    val meaning: TextStyle = TextStyle(fontFamily = primaryFontFamily, fontSize = 15.sp, fontWeight = FontWeight.Normal),
    val translit: TextStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal),
)
