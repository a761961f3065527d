/*
 * Lays out a document's words as fixed-width pages placed side by side, records where every
 * segment and its reading sits, and hands the words and paints to child views that draw them.
 * setupWithMarqueeDocument stores the document, computes page breaks and binds the child views.
 * onMeasure recomputes the breaks when the size changes and widens the view to page width times
 * page count. The font, size, mode and auto-reading setters update the paints and then lay out
 * again. computePageBreaks writes position, bounds, line index, reading and bitmaps into each
 * segment, and findTokenAt, getWordCenter, getTokenTop and the child views read them back.
 * bindChildViews must run, with a document set, before any setter that touches a child view.
 */
package org.pridara.duchinese.ui.views.marquee;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.fasterxml.jackson.databind.util.ArrayIterator;

import app.content2.DeviceUtils;
import app.content2.FontProvider;
import app.content2.Logger2;
import app.content2.PinyinConverter;
import app.resources.BooleanFlags;

import db.MarqueeDocument;

import textlayout.LexicalPart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.AppPreferences;
import org.pridara.duchinese.models.CharacterLevelLookup;
import org.pridara.duchinese.models.CoreWord;
import org.pridara.duchinese.models.marquee.BaseMarqueeWord;
import org.pridara.duchinese.models.marquee.MarqueeWord;
import org.pridara.duchinese.util.ChineseFont;
import org.pridara.duchinese.util.Range;

public class MarqueeView extends FrameLayout {

    /**
     * Called by updatePageBreaks with the current page count each time it runs at a nonzero size,
     * even if the count did not change and even while no document is set.
     */
    public interface OnPageCountListener {
        void onPageCountChanged(int pageCount);
    }

    /**
     * Field initializers run after super(), so getResources() is usable here; these six values are
     * fixed for the life of the view.
     */
    private final int marginLeft = (int) getResources().getDimension(R.dimen.marquee_margin_left);
    private final int tokenSpacing = (int) getResources().getDimension(R.dimen.marquee_token_spacing);
    private final int indentWidth = (int) getResources().getDimension(R.dimen.marquee_indent_width);
    /**
     * Space kept below the last line of a page; it also shifts the first baseline down and offsets
     * the row rectangle in getWordCenter.
     */
    public final int bottomMargin = (int) getResources().getDimension(R.dimen.marquee_bottom_margin);
    private final float textTopPadding = getResources().getDimension(R.dimen.marquee_text_top_padding);
    private final float pinyinOffset = getResources().getDimension(R.dimen.marquee_pinyin_offset);

    /**
     * Size last passed to updatePageBreaks from onMeasure; both are 0 until the first measure, so
     * getPageWidth returns 0 and updatePageBreaks does nothing before then.
     */
    private int pageWidth = 0;
    private int measuredHeight = 0;

    private MarqueeDocument document;
    private MarqueeBackgroundView backgroundView;
    private MarqueeHighlightView highlightView;
    private MarqueeSentenceHighlightView sentenceHighlightView;
    private MarqueeTextView textView;
    private MarqueeGrammarHighlightView grammarHighlightView;
    private MarqueePinyinView pinyinView;
    private MarqueeLevelHintsView levelHintsView;
    private MarqueeFocusView focusView;
    /**
     * Index of the first word on each page, so the first entry is always 0. It is null until
     * breaks are computed with a document. An extra entry of word count plus one is appended when
     * the text overflows.
     */
    private List<Integer> pageBreakIndices;
    private OnPageCountListener listener;

    private boolean useTcHanzi;
    private Paint hanziPaint;
    private Paint silentHanziPaint;
    private Paint hanziBasePaint;
    private Paint pinyinPaint;
    private Paint grammarPaint;
    private Paint transliterationPaint; // Paint for the readings drawn above the characters
    private float hanziSize;
    private float pinyinSize;
    /**
     * Vertical distance between baselines; derived by updateLineHeight and must be recomputed
     * whenever either text size changes.
     */
    private int lineHeight;
    /**
     * When true, hasOverflowAt always reports no overflow.
     */
    private boolean alwaysHiddenFinishedLesson;
    /**
     * Replaced from preferences in setupWithMarqueeDocument, and by setAutoTransliterationEnabled.
     */
    private boolean autoTransliteration = true;

    private final Paint backgroundPaint;
    private final int backgroundColor;
    /**
     * These transparent paints fill the background of each segment bitmap in renderTextBitmap, so
     * only the glyphs show.
     */
    private Paint hanziStrokePaint;
    private final Paint pinyinStrokePaint;
    private final Paint transliterationStrokePaint;
    /**
     * Stays UNKNOWN until a document is set; shouldShowTransliteration compares its enum ordinal
     * with fixed levels.
     */
    private CoreWord.Level wordLevel = CoreWord.Level.UNKNOWN;
    private CharacterLevelLookup progressRepository;
    private final PinyinConverter pinyinConverter = new PinyinConverter();
    /**
     * Picks the reading typeface, how the reading text is converted, and a vertical shift for tone
     * marks.
     */
    private TransliterationMode transliterationMode = TransliterationMode.TRANSLITERATION_MODE_PINYIN;

