/*
 * Holds one saved prescription with its herb list and a selection flag toggled through
 * setSelected; the string getters use StringUtils.convertNull.
 */
package com.lanrenia.yyyt.bean;

import com.lanrenia.yyyt.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrescriptionInfo implements Serializable {

    public String pid;
    public String pname;
    public String pctx;
    public String ptimeStr;
    public List<HerbPrescription> prelist;

    private boolean isSelected = false;

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getPid() {
        return StringUtils.convertNull(pid);
    }

    public String getPname() {
        return StringUtils.convertNull(pname);
    }

    public String getPctx() {
        return StringUtils.convertNull(pctx);
    }

    public String getPtimeStr() {
        return StringUtils.convertNull(ptimeStr);
    }

    /**
     * Exposed under a different name than prelist. A null list gives a fresh empty ArrayList on
     * each call, so additions to it are not kept.
     */
    public List<HerbPrescription> getMedicineList() {
        return prelist == null ? new ArrayList<>() : prelist;
    }

}
