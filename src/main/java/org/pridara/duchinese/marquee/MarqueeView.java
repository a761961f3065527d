/*
 * Lays out a document of Chinese entries, each a list of glyphs with optional pinyin, onto pages
 * placed side by side horizontally, and hands the entries and shared paints to the stacked child
 * layer views that draw them. Measurement drives pagination: onMeasure repaginates when the
 * parent's width or the height changes, then widens the children to the page count times the page
 * width. Pagination writes each glyph's position, hit box and cached bitmap, which findWordAt and
 * getLinePosition later read. setupWithMarqueeDocument must run before methods that touch the
 * document or the child views, since both are null until then. Font size and pinyin and HSK hint
 * visibility come from the default shared preferences.
 */
package org.pridara.duchinese.marquee;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.pridara.duchinese.R;
import org.pridara.duchinese.model.SentenceRange;

/**
 * The child layer views are looked up by id in bindViews, so the layout inside this frame must
 * contain all five of them.
 */
public class MarqueeView extends FrameLayout {

	// Amount of space to leave to the left and right of text
	private final int horizontalSpacing = (int) getResources().getDimension(R.dimen.spacing_marquee_horizontal);

	// Amount of space to leave above and below text
	public final int verticalSpacing = (int) getResources().getDimension(R.dimen.spacing_marquee_vertical);

	// Current width of one page
	private int pageWidth = 0;

	// Current height of one page
	private int pageHeight = 0;

	// Y spacing between lines of text
	private int lineHeight;

	// Entry indices at which each page starts
	private List<Integer> pageBreakIndices;

	/**
	 * Also fills each glyph bitmap's background in drawCharBitmap, so cached glyphs match the
	 * marquee background colour.
	 */
	private Paint backgroundPaint;
	private Paint hanziPaint;
	/**
	 * Used both to draw glyph bitmaps and to measure glyph bounds and widths during pagination, so
	 * its size must follow hanziPaint's.
	 */
	private Paint highlightPaint;
	private Paint pinyinPaint;
	/**
	 * Null until setupWithMarqueeDocument; paginate skips computing page breaks while it is null.
	 */
	private MarqueeDocument document;
	private MarqueeTextView textView;
	private MarqueeBackgroundView backgroundView;
	private MarqueeHighlightView highlightView;
	private MarqueePinyinView pinyinView;
	private MarqueeHskHintsView hskHintsView;
	private PageCountListener listener;
	/**
	 * Pixel sizes read from the font size arrays; together with the spacing dimensions they set
	 * lineHeight and the first baseline.
	 */
	private float hanziSize;
	private float pinyinSize;
	/**
	 * When set, isPinyinEnabled ignores the stored preference and reports pinyin as shown.
	 */
	private boolean alwaysShowPinyin = false;

	// ---------------------------------------------------------------------------
	//
	// Initialization
	//
	// ---------------------------------------------------------------------------

	public MarqueeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored values are indices into the size arrays, with 3 and 1 as defaults when nothing is
		// stored.
		int hanziIndex = sharedPref.getInt(context.getString(R.string.pref_key_font_size_hanzi), 3);
		int pinyinIndex = sharedPref.getInt(context.getString(R.string.pref_key_font_size_pinyin), 1);
		hanziSize = hanziSizeAt(hanziIndex);
		pinyinSize = pinyinSizeAt(pinyinIndex);
		backgroundPaint = new Paint();

