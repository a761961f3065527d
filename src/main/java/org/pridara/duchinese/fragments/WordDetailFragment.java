/*
 * Shows one saved word, found through the WORD_ID intent extra, with its hanzi in the user's
 * preferred script first, then its HSK icon, pinyin, meaning, example sentence and dictionary
 * entries. Entries come from DictionaryDb callbacks: one lookup for the whole simplified form and,
 * for words of more than one character, a per-character lookup. Each lookup adds inflated rows and
 * shows its section only when it returns at least one entry. Buttons pass the word to external
 * dictionary apps, falling back to a dialog that offers the store listing, and delete the word
 * after confirmation, putting its id in a result Intent.
 */
package org.pridara.duchinese.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.core.DeviceUtils;
import org.pridara.duchinese.core.Word;
import org.pridara.duchinese.storage.DictionaryDb;
import org.pridara.duchinese.storage.WordStore;
import org.pridara.duchinese.util.ActivityUtils;
import org.pridara.duchinese.util.HanpingFinder;
import org.pridara.duchinese.util.StringConverter;

public class WordDetailFragment extends Fragment {
  /**
   * Built in c and used for both entry lookups in onCreateView.
   */
  private DictionaryDb dictionary;
  /**
   * Stays null when the extra is missing or p() is null, and then onCreateView fills in nothing.
   */
  private Word word;
  /**
   * When true, the simplified form is the primary text and the traditional form the secondary;
   * when false, the two swap.
   */
  private boolean simplified;

  public WordDetailFragment() {
    // Required empty public constructor
  }

  @Override
  public void Z() {
    super.Z();
  }

  @Override
  public void c(Bundle savedInstanceState) {
    super.c(savedInstanceState);
    Intent intent = i().getIntent();
    // -1 marks a missing extra, and in that case no word is loaded.
    int wordId = intent.getIntExtra("org.pridara.duchinese.WORD_ID", -1);
    if (wordId != -1) {
      Context context = p();

      if (context != null) {
        word = WordStore.getInstance(context).getWord(wordId);
      }
    }

    dictionary = new DictionaryDb(p());
    simplified = DeviceUtils.useSimplified(p());
    ActivityUtils.logWordDetailOpened(p());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_word_detail, container, false);

