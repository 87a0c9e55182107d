/*
 * Groups ASaveChkItem entries for one module in a map keyed by each item's getKey value, filled
 * through addItem.
 */
package com.zaldator.erp.core.share.meta.asavechk;

import java.io.Serializable;
import java.util.HashMap;

public class ASaveChk implements Serializable {
    private static final long serialVersionUID = 1L;

    private String module;

    private HashMap<String, ASaveChkItem> chkList;

    public ASaveChk() {
        chkList = new HashMap<String, ASaveChkItem>();
    }

    public HashMap<String, ASaveChkItem> getChkList() {
        return chkList;
    }

    public void addItem(ASaveChkItem asaveChkItem) {
        // A matching key replaces the earlier item; the key is read only here, so later edits
        // leave the item under its old key.
        chkList.put(asaveChkItem.getKey(), asaveChkItem);
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }
}
