/*
 * Panel that shows the dictionary entry for one marquee word: its text, pinyin, meaning and HSK
 * icon, or a fixed no-meaning message when the entry has none.
 */
package org.pridara.duchinese.marquee;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.Word;

public class MarqueeDictionaryView extends LinearLayout {
  private TextView wordView;
  private TextView pinyinView;
  private TextView meaningView;
  private ImageView hskView;

  public MarqueeDictionaryView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Without a meaning, pinyin and meaning are cleared and image resource 0 empties the HSK icon,
   * so nothing from the previous entry stays visible.
   */
  public void showEntry(MarqueeEntry entry) {
    if (entry.hasMeaning()) {
      wordView.setText(entry.word());
      pinyinView.setText(entry.pinyin());
      meaningView.setText(entry.meaning());
      hskView.setImageResource(Word.getHskIconResource(entry.hskLevel()));
    } else {
      wordView.setText(getResources().getString(R.string.marquee_dictionary_no_meaning));
      pinyinView.setText(null);
      meaningView.setText(null);
      hskView.setImageResource(0);
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    wordView = (TextView)findViewById(R.id.marquee_dictionary_word_view);

    pinyinView = (TextView)findViewById(R.id.marquee_dictionary_pinyin_view);
    // Pinyin uses the typeface held statically by MarqueeActivity.
    pinyinView.setTypeface(MarqueeActivity.notoSansTypeface);

    meaningView = (TextView)findViewById(R.id.marquee_dictionary_meaning_view);
    hskView = (ImageView)findViewById(R.id.marquee_dictionary_hsk_view);
  }
}
