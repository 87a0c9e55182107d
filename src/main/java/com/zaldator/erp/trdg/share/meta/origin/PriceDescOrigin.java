/*
 * Serializable description of one origin: a name, mess and behavior text, the ejbClass/ejbMethod
 * pairs for price and desc, and LatestTran entries keyed by module. OriginProcessor builds it from
 * origin.xml and caches it under its name in trdg_pricedescOrigin.
 */
package com.zaldator.erp.trdg.share.meta.origin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PriceDescOrigin implements Serializable {

    private static final long serialVersionUID = -1040009564146354521L;

    private String name;
    private String mess;
    private String behavior;
    private String priceClass;
    private String priceMethod;
    private String descClass;
    private String descMethod;

    /**
     * Starts as an empty HashMap, so addLastTran and getLastTrans().containsKey work on a fresh
     * instance; setLastTrans swaps in a whole new map.
     */
    private Map<String, LatestTran> lastTrans = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMess() {
        return mess;
    }

    public void setMess(String mess) {
        this.mess = mess;
    }

    public String getBehavior() {
        return behavior;
    }

    public void setBehavior(String behavior) {
        this.behavior = behavior;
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

    /**
     * Returns the live map, not a copy, so callers that change it change this object.
     */
    public Map<String, LatestTran> getLastTrans() {
        return lastTrans;
    }

    public void setLastTrans(Map<String, LatestTran> lastTrans) {
        this.lastTrans = lastTrans;
    }

    /**
     * Keys by tran.getModule(); a second tran with the same module replaces the first, because
     * HashMap.put overwrites.
     */
    public void addLastTran(LatestTran tran) {
        lastTrans.put(tran.getModule(), tran);
    }
}
