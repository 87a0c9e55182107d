package com.zaldator.erp.trdg.share.meta.origin;

import java.io.Serializable;

/**
 * One "last" element of an origin in origin.xml: the latest transaction of a module that a price
 * or description can be taken from, with its own price and desc EJB methods when the origin has
 * none. Also passed to the price EJBs as JSON, so it keeps a no-argument constructor.
 */
public class LatestTran implements Serializable {

    private static final long serialVersionUID = 4710336590466231870L;

    private String module;
    private String priceClass;
    private String priceMethod;
    private String descClass;
    private String descMethod;
    private boolean selected;
    private Integer priority;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getPriceClass() {
        return priceClass;
    }

    public void setPriceClass(String priceClass) {
        this.priceClass = priceClass;
    }

    public String getPriceMethod() {
        return priceMethod;
    }

    public void setPriceMethod(String priceMethod) {
        this.priceMethod = priceMethod;
    }

    public String getDescClass() {
        return descClass;
    }

    public void setDescClass(String descClass) {
        this.descClass = descClass;
    }

    public String getDescMethod() {
        return descMethod;
    }

    public void setDescMethod(String descMethod) {
        this.descMethod = descMethod;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }
}
