package com.zaldator.erp.trdg.share.entity;

import java.io.Serializable;

/**
 * A product, unit and quantity of one footer row, as sent in JSON to the price and reference code
 * EJBs (built from proId/unitId/qty table rows).
 */
public class ProInfo implements Serializable {

    private static final long serialVersionUID = 1932473061622394885L;

    private long proId;
    private long unitId;
    private double qty;

    public long getProId() {
        return proId;
    }

    public void setProId(long proId) {
        this.proId = proId;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }
}
