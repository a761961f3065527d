/*
 * One word of a lesson text: its simplified and traditional forms, pinyin, meaning, HSK level,
 * timing and grammar link, plus the per-character MarqueeCharacter list that the marquee views
 * draw. The full constructor builds that character list from the requested script, sets the pinyin
 * flags and converts the time to milliseconds. The shorter constructors pass defaults to it. The
 * no-argument constructor leaves every field at its Java default, so marqueeCharacters is null in
 * that case.
 */
package org.pridara.duchinese.models.json;

import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.marquee.MarqueeCharacter;

import hsk.HskLevels;

public class MarqueeWord {
  private HskLevels.Level hskLevel;
  public List<MarqueeCharacter> marqueeCharacters;
  private String meaning;
  private String grammarId;
  private boolean isGrammarHighlightHidden;
  private boolean syllableCountPinyin;
  private boolean hasPinyin;
  private boolean isSilent;
  private boolean isHighlighted;
  private String scHanzi;
  private String tcHanzi;
  private String pinyin;
  public int time;
  public int page;
  public boolean showPinyin;

  /**
   * Passes an empty meaning and grammarId, HSK value 1, time 0, and marks the word as not silent.
   */
  public MarqueeWord(String scHanzi, String tcHanzi, boolean traditional, String pinyin, boolean isHighlighted) {
    this(scHanzi, tcHanzi, traditional, pinyin, "", 1, 0, false, isHighlighted, "", false);
  }

  public MarqueeWord(String scHanzi, String tcHanzi, boolean traditional, String pinyin, String meaning, int hskLevel, float time,
                     String grammarId, boolean isGrammarHighlightHidden) {
    this(scHanzi, tcHanzi, traditional, pinyin, meaning, hskLevel, time, false, false, grammarId, isGrammarHighlightHidden);
  }

  public MarqueeWord(String scHanzi, String tcHanzi, boolean traditional, String pinyin, String meaning, int hskLevel,
                     float time, boolean isSilent, boolean isHighlighted, String grammarId, boolean isGrammarHighlightHidden) {
    ArrayList<MarqueeCharacter> marqueeCharacters = new ArrayList<>();
    // Characters are built only when both forms are non-null and the same length; otherwise the
    // list stays empty. For example, simplified "这" and traditional "這" with traditional true give
    // one character, '這'.
    if (tcHanzi != null && scHanzi != null && scHanzi.length() == tcHanzi.length()) {
      for (int i = 0; i < scHanzi.length(); i++) {
        MarqueeCharacter marqueeCharacter = new MarqueeCharacter();
        if (traditional) {
          marqueeCharacter.character = tcHanzi.charAt(i);
        } else {
          marqueeCharacter.character = scHanzi.charAt(i);
        }
        marqueeCharacters.add(marqueeCharacter);
      }
    }
    this.scHanzi = scHanzi;
    this.tcHanzi = tcHanzi;
    this.hskLevel = HskLevels.Level.fromValue(hskLevel);
    this.marqueeCharacters = marqueeCharacters;
    this.meaning = meaning;
    this.grammarId = grammarId;
    this.isGrammarHighlightHidden = isGrammarHighlightHidden;
    this.isSilent = isSilent;
    this.isHighlighted = isHighlighted;
    this.pinyin = pinyin;
    // A null pinyin leaves both flags false. An all-digit pinyin such as "2" sets
    // syllableCountPinyin.
    if (pinyin != null) {
      this.syllableCountPinyin = isInteger(pinyin);
      this.hasPinyin = true;
    }
    // Converts seconds to whole milliseconds by truncation, so 1.2345f becomes 1234.
    this.time = (int) (time * 1000.0f);
  }

  public MarqueeWord() {
  }

  /**
   * Accepts only the ASCII digits 0 to 9, checked one char at a time.
   */
  private boolean isInteger(String input) {
    for (int i = 0; i < input.length(); i++) {
      char c = input.charAt(i);
      if (c < '0' || c > '9') {
        return false;
      }
    }
    return true;
  }


  public String getGrammarId() {
    return grammarId;
  }

  /**
   * Rebuilt from marqueeCharacters on every call, so it reflects the script chosen at
   * construction. It throws if the no-argument constructor was used and the list was never set.
   */
  public String getHanzi() {
    StringBuilder builder = new StringBuilder();
    for (MarqueeCharacter mc : marqueeCharacters) builder.append(mc.character);
    return builder.toString();
  }

  public HskLevels.Level getHskLevel() {
    return hskLevel;
  }

  public String getMeaning() {
    return meaning;
  }

  /**
   * Compares tcHanzi, so only a word that is exactly that single character matches. Any other word
   * returns its stored pinyin.
   */
  public String getNormalizedPinyin() {
    // Fixed readings for 一 and 不
    if ("一".equals(this.tcHanzi)) {
      return "yī";
    } else if ("不".equals(this.tcHanzi)) {
      return "bù";
    }
    return getPinyin();
  }

  public String getPinyin() {
    return pinyin;
  }

  public String getScHanzi() {
    return scHanzi;
  }

  public String getTcHanzi() {
    return tcHanzi;
  }

  public boolean hasMeaning() {
    return meaning != null && meaning.length() > 0;
  }

  public boolean hasPinyin() {
    return hasPinyin;
  }

  public boolean isHighlighted() {
    return isHighlighted;
  }

  public boolean isSilent() {
    return isSilent;
  }

  public boolean isSyllableCountPinyin() {
    return syllableCountPinyin;
  }

  /**
   * A null grammarId means the word has no grammar link. A word that does have a link can still be
   * hidden by its flag.
   */
  public boolean shouldShowGrammarHighlight() {
    return grammarId != null && !isGrammarHighlightHidden;
  }
}
