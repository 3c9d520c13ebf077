/*
 * Callback asked about a HerbInfo; its boolean answer goes back to the caller.
 */
package com.lanrenia.yyyt.interfa;

import com.lanrenia.yyyt.bean.HerbInfo;

public interface MedicineViewCallBack {
    boolean onHerbCheck(HerbInfo herb);
}
