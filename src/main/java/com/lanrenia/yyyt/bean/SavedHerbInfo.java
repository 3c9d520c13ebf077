/*
 * Plain herb fields, with the weight defaulting to "1", copied by HerbInfo(SavedHerbInfo).
 */
package com.lanrenia.yyyt.bean;

public class SavedHerbInfo {

    public String herbId;
    public String herbName;
    public String herbPrice;
    public String herbUnit;
    public String herbWeight = "1";
    public String herbDesc;

}