    /**
     * The paints need hanziSize and pinyinSize, so sizes are loaded first, and updateLineHeight
     * runs last because it reads both. useTcHanzi is still false here, so in release builds the
     * first paints get the simplified Chinese locale.
     */
    public MarqueeView(Context context, AttributeSet attrs) throws IOException {
        super(context, attrs);

        Logger2.log("MarqueeView", "-> : constructor");

        progressRepository = new CharacterLevelLookup(context);
        int savedFontSize = AppPreferences.getFontSize(context);
        int savedPinyinSize = AppPreferences.getSecondaryFontSize(context);
        // The stored preference is an index into a size array, not a size; the constructor uses
        // the loaded value without the -1 check that the size setters make.
        hanziSize = loadHanziSize(savedFontSize);
        pinyinSize = loadPinyinSize(savedPinyinSize);

        backgroundPaint = new Paint();
        // Dark mode picks a resource colour for the background paint and plain black or white for
        // the view background, which is also passed to backgroundView.
        if (DeviceUtils.isDarkMode(context)) {
            backgroundPaint.setColor(ContextCompat.getColor(context, R.color.deep_black));
            backgroundColor = Color.BLACK;
        }
        else {
            backgroundPaint.setColor(ContextCompat.getColor(context, R.color.vc_off_white));
            backgroundColor = Color.WHITE;
        }
        setBackgroundColor(backgroundColor);

        pinyinStrokePaint = new Paint();
        pinyinStrokePaint.setColor(Color.TRANSPARENT);

        transliterationStrokePaint = new Paint();
        transliterationStrokePaint.setColor(Color.TRANSPARENT);

        hanziStrokePaint = new Paint();
        hanziStrokePaint.setColor(Color.TRANSPARENT);

        ChineseFont characterSet = AppPreferences.getCharacterSet(context);
        Typeface typeface = characterSet.loadTypeface(context, AppPreferences.requireInstance().isHskEnabled());
        updatePaints(context, typeface);
        setupTransliterationPaint(context);

        updateLineHeight();
    }

    private boolean isDocumentEmpty() {
        return document == null || document.marqueeWords == null || document.marqueeWords.isEmpty();
    }

    /**
     * Returns -1, the default given to getDimension, when the entry at that index holds no
     * dimension; setHanziSize treats -1 as "no change".
     */
    private float loadHanziSize(int index) {
        TypedArray hanziSizes = getResources().obtainTypedArray(R.array.marquee_hanzi_sizes);
        float size = hanziSizes.getDimension(index, -1);
        hanziSizes.recycle();
        return size;
    }

    private float loadPinyinSize(int index) {
        TypedArray pinyinSizes = getResources().obtainTypedArray(R.array.marquee_pinyin_sizes);
        float size = pinyinSizes.getDimension(index, -1);
        pinyinSizes.recycle();
        return size;
    }

    /**
     * Returns the word index and the segment's line index for a tap, or (-1, -1). Only prompted
     * words that have been laid out are tested, and the document must be set. Besides each
     * segment's own rectangle, the gap before a segment on the same line counts too. For example,
     * with the previous segment spanning 100 to 140 and this one 150 to 190, x = 145 misses both
     * rectangles but falls in [100, 190) and returns this word. previousPart is reset for each
     * word, so gaps between words are never matched.
     */
    public Pair<Integer, Integer> findTokenAt(int x, int y) {
        Pair<Integer, Integer> invalidPair = new Pair<>(-1, -1);

        List<BaseMarqueeWord> marqueeWords = document.marqueeWords;
        for (int j = 0; j < marqueeWords.size(); j++) {
            BaseMarqueeWord word = marqueeWords.get(j);
            LexicalPart previousPart = null;
            for (int i = 0; i < word.getSegments().size(); i++) {
                LexicalPart lexicalPart = word.getSegments().get(i);
                if (word.isPrompted() && lexicalPart.lineBounds != null) {
                    int newIndex = j;
                    int newColumn = lexicalPart.lineIndex;
                    Rect bounds = lexicalPart.lineBounds;
                    if (bounds.contains(x, y)) {
                        return new Pair<>(newIndex, newColumn);
                    } else if (previousPart != null) {
                        bounds = previousPart.lineBounds;
                        if (bounds != null
                                && previousPart.lineIndex == lexicalPart.lineIndex
                                && x >= bounds.left && x < lexicalPart.lineBounds.right
                                && y >= lexicalPart.lineBounds.top && y < lexicalPart.lineBounds.bottom) {
                            return new Pair<>(newIndex, newColumn);
                        }
                    }
                }
                // Advances for every segment, prompted or not, so the gap test always compares
                // neighbouring segments.
                previousPart = lexicalPart;
            }
        }

        return invalidPair;
    }

