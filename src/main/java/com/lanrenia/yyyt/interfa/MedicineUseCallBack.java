/*
 * Single-method callback passing one string, jiliang, back to the caller that registered it.
 */
package com.lanrenia.yyyt.interfa;

public interface MedicineUseCallBack {
    void callBack(String jiliang);
}