    // Without a word the whole block is skipped, so the links and the delete button get no click
    // handlers.
    if (word != null) {
      TextView primaryHanzi = view.findViewById(R.id.primary_hanzi);
      primaryHanzi.setText(simplified ? word.getSimplified() : word.getTraditional());

      TextView secondaryHanzi = view.findViewById(R.id.secondary_hanzi);
      secondaryHanzi.setText(simplified ? word.getTraditional() : word.getSimplified());

      ImageView hsk = view.findViewById(R.id.hsk);
      hsk.setImageResource(Word.getHskIcon(word.getHskLevel()));

      View externalLinkPleco = view.findViewById(R.id.external_link_pleco);
      externalLinkPleco.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The first link gets the word in the preferred script, the second always gets the
          // traditional form, and the third gets both forms plus pinyin.
          openPleco(simplified ? word.getSimplified() : word.getTraditional());
        }
      });

      View externalLinkLine = view.findViewById(R.id.external_link_line);
      externalLinkLine.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openLineSearch(word.getTraditional());
        }
      });

      View externalLinkHanping = view.findViewById(R.id.external_link_hanping);
      externalLinkHanping.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openHanping(word.getSimplified(), word.getTraditional(), word.getPinyin());
        }
      });

      TextView pinyin = view.findViewById(R.id.pinyin);
      pinyin.setText(word.getPinyin());

      TextView meaning = view.findViewById(R.id.meaning);
      meaning.setText(word.getMeaning());

      TextView sentencePinyin = view.findViewById(R.id.sentence_pinyin);
      sentencePinyin.setText(word.getSentencePinyin());

      TextView sentenceHanzi = view.findViewById(R.id.sentence_hanzi);
      sentenceHanzi.setText(simplified ? word.getSentenceSimplified() : word.getSentenceTraditional());

      TextView sentenceTranslation = view.findViewById(R.id.sentence_translation);
      sentenceTranslation.setText(word.getSentenceTranslation());

      final LinearLayout cedictContainer = view.findViewById(R.id.cedict_entry_container);
      final View cedictView = view.findViewById(R.id.cedict);
      // The lookup is always keyed on the simplified form, whatever the display preference.
      dictionary.lookupWord(word.getSimplified(), new DictionaryDb.EntriesCallback() {
        @Override
        public void onEntries(Iterator<DictionaryDb.CedictEntry> entries) {
          // The section is made visible only when the iterator yields at least one entry; the rows
          // are then added in iteration order.
          if (entries.hasNext()) cedictView.setVisibility(View.VISIBLE);
          while (entries.hasNext()) {
            DictionaryDb.CedictEntry entry = entries.next();
            // Inflated without attaching to the parent and added explicitly below, so each row is
            // added exactly once.
            View view = inflater.inflate(R.layout.view_cedict_entry, cedictContainer, false);
            TextView pinyin = view.findViewById(R.id.cedict_entry_pinyin);
            TextView meaning = view.findViewById(R.id.cedict_entry_meaning);

            pinyin.setText(entry.pinyin);
            meaning.setText(formatSenses(entry.definitions));
            cedictContainer.addView(view);
          }
        }
      });
      // Only strings longer than one UTF-16 char get a per-character breakdown; a single character
      // would just repeat the entry above.
      if (word.getSimplified().length() > 1) {
        final LinearLayout charsContainer = view.findViewById(R.id.chars_entry_container);
        final View charsView = view.findViewById(R.id.chars);
        dictionary.lookupCharacters(word.getSimplified(), new DictionaryDb.EntriesCallback() {
          @Override
          public void onEntries(Iterator<DictionaryDb.CedictEntry> entries) {
            if (entries.hasNext()) charsView.setVisibility(View.VISIBLE);
            while (entries.hasNext()) {
              DictionaryDb.CedictEntry entry = entries.next();
              View view = inflater.inflate(R.layout.view_cedict_entry, cedictContainer, false);
              TextView pinyin = view.findViewById(R.id.cedict_entry_pinyin);
              TextView meaning = view.findViewById(R.id.cedict_entry_meaning);

              // Per-character rows prefix the headword in the preferred script to the pinyin,
              // giving text of the form "<char> <pinyin>".
              String headword = simplified ? entry.simplified : entry.traditional;
              pinyin.setText(headword + " " + entry.pinyin);
              meaning.setText(formatSenses(entry.definitions));
              charsContainer.addView(view);
            }
          }
        });
      }

      View deleteWord = view.findViewById(R.id.button_delete_word);
      deleteWord.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          confirmDelete();
        }
      });
    }

    return view;
  }

  /**
   * The word is deleted only from the positive button's listener; the negative button has no
   * listener.
   */
  private void confirmDelete() {
    if (i() == null) return;

    AlertDialog.Builder builder = new AlertDialog.Builder(i());
    builder.b(R.string.words_details_confirm_delete_title);
    builder.a(R.string.words_details_confirm_delete_message);
    builder.a(android.R.string.no, null);
    builder.c(android.R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        deleteWord();
      }
    });
    AlertDialog confirmDialog = builder.a();
    confirmDialog.show();
  }

  private void deleteWord() {
    if (i() == null) return;

    // The word is removed from storage before the result is set, so the caller receives the id of
    // a word that is already deleted.
    WordStore.getInstance(i()).deleteWord(word.getId());
    Intent intent = new Intent();
    // The caller reads the removed id under DELETED_WORD_ID, along with the result code passed to
    // setResult.
    intent.putExtra("DELETED_WORD_ID", word.getId());
    i().setResult(38437, intent);
    i().finish();
  }

  // Numbers the definitions with circled digits and moves classifier ("CL:") lines to the end
  private String formatSenses(String senses) {
    String[] list = senses.split("\n");

    int definitionCount = 0;
    for (String s : list) if (!s.startsWith("CL:")) definitionCount++;
    // When there are one or fewer non-classifier lines, the text is returned unchanged. For
    // example, "a\nCL:x" stays as it is, while "a\nb\nCL:x" becomes "① a\n② b\nCL:x".
    if (definitionCount <= 1) return senses;

    List<String> numberedDefinitions = new ArrayList<>(list.length);
    List<String> counterWords = new ArrayList<>();

    for (int i = 0; i < list.length; i++) {
      String def = list[i];

      if (def.startsWith("CL:")) {
        counterWords.add(def);
      } else {
        // The number is a running count of definitions, so classifier lines do not use up a number.
        numberedDefinitions.add(circledNumber(numberedDefinitions.size() + 1) + " " + def);
      }
    }

    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < numberedDefinitions.size(); i++) {
      // Definitions are joined with single newlines and no trailing newline.
      if (i != 0) builder.append("\n");
      builder.append(numberedDefinitions.get(i));
    }

    for (int i = 0; i < counterWords.size(); i++) {
      // Each classifier line is preceded by a newline, which is always valid here because at least
      // two definitions were written first.
      builder.append("\n");
      builder.append(counterWords.get(i));
    }

    return builder.toString();
  }

  /**
   * 0 through 9 map to circled digits; any other value falls back to plain decimal, so 12 gives
   * "12".
   */
  String circledNumber(int n) {
    switch (n) {
      case 0:
        return "⓪";
      case 1:
        return "①";
      case 2:
        return "②";
      case 3:
        return "③";
      case 4:
        return "④";
      case 5:
        return "⑤";
      case 6:
        return "⑥";
      case 7:
        return "⑦";
      case 8:
        return "⑧";
      case 9:
        return "⑨";
      default:
        return Integer.toString(n);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (!(context instanceof OnFragmentInteractionListener)) {
      throw new RuntimeException(
          context.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  private void openPleco(String word) {
    ActivityUtils.logExternalDictionary(p(), "Pleco");

    try {
      // x-success names the URI the external app returns to, and appendQueryParameter
      // percent-encodes the headword.
      Uri uri = Uri.parse("plecoapi://x-callback-url/df").buildUpon()
          .appendQueryParameter("hw", word)
          .appendQueryParameter("x-source", "Du Chinese")
          .appendQueryParameter("x-success", "duchinese://")
          .build();
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(intent);
    } catch (ActivityNotFoundException ex) {
      // Reached when no installed app handles the scheme; the dialog explains this and offers the
      // store listing.
      AlertDialog.Builder builder = new AlertDialog.Builder(p());
      builder.b(R.string.words_details_no_pleco_alert_title);
      builder.a(R.string.words_details_no_pleco_alert_message);
      builder.a(true);
      builder.b(R.string.words_details_no_app_go_to_google_play, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          openPlecoMarket();
        }
      });
      builder.c(android.R.string.ok, null);
      builder.c();
    }
  }

  private void openPlecoMarket() {
    final String appPackageName = "com.pleco.chinesesystem";
    Uri uri = Uri.parse("market://details?id=" + appPackageName);
    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
    startActivity(goToMarket);
  }

  private void openLineSearch(String word) {
    ActivityUtils.logExternalDictionary(p(), "Line");

    // Uri.encode percent-encodes the hanzi so the query in the URL fragment stays valid.
    Uri uri = Uri.parse("http://ce.linedict.com/#/cnen/search?query=" + Uri.encode(word));

    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    startActivity(intent);
  }

  private void openHanping(String simplified, String traditional, String pinyin) {
    ActivityUtils.logExternalDictionary(p(), "Hanping");
    boolean openedHanping = tryOpenHanping(simplified, traditional, pinyin);
    // A false result covers both a missing API and a failed launch, and either one leads to the
    // same store-offer dialog.
    if (!openedHanping) {
      AlertDialog.Builder builder = new AlertDialog.Builder(p());
      builder.b(R.string.words_details_no_hanping_alert_title);
      builder.a(R.string.words_details_no_hanping_alert_message);
      builder.a(true);
      builder.b(R.string.words_details_no_app_go_to_google_play,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              openHanpingMarket();
            }
          });
      builder.c(android.R.string.ok, null);
      builder.c();
    }
  }

  private boolean tryOpenHanping(String simplified, String traditional, String pinyin) {
    HanpingFinder.HanpingApi hanpingApi = HanpingFinder.find(p().getPackageManager());
    String esoteric = new StringConverter().convert(pinyin);
    // A null result from HanpingFinder.find means no app was found, so the launch is not
    // attempted.
    if (hanpingApi == null) return false;

    try {
      hanpingApi.showWord(simplified, traditional, esoteric, i());
      return true;
    } catch (ActivityNotFoundException e) {
      return false;
    }
  }

  private void openHanpingMarket() {
    final String appPackageName = "com.embermitre.hanping.app.lite";
    Uri uri = Uri.parse("market://details?id=" + appPackageName);
    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
    startActivity(goToMarket);
  }

  public interface OnFragmentInteractionListener {
  }
}
