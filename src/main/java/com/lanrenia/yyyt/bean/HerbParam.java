/*
 * Plain holder of a herb id, weight and uses, with no getters.
 */
package com.lanrenia.yyyt.bean;

public class HerbParam {

    public String herbId;
    public String herbWeight;
    public String herbUses;
}
