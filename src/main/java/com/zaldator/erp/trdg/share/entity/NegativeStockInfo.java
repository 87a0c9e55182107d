/*
 * Bundles a beId, a module name, a SqlTable of check data and a dual-unit flag into one
 * serializable object that is passed around as a unit.
 */
package com.zaldator.erp.trdg.share.entity;

import com.zaldator.core.share.data.SqlTable;

import java.io.Serializable;

public class NegativeStockInfo implements Serializable {
    private static final long serialVersionUID = -5543804851192515006L;
    /**
     * Boxed Long, so it stays null until set, unlike the primitive dualUnit flag.
     */
    private Long beId;
    private String module;
    private SqlTable chkData;
    /**
     * Explicitly false, which matches the boolean default, so only setDualUnit can turn it on.
     */
    private boolean dualUnit = false;

    public Long getBeId() {
        return beId;
    }

    public void setBeId(Long beId) {
        this.beId = beId;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public SqlTable getChkData() {
        return chkData;
    }

    public void setChkData(SqlTable chkData) {
        this.chkData = chkData;
    }

    public boolean isDualUnit() {
        return dualUnit;
    }

    public void setDualUnit(boolean dualUnit) {
        this.dualUnit = dualUnit;
    }
}