		// Before Android Q the light background colour is used regardless of night mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			// Pick the marquee background for the current night mode
			int nightModeFlag = getResources().getConfiguration().uiMode
					& Configuration.UI_MODE_NIGHT_MASK;
			if (nightModeFlag != Configuration.UI_MODE_NIGHT_YES)
			{
				backgroundPaint.setColor(ContextCompat.getColor(context,
						R.color.marqueeBackground));
			}
			else
			{
				backgroundPaint.setColor(ContextCompat.getColor(context,
						R.color.marqueeBackgroundDark));
			}
		} else backgroundPaint.setColor(ContextCompat.getColor(context, R.color.marqueeBackground));

		hanziPaint = createTextPaint(null, hanziSize, ContextCompat.getColor(context, R.color.marqueeText));
		highlightPaint = createTextPaint(null, hanziSize, ContextCompat.getColor(context, R.color.marqueeHighlight));
		// Pinyin uses the activity's shared typeface; the hanzi paints pass null and so keep the
		// default typeface.
		pinyinPaint = createTextPaint(MarqueeActivity.notoSansTypeface, pinyinSize, ContextCompat.getColor(context, R.color.marqueePinyin));
		// lineHeight must be set here because pagination, which can run on the first measure,
		// depends on it.
		updateLineHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Width comes from the parent rather than widthMeasureSpec, because this view itself spans
		// all pages; the parent must be a View that has already been measured.
		int width = ((View) getParent()).getMeasuredWidth();
		int height = MeasureSpec.getSize((heightMeasureSpec));

		// Repaginating only when the size changes keeps repeated measure passes from rebuilding
		// every glyph bitmap.
		if (width != pageWidth || height != pageHeight)
		{
			this.paginate(width, height);
			pageWidth = width;
			pageHeight = height;
		}

		int childWidth = width;

		// For example, a 1080 pixel page with 3 pages measures the children at 3240 pixels; with 0
		// or 1 pages they get one page width.
		if (getPageCount() > 1)
		{
			childWidth *= getPageCount();
		}

		// The incoming measure modes are kept and only the sizes are replaced.
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.getMode(widthMeasureSpec));
		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec));
		super.onMeasure(childWidthMeasureSpec, childHeightMeasureSpec);
	}

	public void setupWithMarqueeDocument(MarqueeDocument document_)
	{
		document = document_;
		// Before the first layout the stored page width is 0, so paginate does nothing here and
		// the requestLayout below lets onMeasure compute the breaks instead.
		paginate(this.getPageWidth(), getHeight());
		// Must follow the document assignment because bindViews reads document.entries.
		bindViews();
		requestLayout();
	}

	public void setListener(PageCountListener listener_)
	{
		listener = listener_;
	}

	public interface PageCountListener
	{
		void onPageCountChanged(int pageCount);
	}

	// ---------------------------------------------------------------------------
	//
	// Layout
	//
	// ---------------------------------------------------------------------------

	public int getPageCount()
	{
		// Reports 0 until a pagination with a document has run.
		return pageBreakIndices != null ? pageBreakIndices.size() : 0;
	}

	private void paginate(int pageWidth_, int pageHeight_)
	{
		// Zero sizes skip both the break computation and the listener; with no document the
		// listener still fires with the previous count.
		if (pageWidth_ != 0 && pageHeight_ != 0)
		{
			if (document != null)
			{
				pageBreakIndices = computePageBreaks(pageWidth_, pageHeight_);
			}

			if (listener != null)
			{
				listener.onPageCountChanged(getPageCount());
			}
		}
	}

	/**
	 * Scans entries in order and returns the entry index and line index of the first glyph hit, or
	 * (-1, -1); coordinates are in the full multi-page space, since glyph bounds include each
	 * page's x offset.
	 */
	public Pair<Integer, Integer> findWordAt(int x, int y)
	{
		List<MarqueeEntry> entries = document.entries;

		for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++)
		{
			MarqueeEntry entry = entries.get(entryIndex);
			MarqueeGlyph lastGlyph = null;

			for (MarqueeGlyph glyph : entry.glyphs)
			{
				if (entry.isLaidOut() && glyph.bounds != null)
				{
					if (glyph.bounds.contains(x, y))
					{
						// Standard case: we're directly over a glyph
						return new Pair<>(entryIndex, glyph.lineIndex);
					}

					// Example: previous glyph left 100, current glyph right 160, touch at x 130
					// inside the current glyph's row, so the gap between them maps to this entry.
					if (lastGlyph != null && lastGlyph.bounds != null && lastGlyph.lineIndex == glyph.lineIndex)
					{
						// Special case: there is no glyph in this whitespace area,
						// but if we're close enough to the previous character, use that
						// glyph instead
						if (x >= lastGlyph.bounds.left && x < glyph.bounds.right
								&& y >= glyph.bounds.top && y < glyph.bounds.bottom)
						{
							return new Pair<>(entryIndex, glyph.lineIndex);
						}
					}
				}

				// Updated even for glyphs that were skipped, so the gap test always compares
				// against the immediate predecessor.
				lastGlyph = glyph;
			}
		}

		return new Pair<>(-1, -1);
	}

	public int getPageWidth()
	{
		return pageWidth;
	}

	private void updateLineHeight()
	{
		// Example: hanzi 48, pinyin 20, pinyin spacing 4 and line spacing 10 give a line height of
		// 82, truncated to an int.
		lineHeight = (int) (hanziSize + pinyinSize + getResources().getDimension(R.dimen.spacing_marquee_pinyin)
				+ getResources().getDimension(R.dimen.spacing_marquee_line_spacing));
	}


	// ---------------------------------------------------------------------------
	//
	// Cleanup
	//
	// ---------------------------------------------------------------------------

	public void recycleBitmaps()
	{
		// Returns without work before a document is set.
		if (document == null || document.entries == null) return;

		for (MarqueeEntry entry : document.entries)
		{
			if (entry.glyphs == null)
			{
				continue;
			}

			for (MarqueeGlyph glyph : entry.glyphs)
			{
				if (glyph.bitmap != null)
				{
					glyph.bitmap.recycle();
					// Clearing the reference stops computePageBreaks from recycling the same
					// bitmap again.
					glyph.bitmap = null;
				}
			}
		}
	}

	// ---------------------------------------------------------------------------
	//
	// UI
	//
	// ---------------------------------------------------------------------------

	void bindViews()
	{
		// Each lookup searches this view's descendants; a missing id leaves a null field and the
		// setter calls below throw.
		textView = findViewById(R.id.marquee_text_view);
		backgroundView = findViewById(R.id.marquee_background_view);
		highlightView = findViewById(R.id.marquee_highlight_view);
		pinyinView = findViewById(R.id.marquee_pinyin_view);
		hskHintsView = findViewById(R.id.marquee_hsk_hints_view);

		List<MarqueeEntry> entries = document.entries;

		backgroundView.setMarqueeView(this);
		backgroundView.setMarqueeWords(entries);
		backgroundView.setPaint(backgroundPaint);
		backgroundView.setHanziPaint(hanziPaint);

		textView.setMarqueeWords(entries);
		textView.setPaint(hanziPaint);

		highlightView.setMarqueeWords(entries);

		pinyinView.setMarqueeWords(entries);
		pinyinView.setPaint(pinyinPaint);
		pinyinView.setMarqueeView(this);
		// Initial visibility reads the stored preference, so setAlwaysShowPinyin must be called
		// before this runs to take effect.
		pinyinView.setVisibility(isPinyinEnabled() ? VISIBLE : GONE);

		hskHintsView.setMarqueeWords(entries);
		hskHintsView.setMarqueeView(this);
		hskHintsView.setHanziPaint(hanziPaint);
		hskHintsView.setVisibility(isHskHintsEnabled() ? VISIBLE : GONE);
	}

	public float getHanziFontSize()
	{
		// Reads the paint, so it follows any later setHanziSize.
		return hanziPaint.getTextSize();
	}

	public void setHanziSize(int index)
	{
		float size = hanziSizeAt(index);

		// -1 is the fallback hanziSizeAt passes to getDimension, so that value means no size was
		// found and nothing changes.
		if (size != -1)
		{
			hanziSize = size;
			hanziPaint.setTextSize(size);
			// highlightPaint measures glyphs during pagination, so it must change with hanziPaint.
			highlightPaint.setTextSize(size);
			updateLineHeight();
			// Pagination runs before invalidation so the child views redraw with the new glyph
			// positions.
			paginate(this.getPageWidth(), getHeight());

			textView.invalidate();
			pinyinView.invalidate();
			hskHintsView.invalidate();
		}
	}

	private float hanziSizeAt(int index)
	{
		final TypedArray typedArray = getResources().obtainTypedArray(R.array.font_hanzi_sizes);
		// getDimension returns pixels for the array entry; the TypedArray is recycled before
		// returning.
		float result = typedArray.getDimension(index, -1.0f);
		typedArray.recycle();
		return result;
	}

	public void setPinyinSize(int index)
	{
		float size = pinyinSizeAt(index);

		if (size != -1)
		{
			pinyinSize = size;
			pinyinPaint.setTextSize(size);
			updateLineHeight();
			// Same order as setHanziSize: line height, then pagination, then redraw.
			paginate(this.getPageWidth(), getHeight());
			textView.invalidate();
			pinyinView.invalidate();
			hskHintsView.invalidate();
		}
	}

	private float pinyinSizeAt(int index)
	{
		final TypedArray typedArray = getResources().obtainTypedArray(R.array.font_pinyin_sizes);
		float result = typedArray.getDimension(index, -1.0f);
		typedArray.recycle();
		return result;
	}

	public void setHighlightIndex(int wordIndex)
	{
		// The background view shades the whole sentence containing the word while the highlight
		// view marks the word itself.
		SentenceRange range = document.sentenceRangeAt(wordIndex);
		backgroundView.setSentenceRange(range);
		highlightView.setHighlightIndex(wordIndex);
	}

	public void setHighlightVisible(boolean visible)
	{
		// INVISIBLE keeps the view in layout, unlike pinyin and HSK hints, which bindViews sets to
		// GONE.
		highlightView.setVisibility(visible ? VISIBLE : INVISIBLE);
	}

	public boolean getHskHintsVisible()
	{
		return hskHintsView.isCurrentlyVisible();
	}

	public void setHskHintsVisible(boolean visible)
	{
		hskHintsView.setVisible(visible);
		// The stored value is what bindViews reads to set visibility the next time a document is
		// bound.
		persistHskHintsVisible(visible);
	}

	public boolean getPinyinVisible()
	{
		return pinyinView.isCurrentlyVisible();
	}

	public void setPinyinVisible(boolean visible)
	{
		pinyinView.setVisible(visible);
		persistPinyinVisible(visible);
	}

	/**
	 * Returns the live list; each repagination replaces it with a new one instead of changing it.
	 */
	public List<Integer> getPageBreakIndices()
	{
		return pageBreakIndices;
	}

	public void setAlwaysShowPinyin(boolean alwaysShowPinyin_)
	{
		alwaysShowPinyin = alwaysShowPinyin_;
	}

	private boolean isPinyinEnabled()
	{
		if (alwaysShowPinyin)
		{
			return true;
		}

		// Without a context pinyin defaults to shown.
		if (getContext() == null)
		{
			return true;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sp.getBoolean(getContext().getString(R.string.pref_key_show_pinyin), true);
	}

	private void persistPinyinVisible(boolean isVisible)
	{
		if (getContext() == null)
		{
			return;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		String key = getContext().getString(R.string.pref_key_show_pinyin);
		// apply writes the preference asynchronously.
		sp.edit().putBoolean(key, isVisible).apply();
	}

	private boolean isHskHintsEnabled()
	{
		if (getContext() == null)
		{
			return true;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sp.getBoolean(getContext().getString(R.string.pref_key_show_hsk_hints), true);
	}

	private void persistHskHintsVisible(boolean isVisible)
	{
		if (getContext() == null)
		{
			return;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		String key = getContext().getString(R.string.pref_key_show_hsk_hints);
		sp.edit().putBoolean(key, isVisible).apply();
	}

	private Paint createTextPaint(Typeface typeface, float size, int color)
	{
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setTypeface(typeface);
		paint.setTextSize(size);

		// setTextLocale needs API 17; the Chinese locale makes shared Han characters render in
		// their Chinese forms.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			paint.setTextLocale(Locale.CHINESE);
		}

		return paint;
	}

	/**
	 * Draws one character into a bitmap sized to its text bounds; example bounds (2, -40, 38, 4)
	 * give a 36 by 44 bitmap with text drawn at (-2, 40). The caller owns the bitmap and the
	 * canvas is retargeted to it.
	 */
	private Bitmap drawCharBitmap(Canvas inputCanvas, String character, Rect boundingBox, Paint paint)
	{
		Canvas canvas = inputCanvas;
		Bitmap bitmap = Bitmap.createBitmap(boundingBox.width(), boundingBox.height(), Bitmap.Config.ARGB_8888);
		canvas.setBitmap(bitmap);
		canvas.drawRect(0, 0, boundingBox.width(), boundingBox.height(), backgroundPaint);
		canvas.drawText(character, -boundingBox.left, -boundingBox.top, paint);
		return bitmap;
	}

	/**
	 * Walks every glyph in order, wrapping lines and pages; page p spans x from p times the page
	 * width. Returns the first entry index of each page, starting with 0, and writes layout fields
	 * on every glyph and entry.
	 */
	private List<Integer> computePageBreaks(int pageWidth_, int pageHeight_)
	{
		List<Integer> result = new ArrayList<>();
		Canvas canvas = new Canvas();
		int startX = horizontalSpacing;
		// The first baseline leaves room for the pinyin row above the hanzi plus the vertical
		// margin.
		int startY = (int) (hanziSize + pinyinSize + verticalSpacing);

		Point renderPosition = new Point(startX, startY);
		boolean startLine = true;
		int pageIndex = 0;
		int lineIndex = 0;

		int pageStartX = pageIndex * pageWidth_;

		result.add(0);

		List<MarqueeEntry> entries = document.entries;

		for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++)
		{
			MarqueeEntry entry = entries.get(entryIndex);

			for (int characterIndex = 0; characterIndex < entry.glyphs.size(); characterIndex++)
			{
				MarqueeGlyph glyph = entry.glyphs.get(characterIndex);

				// Compute bounds and bitmap
				String character = new String(new char[]{glyph.character});
				Rect charBounds = new Rect();
				highlightPaint.getTextBounds(character, 0, 1, charBounds);
				float[] charWidthBuffer = new float[1];
				highlightPaint.getTextWidths(character, 0, 1, charWidthBuffer);
				float measuredCharWidth = charWidthBuffer[0];

				// Glyphs such as a newline have empty bounds and get no new bitmap.
				if (!charBounds.isEmpty())
				{
					if (glyph.bitmap != null)
					{
						glyph.bitmap.recycle();
					}

					glyph.bitmap = drawCharBitmap(canvas, character, charBounds, highlightPaint);
				}

				// Compute expanded bounds to fit pinyin
				Rect pinyinBox = new Rect();
				if (glyph.pinyin != null)
				{
					pinyinPaint.getTextBounds(glyph.pinyin, 0, glyph.pinyin.length(), pinyinBox);
				}

				// Pinyin wider than the character is split evenly; example pinyin 50 and character
				// 36 give 7 pixels on each side.
				int extraWidth = Math.max(0, pinyinBox.width() - charBounds.width());
				int extraLeftSpacing = extraWidth / 2;
				renderPosition.x += extraLeftSpacing;

				// Perform word wrap and pagination
				boolean wordWrapNeeded = character.equals("\n") && !startLine;

				if (!wordWrapNeeded)
				{
					// Punctuation is checked against the full page width, not the right margin, so
					// it can hang into the margin instead of starting a line alone.
					if (",，.。\"”…".indexOf(character) != -1)
					{
						// Punctuation may not have any bounds at all, so add on
						// both the left offset of the preceding character,
						// and the width of the coming punctuation
						wordWrapNeeded = (renderPosition.x + charBounds.left + charBounds.width() - pageWidth_ * pageIndex) > pageWidth_;
					}
					else
					{
						// Other glyphs, plus their right pinyin padding, must end before the right
						// margin; subtracting the page offset makes x page-relative.
						wordWrapNeeded = (renderPosition.x + charBounds.width() + extraLeftSpacing * 2  // extra right spacing
								- pageWidth_ * pageIndex) > (pageWidth_ - horizontalSpacing);
					}
				}

				if (wordWrapNeeded)
				{
					// The left pinyin padding was added to the old x, so the new line's start adds
					// it again.
					renderPosition.x = pageStartX + horizontalSpacing + extraLeftSpacing;
					renderPosition.y += lineHeight;
					lineIndex += 1;
					startLine = true;

					// The page overflows once the new baseline passes the bottom margin.
					if (renderPosition.y > (pageHeight_ - verticalSpacing))
					{
						pageIndex += 1;
						pageStartX = pageIndex * pageWidth_;

						renderPosition.x = pageStartX + horizontalSpacing + extraLeftSpacing;
						renderPosition.y = startY;
						lineIndex = 0;

						if (character.equals("\n") && characterIndex + 1 == entry.glyphs.size())
						{
							// A newline ending the entry: the next page starts with the
							// following entry and this glyph is laid out on the new page
							result.add(entryIndex + 1);
							startLine = true;
						}
						else
						{
							// Start the whole entry again on the new page
							result.add(entryIndex);
							// Decrementing before break makes the outer loop redo the same entry
							// from its first glyph on the new page, so entries are not split
							// across pages; glyphs already placed are overwritten.
							entryIndex -= 1;
							startLine = true;
							break;
						}
					}
				}

				// Ends as the page of the entry's last glyph.
				entry.pageIndex = pageIndex;
				glyph.drawPosition = new Point(renderPosition.x + charBounds.left,
						renderPosition.y + charBounds.top);
				glyph.linePosition = new Point(renderPosition);
				// Example: line height 80 and baseline 120 give a hit box from y 60 to 140, as
				// wide as the character's measured advance.
				glyph.bounds = new Rect(renderPosition.x,
						renderPosition.y - lineHeight * 3 / 4,  // account for bottom padding in type
						(int) (renderPosition.x + measuredCharWidth),
						renderPosition.y + lineHeight / 4  // account for top padding in type
				);
				glyph.lineIndex = lineIndex;
				glyph.startsLine = wordWrapNeeded || startLine;

				// Advances by the character's advance plus the right half of the pinyin padding.
				renderPosition.x = (int) (renderPosition.x + (measuredCharWidth + extraLeftSpacing)); // padding right of word
				startLine = false;
			}
		}

		return result;
	}

	// ---------------------------------------------------------------------------
	//
	// Pagination
	//
	// ---------------------------------------------------------------------------

	/*
		Return the horizontal centre of the given entry's first line and the
		y coordinate one line height above that line; optionally fill in the
		rectangle of that line
	 */
	public Point getLinePosition(Point location, int lastEntryIndex, Rect entryRect)
	{
		if (document == null || document.entries == null)
		{
			return new Point();
		}

		int entryIndex = lastEntryIndex;
		// -1, as findWordAt returns for a miss, yields an empty point.
		if (entryIndex == -1)
		{
			return new Point();
		}
		MarqueeEntry marqueeEntry = document.entries.get(entryIndex);
		if (marqueeEntry.glyphs.size() == 0)
		{
			return new Point();
		}

		int lineIndex = -1;
		int leftX = 0;
		int rightX = 0;
		int y = 0;
		boolean found = false;

		for (MarqueeGlyph glyph : marqueeEntry.glyphs)
		{
			// The first glyph whose left edge is at or left of location.x becomes the anchor;
			// glyphs are expected to have been laid out by pagination.
			if (!found && glyph.bounds.left <= location.x)
			{
				leftX = glyph.bounds.left;
				lineIndex = (int) ((glyph.linePosition.y - hanziSize - pinyinSize - verticalSpacing) / lineHeight);
				y = glyph.linePosition.y - lineHeight;
				found = true;
			}

			if (found)
			{
				// A glyph ending left of the anchor means the entry wrapped to a new line, so
				// rightX stays at the last glyph of the anchor's line.
				if (glyph.bounds.right < leftX)
				{
					break;
				}
				rightX = glyph.bounds.right;
			}
		}

		if (entryRect != null)
		{

			if (getPinyinVisible())
			{
				entryRect.set(0, lineIndex * lineHeight + verticalSpacing / 2,
						getWidth(), (lineIndex + 1) * lineHeight + verticalSpacing / 2);
			}
			else
			{
				// With pinyin hidden, the top moves down by pinyinSize so the rectangle covers
				// only the hanzi band.
				entryRect.set(0, lineIndex * lineHeight + (int) pinyinSize + verticalSpacing / 2,
						getWidth(), (lineIndex + 1) * lineHeight + verticalSpacing / 2);
			}
		}

		// The x is the midpoint of the anchor line's span and y is one line height above its
		// baseline.
		return new Point((leftX + rightX) / 2, y);
	}
}
