/*
 * Lists the verbatim special tokens and encodes input around them, handing the remaining text to a
 * given Tokenizer.
 */
package com.dalteria.searchai.inference.tokenizer;

import java.util.Set;

/** Special tokens matched verbatim in the input; the text between them goes through the model. */
public interface Specials {

    Set<String> tokens();

    void encodeInto(Tokenizer model, CharSequence input, IntSequence.Builder out);
}
