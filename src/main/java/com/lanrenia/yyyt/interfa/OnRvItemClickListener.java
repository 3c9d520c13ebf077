/*
 * Click callback that reports a two-level position: a first index and a second index.
 */
package com.lanrenia.yyyt.interfa;

public interface OnRvItemClickListener {
    void onClick(int firstPosition, int secondPosition);
}