    /**
     * Line height must be updated before the page breaks, which depend on it. bindChildViews then
     * hands the children any newly created paint objects before they redraw.
     */
    private void refresh() {
        updateLineHeight();
        updatePageBreaks(getPageWidth(), getHeight());
        bindChildViews();
        requestLayout();
        sentenceHighlightView.invalidate();
        grammarHighlightView.invalidate();
        textView.invalidate();
        pinyinView.invalidate();
        levelHintsView.invalidate();
        backgroundView.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is one page, the parent's width rather than the spec's. Page breaks are
        // recomputed only when that width or the height changes. The parent has no width yet while
        // it measures this view the first time; the spec's width stands in for it then.
        int width = ((View) getParent()).getMeasuredWidth();
        // See the comment above; a width of 0 from the parent means it has not been measured yet.
        if (width == 0) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Page layout is costly, so it only reruns when the measured size actually differs from
        // the cached one.
        if (width != pageWidth || height != measuredHeight) {
            updatePageBreaks(width, height);
            pageWidth = width;
            measuredHeight = height;
        }

        // The view spans all pages horizontally; for example, a 360 px page with 3 pages measures
        // 1080 px wide, and the spec modes are kept.
        if (getPageCount() > 1) {
            width = width * getPageCount();
        }

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec)));
    }

    /**
     * A zero dimension leaves the previous breaks in place; a null document also leaves them
     * unchanged, but the listener is still told.
     */
    private void updatePageBreaks(int width, int height) {
        if (width == 0 || height == 0) {
            return;
        }
        if (document != null) {
            pageBreakIndices = computePageBreaks(width, height);
        }

        if (listener != null) {
            listener.onPageCountChanged(getPageCount());
        }
    }

    /**
     * Frees each segment's hanziBitmap and clears the reference so it is not reused;
     * computePageBreaks creates new ones on the next layout.
     */
    public void recycleBitmaps() {
        if (document == null) {
            return;
        }

        List<BaseMarqueeWord> marqueeWords = document.marqueeWords;
        for (BaseMarqueeWord marqueeWord : marqueeWords) {
            BaseMarqueeWord baseMarqueeWord = marqueeWord;
            if (baseMarqueeWord.getSegments().isEmpty()) {
                continue;
            }
            for (LexicalPart lexicalPart : baseMarqueeWord.getSegments()) {
                if (lexicalPart.hanziBitmap != null) {
                    lexicalPart.hanziBitmap.recycle();
                    lexicalPart.hanziBitmap = null;
                }
            }
        }
    }

    /**
     * Returns the baseline y of the word's first segment on the given line, or -1. Word index 0,
     * indices past the end, and a line the word does not reach all give -1.
     */
    public float getTokenTop(int tokenIndex, int line) {
        if (tokenIndex >= document.marqueeWords.size() || tokenIndex <= 0) {
            return -1.0f;
        }

        BaseMarqueeWord word = document.marqueeWords.get(tokenIndex);
        for (LexicalPart lexicalPart : word.getSegments()) {
            if (lexicalPart.lineIndex == line) {
                return lexicalPart.position.y;
            }
        }

        return -1;
    }

    /**
     * Bottom edge of the last segment of the last word, or 0 when there are no words or that word
     * has no segments.
     */
    private float getLastCharacter() {
        float lastTokenBottom = 0;

        if (isDocumentEmpty()) {
            return lastTokenBottom;
        }

        int index = document.marqueeWords.size() - 1;
        BaseMarqueeWord word = document.marqueeWords.get(index);
        if (word != null && !word.getSegments().isEmpty()) {
            lastTokenBottom = word.getSegments().get(word.getSegments().size() - 1).lineBounds.bottom;
            return lastTokenBottom;
        }

        return lastTokenBottom;
    }

    /**
     * Finds the first segment whose left edge is at or left of point.x, then keeps extending right
     * across the following segments. It stops at the first one whose right edge lies left of the
     * start, which happens when the word wrapped to the next line. It returns the horizontal
     * middle of that span and a top one line height above its baseline, or (0, 0) when nothing is
     * found.
     */
    public Point getWordCenter(Point point, int wordIndex, Rect rect) {
        if (isDocumentEmpty()) {
            return new Point(0, 0);
        }

        if (wordIndex == -1) {
            return new Point(0, 0);
        }

        BaseMarqueeWord word = document.marqueeWords.get(wordIndex);
        if (word.getSegments().size() == 0) {
            return new Point(0, 0);
        }

        int left = 0;
        int right = 0;
        int top = 0;
        int newIndex = -1;
        boolean found = false;
        for (LexicalPart lexicalPart : word.getSegments()) {
            if (!found && lexicalPart.lineBounds.left <= point.x) {
                left = lexicalPart.lineBounds.left;
                top = lexicalPart.position.y - lineHeight;
                // Row number derived from the baseline; for example, with hanziSize 40, pinyinSize
                // 16, bottomMargin 20 and lineHeight 68, a baseline at 144 gives (144 - 40 + 16 +
                // 20) / 68 = 2.
                newIndex = (int) ((lexicalPart.position.y - hanziSize + pinyinSize + bottomMargin) / lineHeight);
                found = true;
            }
            if (!found) {
                continue;
            }
            if (lexicalPart.lineBounds.right >= left) {
                right = lexicalPart.lineBounds.right;
                continue;
            }
            break;
        }

        // Fills rect with that row as a full-width band; when pinyin is hidden the band's top
        // moves down by pinyinSize so it covers only the characters.
        if (rect != null) {
            if (getPinyinVisible()) {
                rect.set(0, (lineHeight * newIndex) + bottomMargin / 2, getWidth(), ((newIndex + 1) * lineHeight) + bottomMargin / 2);
            } else {
                rect.set(0, (lineHeight * newIndex) + (int) pinyinSize + bottomMargin / 2, getWidth(), ((newIndex + 1) * lineHeight) + bottomMargin / 2);
            }
        }

        return new Point((left + right) / 2, top);
    }
    
    /**
     * Both read the stored preference on every call rather than caching it.
     */
    private boolean isTransliterationVisible() {
        return AppPreferences.isPinyinShown(getContext());
    }

    private boolean readAutoTransliteration() {
        return AppPreferences.isTransliterationEnabled(getContext());
    }

    // Places the readings above the characters of a word, one group of segments per line.
    private void positionCharacters(BaseMarqueeWord word, int readingCount, boolean positionIncrementally,
                                    int containerWidth, int tokenSpacing) {

        // Sets readingPosition for the first readingCount segments, where readingCount is the number
        // of readings. Segments are grouped up to each line change, or up to the segment before a
        // reading that ends in "'r". Each group's readings are centred as a block over its
        // characters and clamped between the margins of the word's page. The tokenSpacing
        // parameter hides the field of the same name.
        if (!word.getHasKanjiInText()) {
            // Words without Chinese characters keep whatever readingPosition they already had.
            return;
        }

        Paint.FontMetrics fontMetrics = transliterationPaint.getFontMetrics();

        // Starting at minus one spacing makes n readings sum to their widths plus n - 1 gaps; for
        // example, widths 30 and 20 with spacing 4 give -4 + 34 + 24 = 54.
        double readingsWidth = -tokenSpacing;
        double tokenWidth = 0;

        // minLeft carries over between groups on one line, so a later group's readings never start
        // before the previous group's end; it is reset only at a line change.
        double minLeft = 0;
        double maxLeft = 0;

        int startIndex = 0;

        for (int i = 0; i < word.getSegments().size(); i++) {
            LexicalPart lexicalPart = word.getSegments().get(i);

            // Only segments that received a reading, those before readingCount, add to the width of
            // the readings.
            if (BooleanFlags.isReleaseOn() && readingCount > i) {
                readingsWidth += (lexicalPart.readingBounds.width() + tokenSpacing);
            }

            tokenWidth += lexicalPart.lineBounds.width();
            boolean endOfLexicalPart;
            boolean newLine;

            if (word.getSegments().size() > i + 1) {
                LexicalPart next = word.getSegments().get(i + 1);
                newLine = lexicalPart.lineIndex != next.lineIndex;
                endOfLexicalPart = newLine;

                if (BooleanFlags.isReleaseOn() && word.getSegmentReading().length() > 2) {
                    String suffix = word.getSegmentReading().substring(word.getSegmentReading().length() - 2);
                    if ((suffix.equals("\'r") || suffix.equals("\u2018r")) && i == readingCount - 2) {
                        endOfLexicalPart = true;
                    }
                }
            } else {
                endOfLexicalPart = true;
                newLine = false;
            }

            if (endOfLexicalPart) {
                // Half of how much the readings are wider than the characters; readings 54 wide
                // over characters 40 wide give 7, so the block starts 7 px left of the characters.
                double tokenDrift = 0.5 * (readingsWidth - tokenWidth);
                // Left-justified groups are packed one after another from readingLeft; otherwise
                // each reading is centred over its own glyph.
                boolean leftJustify = positionIncrementally && tokenDrift > 0
                        || readingCount < word.getSegments().size();

                double readingLeft = 0;

                for (int j = startIndex; j <= i && j < readingCount; j++) {
                    LexicalPart lexicalPart2 = word.getSegments().get(j);
                    if (j == startIndex) {

                        // Minimum left bound on the current page
                        minLeft = Math.max(minLeft, word.getRank() * containerWidth + marginLeft - lexicalPart2.readingBounds.left);

                        // Maximum left bound
                        maxLeft = (word.getRank() + 1) * containerWidth - marginLeft - lexicalPart2.readingBounds.left - readingsWidth;
                        readingLeft = Math.max(Math.min(lexicalPart2.lineBounds.left - lexicalPart2.readingBounds.left - tokenDrift, maxLeft), minLeft);
                    }

                    // Readings sit one character height plus pinyinOffset above the character
                    // baseline.
                    double y = lexicalPart2.position.y - this.hanziSize - this.pinyinOffset;

                    // Tone mark font: shift down by half the ascent
                    if (transliterationMode == TransliterationMode.TRANSLITERATION_MODE_TONE_MARKS) {
                        y -= 0.5 * fontMetrics.ascent;
                    }

                    if (leftJustify) {
                        lexicalPart2.readingPosition = new Point((int) readingLeft, (int) y);
                        minLeft = readingLeft + (lexicalPart2.readingBounds.width() + tokenSpacing);
                        readingLeft = minLeft;
                    } else {
                        // For example, a glyph left 100 and width 40 with a reading left 0 and
                        // width 30 gives 100 + 20 - 15 = 105.
                        double centredLeft = lexicalPart2.glyphBounds.left - lexicalPart2.readingBounds.left
                                + 0.5 * lexicalPart2.glyphBounds.width()
                                - 0.5 * lexicalPart2.readingBounds.width();

                        double newLeft = Math.max(Math.min(centredLeft, maxLeft), minLeft);

                        lexicalPart2.readingPosition = new Point((int) newLeft, (int) y);
                        // The next reading in the group may not start before this one ends plus
                        // the spacing.
                        minLeft = newLeft + lexicalPart2.readingBounds.width() + tokenSpacing;
                    }
                }

                if (newLine) {
                    minLeft = 0;
                }

                readingsWidth = -tokenSpacing;
                tokenWidth = 0;

                startIndex = i + 1;
            }
        }
    }

    /**
     * Creates new paint objects each time, all at hanziSize with one typeface, so child views only
     * see them after bindChildViews. pinyinPaint and grammarPaint colour the segment bitmaps, not
     * the readings.
     */
    private void updatePaints(Context context, Typeface typeface) {
        int defaultTextColor = DeviceUtils.isDarkMode(getContext()) ? R.color.light_gray : R.color.dark_text;
        hanziPaint = createTextPaint(typeface, hanziSize, ContextCompat.getColor(context, defaultTextColor));

        int defaultSilentTextColor = DeviceUtils.isDarkMode(getContext()) ? R.color.dark_gray : R.color.silent_text;
        silentHanziPaint = createTextPaint(typeface, hanziSize, ContextCompat.getColor(context, defaultSilentTextColor));

        hanziBasePaint = createTextPaint(typeface, hanziSize, ContextCompat.getColor(context, R.color.document_purple));
        int defaultPinyinColor = DeviceUtils.isDarkMode(context) ? R.color.dark_document_purple : R.color.document_pink;
        pinyinPaint = createTextPaint(typeface, hanziSize, ContextCompat.getColor(context, defaultPinyinColor));
        grammarPaint = createTextPaint(typeface, hanziSize, ContextCompat.getColor(context, R.color.document_green));
    }

    /**
     * Sets the size to pinyinSize only; the extra tone-mark size comes from
     * updateTransliterationTextSize, which setTransliterationMode calls afterwards.
     */
    private void setupTransliterationPaint(Context context) {
        int offsetId = R.color.document_offset;

        Typeface typeface;
        switch (transliterationMode) {
            case TRANSLITERATION_MODE_TONE_MARKS:
                typeface = FontProvider.loadMonoFont(context);
                break;
            case TRANSLITERATION_MODE_BOPOMOFO:
                typeface = FontProvider.loadBopomofoFont(context);
                break;
            default:
                typeface = FontProvider.loadRegularFont(context);
                break;
        }

        transliterationPaint = createTextPaint(typeface, pinyinSize, ContextCompat.getColor(context, offsetId));
    }
    
    /**
     * setFont rebuilds every paint, and createTextPaint reads the new useTcHanzi when it does. It
     * needs a document, because setFont uses it.
     */
    public void setUseTcHanzi(boolean useTcHanzi) {
        this.useTcHanzi = useTcHanzi;

        Locale newLocale = useTcHanzi ? Locale.TRADITIONAL_CHINESE : Locale.SIMPLIFIED_CHINESE;
        if (hanziPaint.getTextLocale() != newLocale) {
            setFont(AppPreferences.getCharacterSet(getContext()));
        }
    }

    /**
     * The locale is taken from useTcHanzi at creation time, so changing that flag affects only
     * paints created afterwards.
     */
    private Paint createTextPaint(Typeface typeface, float size, int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextSize(size);

        // The text locale selects the regional glyph variants
        if (BooleanFlags.isReleaseOn()) {
            paint.setTextLocale(useTcHanzi ? Locale.TRADITIONAL_CHINESE : Locale.SIMPLIFIED_CHINESE);
        } else {
            paint.setTextLocale(Locale.JAPANESE);
        }

        return paint;
    }

    /**
     * The rectangle is measured from the baseline origin, so its top is normally negative.
     */
    public static Rect getTextBounds(Paint paint, String text) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }

    /**
     * Measures the text by summing the widths of its characters individually.
     */
    public static float measureTextWidth(Paint paint, String text) {
        // Advance widths include side bearings, unlike the ink rectangle from getTextBounds; an
        // empty string measures 0.
        int length = text.length();
        float[] widths = new float[length];
        paint.getTextWidths(text, widths);

        float width = 0;
        for (int i = 0; i < length; i++) {
            width += widths[i];
        }

        return width;
    }

    /**
     * Reuses the shared canvas by pointing it at a new bitmap sized to the ink bounds. Drawing at
     * (-left, -top) moves the ink's corner to (0, 0): bounds (2, -30, 38, 4) give a 36 x 34 bitmap
     * with the text drawn at (-2, 30). The caller skips empty bounds, which would give a
     * zero-sized bitmap.
     */
    private Bitmap renderTextBitmap(Canvas canvas, String text, Rect bounds, Paint textPaint, Paint fillPaint) {
        Bitmap mask = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(mask);
        canvas.drawRect(0, 0, bounds.width(), bounds.height(), fillPaint);
        canvas.drawText(text, -bounds.left, -bounds.top, textPaint);

        return mask;
    }

    // Text drawn on two lines with pinyin over the characters.
    private List<Integer> computePageBreaks(int pageWidth, int pageHeight) {
        Canvas canvas = new Canvas();

        // Baseline of the first line on every page, leaving room above it for the readings and the
        // margin.
        int canvasOffsetY = (int) (hanziSize + pinyinSize + bottomMargin);
        Point canvasOffset = new Point(marginLeft, canvasOffsetY);

        // Half the width of an ideographic space is used for space segments, and three quarters of
        // a reading-font space becomes the gap between readings and part of the inset.
        int wordSpacing = (int) (measureTextWidth(hanziBasePaint, "　") * 0.5);
        int spaceWidth = (int) (measureTextWidth(transliterationPaint, " ") * 0.75);

        // Texts already met on the current page; it is cleared at every page break, so "first
        // occurrence" is counted per page.
        Set<String> textCache = new HashSet<>();

        List<Integer> pageBreakIndices = new ArrayList<>();
        pageBreakIndices.add(0);

        List<BaseMarqueeWord> marqueeWords = document.marqueeWords;
        boolean transliterationShown = false;
        int page = 0;
        boolean atPageStart = true;
        int lineIndex = 0;
        boolean previousHidden = false;
        for (int j = 0; j < marqueeWords.size(); j++) {
            BaseMarqueeWord word = marqueeWords.get(j);

            int readingCount;
            Iterator<String> readings;
            // Words with no Chinese characters, or romanized ones, get no readings, so every one
            // of their segments gets a null reading and empty reading bounds.
            if (!word.getHasKanjiInText() || word.isRomanized()) {
                readingCount = 0;
                readings = new ArrayIterator<>(new String[0]);
            } else {
                String text = word.getSegmentReading();
                if (BooleanFlags.isReleaseOn()) {
                    switch (transliterationMode) {
                        case TRANSLITERATION_MODE_TONE_MARKS:
                            text = pinyinConverter.convertToneMarks(text);
                            break;
                        case TRANSLITERATION_MODE_BOPOMOFO:
                            text = pinyinConverter.convertSentence(text);
                            break;
                        case TRANSLITERATION_MODE_PINYIN:
                        default:
                            break;
                    }
                }
                String[] split;
                if (BooleanFlags.isReleaseOn()) {
                    // One reading per segment, in order: extra readings are ignored, and segments
                    // beyond the last reading get none.
                    split = text.split(" ");
                } else {
                    split = word.getReadings();
                }

                readingCount = split.length;
                readings = new ArrayIterator<>(split);
            }

            boolean firstOccurrence;
            // While the previous word showed its readings, this word is neither counted as first
            // nor cached. With auto readings on, transliterationShown then turns false, so no two
            // adjacent words both show readings.
            if (!transliterationShown && !textCache.contains(word.getText())) {
                textCache.add(word.getText());
                firstOccurrence = true;
            } else {
                firstOccurrence = false;
            }

            boolean showTransliteration;
            // When automatic readings are off, every word shows its readings.
            if (shouldShowTransliteration()) {
                transliterationShown = !transliterationShown && firstOccurrence
                        && word.isInLesson(wordLevel, progressRepository);
                showTransliteration = transliterationShown;
            } else {
                showTransliteration = true;
            }

            int i = 0;
            while (true) {
                if (i < word.getSegments().size()) {
                    LexicalPart lexicalPart = word.getSegments().get(i);
                    String lexicalText = lexicalPart.text;
                    Rect contentBounds = getTextBounds(hanziBasePaint, lexicalText);
                    float measuredWidth = measureTextWidth(hanziBasePaint, lexicalText);

                    if (!contentBounds.isEmpty()) {
                        if (lexicalPart.hanziBitmap != null) {
                            lexicalPart.hanziBitmap.recycle();
                        }
                        lexicalPart.hanziBitmap = renderTextBitmap(canvas, lexicalText, contentBounds, hanziBasePaint, hanziStrokePaint);
                        lexicalPart.pinyinBitmap = renderTextBitmap(canvas, lexicalText, contentBounds, pinyinPaint, pinyinStrokePaint);
                        lexicalPart.transliterationBitmap = renderTextBitmap(canvas, lexicalText, contentBounds, grammarPaint, transliterationStrokePaint);
                    }

                    Rect readingBounds = new Rect();
                    if (readings.hasNext()) {
                        String reading = readings.next();
                        readingBounds = getTextBounds(transliterationPaint, reading);
                        lexicalPart.reading = reading;
                    } else {
                        lexicalPart.reading = null;
                    }

                    // With automatic readings off, each side of the segment is padded by half the
                    // amount its reading is wider than its glyph, plus spaceWidth; a 50-wide
                    // reading over a 36-wide glyph with spaceWidth 6 gives (50 - 36 + 6) / 2 = 7.
                    int inset = (shouldShowTransliteration()
                        ? 0
                        : Math.max(0, readingBounds.width() - contentBounds.width() + spaceWidth) / 2);
                    canvasOffset.x += inset;

                    boolean isLineBreak = lexicalText.equals("\n");

                    // Closing punctuation may run up to the page edge itself, with no margin or
                    // spacing, so it stays on the line it follows.
                    boolean isPunctuation = "\"”,，.。…：；」）】』》".contains(lexicalText);
                    boolean isPastWidth;
                    if (isPunctuation) {
                        isPastWidth = canvasOffset.x + contentBounds.right - pageWidth * page > pageWidth;
                    } else {
                        // x is taken relative to the current page by subtracting pageWidth * page;
                        // for example, on page 1 of width 400, x 790 plus right 30 plus spacing 4
                        // gives 424, which exceeds 400 - marginLeft, so the segment wraps.
                        isPastWidth = canvasOffset.x + contentBounds.right + inset * 2 + tokenSpacing - pageWidth * page > pageWidth - marginLeft;
                    }

                    // A line break at the start of a page does not start another line
                    boolean shouldAddNewline = (isLineBreak && !atPageStart) || isPastWidth;

                    // Indent a word that stays on the line unless it is the first word or it or the word before is hidden
                    if (BooleanFlags.isDebugOff()) {
                        // This cast requires every word to be a MarqueeWord when the flag is set.
                        // The test runs for each segment, so each non-wrapping segment of a shown
                        // word after the first word is indented.
                        MarqueeWord marqueeWord = (MarqueeWord) word;
                        if (!previousHidden && !word.isComplexScript() && !shouldAddNewline && j != 0 && !marqueeWord.isHidden()) {
                            canvasOffset.x += indentWidth;
                        }
                        previousHidden = marqueeWord.isHidden();
                    }

                    int lineStart = marginLeft + page * pageWidth;
                    if (shouldAddNewline) {
                        canvasOffset.x = lineStart + inset;
                        canvasOffset.y += lineHeight;
                        lineIndex++;

                        // The page is full when the new baseline plus a fifth of a character
                        // height passes the page height minus bottomMargin. x already sits at this
                        // page's line start, so adding pageWidth moves it to the next page.
                        if (canvasOffset.y + hanziSize * 0.2 > pageHeight - bottomMargin) {
                            page++;
                            canvasOffset.x += pageWidth;
                            canvasOffset.y = canvasOffsetY;
                            textCache.clear();
                            if (!isLineBreak || i + 1 != word.getSegments().size()) {
                                // Lay out this word again on the new page
                                pageBreakIndices.add(j);
                                // With j stepped back, the loop's j++ lays out the same word again
                                // from its first segment on the new page, overwriting the
                                // positions it got on the previous page.
                                j--;
                                transliterationShown = false;
                                atPageStart = true;
                                lineIndex = 0;
                                break;
                            }
                            // A trailing line break that overflows is placed on the new page, and
                            // the page is recorded as starting at the next word.
                            pageBreakIndices.add(j + 1);
                            lineIndex = 0;
                            transliterationShown = false;
                            atPageStart = true;
                        }
                    }
                    // Rank is the page index; positionCharacters clamps readings to this page, and
                    // findWordOnPage searches by it.
                    word.setRank(page);
                    lexicalPart.position = new Point(canvasOffset);
                    Rect copy = new Rect(contentBounds);
                    copy.offset(canvasOffset.x, canvasOffset.y);
                    lexicalPart.glyphBounds = copy;
                    lexicalPart.readingBounds = readingBounds;
                    int left = canvasOffset.x;
                    int right = left + ((int) measuredWidth);
                    // The tap band runs from three quarters of a line above the baseline to a
                    // quarter below; lineHeight 68 at baseline 76 gives 25 to 93.
                    int top = canvasOffset.y - ((lineHeight * 3) / 4);
                    int bottom = canvasOffset.y + (lineHeight / 4);
                    lexicalPart.lineBounds = new Rect(left - inset, top, right + (inset * 2), bottom);
                    lexicalPart.lineIndex = lineIndex;
                    lexicalPart.startsNewLine = shouldAddNewline || atPageStart;

                    // Line breaks do not advance x. Spaces advance by wordSpacing, and other
                    // segments by their advance plus spacing plus inset, so the inset is applied
                    // on both sides.
                    if (!isLineBreak) {
                        if (lexicalPart.text.equals(" ")) {
                            canvasOffset.x += wordSpacing + inset;
                        } else {
                            canvasOffset.x += (int) (inset + measuredWidth + tokenSpacing);
                        }
                    }
                    i++;
                    atPageStart = false;
                    continue;
                }
                // Reached after the word's last segment. Only pinned words get reading positions,
                // and spaceWidth is passed as the gap between readings.
                word.setPinned(!shouldShowTransliteration() || showTransliteration);
                if (word.isPinned()) {
                    positionCharacters(word, readingCount, shouldShowTransliteration(), pageWidth, spaceWidth);
                }
                break;
            }
        }
        // A trailing line break in the last word can open a page that starts past the final word;
        // that empty page is dropped.
        if (!pageBreakIndices.isEmpty() && pageBreakIndices.get(pageBreakIndices.size() - 1) == marqueeWords.size()) {
            pageBreakIndices.remove(pageBreakIndices.size() - 1);
        }
        // When the text runs past the bottom, an extra break of word count plus one is appended,
        // adding one page to the count.
        if (hasOverflowAt(pageHeight)) {
            pageBreakIndices.add(marqueeWords.size() + 1);
        }
        return pageBreakIndices;
    }

    public void setListener(OnPageCountListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the live list that the next layout replaces.
     */
    public List<Integer> getPageBreakIndices() {
        return pageBreakIndices;
    }

    public int getPageCount() {
        if (pageBreakIndices != null) {
            return pageBreakIndices.size();
        }
        return 0;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    /**
     * The auto-reading preference and wordLevel must be set before page breaks, because
     * shouldShowTransliteration reads both. Breaks are computed only if a size is already known;
     * otherwise onMeasure computes them later. The grammar setting is applied after binding, since
     * it uses child views.
     */
    public void setupWithMarqueeDocument(MarqueeDocument marqueeDocument) {
        this.document = marqueeDocument;
        autoTransliteration = readAutoTransliteration();
        wordLevel = CoreWord.Level.parse(document.level);
        updatePageBreaks(getPageWidth(), getHeight());
        bindChildViews();
        requestLayout();

        setGrammarHighlightVisible(AppPreferences.isGrammarHighlightShown(getContext()));
    }

    /**
     * Depends on the declaration order of the level enum. Release builds show automatic readings
     * above LEVEL_1; other builds show them below LEVEL_7, and only for traditional characters.
     */
    private boolean shouldShowTransliteration() {
        if (BooleanFlags.isReleaseOn()) {
            return wordLevel.ordinal() > CoreWord.Level.LEVEL_1.ordinal() && autoTransliteration;
        } else {
            return wordLevel.ordinal() < CoreWord.Level.LEVEL_7.ordinal() && autoTransliteration && this.useTcHanzi;
        }
    }

    public boolean hasPageOverflow() {
        return hasOverflowAt(getHeight());
    }

    /**
     * Overflow means the last segment's bottom plus the action bar height passes the given height;
     * a height of 0 or less never overflows.
     */
    public boolean hasOverflowAt(int height) {
        if (alwaysHiddenFinishedLesson || isDocumentEmpty()) {
            return false;
        }

        int oldPaddingBottom = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        return height > 0 && getLastCharacter() + oldPaddingBottom > height;
    }

    /**
     * This and the other visibility setters dereference child views bound in bindChildViews, and
     * most of them also save the choice to preferences.
     */
    public void setHskHintsVisible(boolean isVisible) {
        levelHintsView.setVisible(isVisible);
        AppPreferences.setHskUnderlineShown(getContext(), isVisible);
    }

    public boolean getHskHintsVisible() {
        return levelHintsView.isVisible();
    }

    /**
     * The document's words are rebuilt with the new setting before line height and page breaks are
     * recomputed. Rebinding then hands the new paints to the children.
     */
    public void setFont(ChineseFont characterSet) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        boolean hskEnabled = AppPreferences.requireInstance().isHskEnabled();
        Typeface typeface = characterSet.loadTypeface(context, hskEnabled);
        updatePaints(context, typeface);
        document.setUseComplexScript(hskEnabled);
        document.rebuildWords();
        updateLineHeight();

        updatePageBreaks(getPageWidth(), getHeight());
        bindChildViews();
        requestLayout();
    }

    /**
     * Sizes are changed on the existing paint objects, so child views keep valid references; an
     * index with no size (-1) changes nothing.
     */
    public void setHanziSize(int newSize) {
        float newPinyinSize = loadHanziSize(newSize);
        if (newPinyinSize != -1) {
            hanziSize = newPinyinSize;
            hanziPaint.setTextSize(hanziSize);
            silentHanziPaint.setTextSize(hanziSize);
            hanziBasePaint.setTextSize(hanziSize);
            pinyinPaint.setTextSize(hanziSize);
            grammarPaint.setTextSize(hanziSize);
            refresh();
        }
    }

    public float getHanziFontSize() {
        return hanziPaint.getTextSize();
    }

    /**
     * Only the reading paint changes size; refresh then recomputes the line height and the layout.
     */
    public void setPinyinSize(int newSize) {
        float newSize2 = loadPinyinSize(newSize);
        if (newSize2 != -1) {
            pinyinSize = newSize2;
            updateTransliterationTextSize(pinyinSize, transliterationMode);
            refresh();
        }
    }

    /**
     * A new reading paint is created before its size is set, and refresh rebinds it so pinyinView
     * draws with it.
     */
    public void setTransliterationMode(TransliterationMode m) {
        transliterationMode = m;
        setupTransliterationPaint(getContext());
        updateTransliterationTextSize(pinyinSize, m);
        refresh();
    }

    /**
     * For example, at density 2 the offset is 16 px, so a reading size of 32 becomes 48.
     */
    public void updateTransliterationTextSize(float size, TransliterationMode mode) {
        float offset;
        if (mode == TransliterationMode.TRANSLITERATION_MODE_TONE_MARKS) {
            // Tone mark font is drawn 8dp larger
            offset = getResources().getDisplayMetrics().density * 8;
            transliterationPaint.setTextSize(size + offset);
        }
        else {
            transliterationPaint.setTextSize(size);
        }
    }

    /**
     * Changes the child's own visible flag; bindChildViews separately sets its View visibility
     * from the same preference.
     */
    public void setTransliterationVisible(boolean isVisible) {
        pinyinView.setVisible(isVisible);
        AppPreferences.setPinyinShown(getContext(), isVisible);
    }

    public boolean getPinyinVisible() {
        return pinyinView.isVisible();
    }

    /**
     * Not saved to preferences; setupWithMarqueeDocument reads the preference again.
     */
    public void setAutoTransliterationEnabled(boolean enabled) {
        autoTransliteration = enabled;
        refresh();
    }

    public void setGrammarHighlightVisible(boolean showGrammarHighlight) {
        grammarHighlightView.setVisible(showGrammarHighlight);
        focusView.setGrammarEnabled(showGrammarHighlight);
        highlightView.setGrammarEnabled(showGrammarHighlight);
        AppPreferences.setGrammarHighlightShown(getContext(), showGrammarHighlight);
    }

    /**
     * Exactly one of the focus view and the background view is visible at a time.
     */
    public void setFocusVisible(boolean isFocus) {
        focusView.setVisibility(isFocus ? View.VISIBLE : View.INVISIBLE);
        backgroundView.setVisibility(isFocus ? View.INVISIBLE : View.VISIBLE);
    }

    public void setHighlightVisible(boolean isVisible) {
        this.highlightView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The background gets the document's sentence range for the index, while highlight and focus
     * get the index itself.
     */
    public void setHighlightIndex(int index) {
        Range range = this.document.getSentenceRange(index);
        this.backgroundView.setSentenceRange(range);
        this.highlightView.setHighlightIndex(index);
        this.focusView.setHighlightIndex(index);
    }

    public void setHighlightRanges(List<Range> ranges) {
        this.sentenceHighlightView.setHighlightIndexRanges(ranges);
    }

    /**
     * Bottom of the last segment of the last word whose rank is the page index, or 0 if no word
     * has that rank.
     */
    private float getPageTextBottom(int index) {
        if (isDocumentEmpty()) {
            return 0.0f;
        }

        BaseMarqueeWord word = findWordOnPage(index);
        if (word == null || word.getSegments().isEmpty()) {
            return 0.0f;
        }

        return word.getSegments().get(word.getSegments().size() - 1).lineBounds.bottom;
    }

    /**
     * 0 while the text overflows; otherwise the text bottom of the last page.
     */
    public float getTextLinesHeightOnLastPage() {
        if (hasPageOverflow()) {
            return 0;
        }
        return getPageTextBottom(getPageCount() - 1);
    }

    /**
     * Searching from the end returns the last word on that page.
     */
    private BaseMarqueeWord findWordOnPage(int index) {
        if (isDocumentEmpty()) {
            return null;
        }

        for (int i = document.getWordCount() - 1; i >= 0; i--) {
            BaseMarqueeWord word = document.getWordAt(i);
            if (word != null && word.getRank() == index) {
                return word;
            }
        }

        return null;
    }

    /**
     * For example, 40 + 16 + 4 + 8 gives a line height of 68.
     */
    private void updateLineHeight() {
        lineHeight = (int) (hanziSize + pinyinSize + pinyinOffset + textTopPadding);
    }

    /**
     * Looks the children up by id on every call and requires a document. Every child receives the
     * same word list. pinyinView gets the reading paint, and its visibility and that of
     * levelHintsView come from preferences.
     */
    void bindChildViews() {
        textView = findViewById(R.id.textView);
        backgroundView = findViewById(R.id.backgroundView);
        highlightView = findViewById(R.id.highlightView);
        focusView = findViewById(R.id.focusView);
        grammarHighlightView = findViewById(R.id.grammarHighlightView);
        sentenceHighlightView = findViewById(R.id.sentenceHighlightView);
        pinyinView = findViewById(R.id.pinyinView);
        levelHintsView = findViewById(R.id.levelHintsView);

        List<BaseMarqueeWord> words = document.marqueeWords;

        backgroundView.setMarqueeView(this);
        backgroundView.setMarqueeWords(words);
        backgroundView.setPaint(backgroundPaint);
        backgroundView.setBackgroundColor(backgroundColor);
        backgroundView.setHanziPaint(hanziPaint);

        textView.setMarqueeWords(words);
        textView.setTextPaint(hanziPaint);
        textView.setSilentTextPaint(silentHanziPaint);

        highlightView.setMarqueeWords(words);
        highlightView.setTextPaint(hanziPaint);

        focusView.setMarqueeWords(words);
        focusView.setTextPaint(hanziPaint);

        sentenceHighlightView.setMarqueeWords(words);

        grammarHighlightView.setMarqueeView(this);
        grammarHighlightView.setMarqueeWords(words);
        grammarHighlightView.setPaint(grammarPaint);
        grammarHighlightView.setHanziPaint(hanziPaint);

        pinyinView.setMarqueeWords(words);
        pinyinView.setPaint(transliterationPaint);
        pinyinView.setMarqueeView(this);

        pinyinView.setVisibility(isTransliterationVisible() ? View.VISIBLE : View.GONE);

        levelHintsView.setMarqueeWords(words);
        levelHintsView.setMarqueeView(this);
        levelHintsView.setHanziPaint(hanziPaint);
        levelHintsView.setVisibility(AppPreferences.isHskUnderlineShown(getContext()) ? View.VISIBLE : View.GONE);
    }

    public boolean getGrammarHighlightVisible() {
        return grammarHighlightView.isVisible();
    }

    public boolean isAlwaysHiddenFinishedLesson() {
        return alwaysHiddenFinishedLesson;
    }

    /**
     * Only read by hasOverflowAt; nothing is laid out again when it changes.
     */
    public void setAlwaysHiddenFinishedLessonView(boolean alwaysHiddenFinishedLesson) {
        this.alwaysHiddenFinishedLesson = alwaysHiddenFinishedLesson;
    }
}
