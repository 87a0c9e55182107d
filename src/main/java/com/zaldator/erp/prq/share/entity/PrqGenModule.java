/*
 * Batch-generation module that adds a menu parameter; PrqGenSettingProcessor creates it with
 * menuParam "pur" unless the XML gives one.
 */
package com.zaldator.erp.prq.share.entity;

import com.zaldator.erp.core.share.meta.batchgen.BatchGenModule;

public class PrqGenModule extends BatchGenModule {
    private static final long serialVersionUID = -3787191640830769269L;

    String menuParam;

    public String getMenuParam() {
        return menuParam;
    }

    public void setMenuParam(String menuParam) {
        this.menuParam = menuParam;
    }
}
