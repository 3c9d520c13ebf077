/*
 * Callback pair letting a view report text clicks and image clicks separately.
 */
package com.lanrenia.yyyt.interfa;

import android.view.View;

public interface AutherClickListener {
    void onTextClick(View v);

    void onImageClick(View v);
}
