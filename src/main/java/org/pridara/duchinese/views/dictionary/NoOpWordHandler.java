/*
 * Shared one-argument callback that casts its argument to Word, discards it and returns Unit.
 * DictionaryScreen passes this instance where the dictionary composable takes a word handler.
 */
package org.pridara.duchinese.views.dictionary;

import data.Word;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class NoOpWordHandler extends Lambda implements Function1 {
    
    public static final NoOpWordHandler instance = new NoOpWordHandler();

    @Override
    public Object invoke(Object p1) {
        ignoreWord((Word) p1);
        return Unit.INSTANCE;
    }

    public final void ignoreWord(Word it) {
        // Intentionally does nothing.
    }

    NoOpWordHandler() {
        super(1);
    }
}
