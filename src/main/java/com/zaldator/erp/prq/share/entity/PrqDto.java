/*
 * Serializable bundle of options and working tables for one run, handed to PrqLocal.loadMrpPro and
 * PrqAllocate.reorder_demand. The getters and setters expose each field directly, so every holder
 * of one instance sees the others' changes.
 */
package com.zaldator.erp.prq.share.entity;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PrqDto implements Serializable {
    private static final long serialVersionUID = -7034294428215114040L;

    /**
     * Both as-at dates start at DateLib.getMaxDate(), so a caller that never sets them passes the
     * library's maximum date.
     */
    Date etdAsAt = DateLib.getMaxDate();
    Date etaAsAt = DateLib.getMaxDate();
    /**
     * shortageOnly, fillAvail, considerSlevel and considerReorder start false; includeNonApv
     * starts true.
     */
    boolean shortageOnly = false;
    boolean includeNonApv = true;
    boolean fillAvail = false;
    boolean considerSlevel = false;
    boolean considerReorder = false;
    /**
     * Free-form selectors that the setters do not check; the defaults are "tDate" for allocation
     * priority and "demand" for order policy.
     */
    String allocationPriority = "tDate";
    String orderPolicy = "demand";
    /**
     * All six tables stay null until a setter fills them, since nothing here creates them; readers
     * must allow for null.
     */
    SqlTable proTable, demandTable, supplyTable, priorityTable, etdAdjTable, qtyAdjTable;
    /**
     * Starts as an empty map rather than null; getTranFilterMap returns this live map, so entries
     * put into the result change the dto, and setTranFilterMap can replace it with null.
     */
    HashMap<String, List<Long>> tranFilterMap = new HashMap<>();

    public Date getEtdAsAt() {
        return etdAsAt;
    }

    public void setEtdAsAt(Date etdAsAt) {
        this.etdAsAt = etdAsAt;
    }

    public Date getEtaAsAt() {
        return etaAsAt;
    }

    public void setEtaAsAt(Date etaAsAt) {
        this.etaAsAt = etaAsAt;
    }

    public boolean isShortageOnly() {
        return shortageOnly;
    }

    public void setShortageOnly(boolean shortageOnly) {
        this.shortageOnly = shortageOnly;
    }

    public boolean isIncludeNonApv() {
        return includeNonApv;
    }

    public void setIncludeNonApv(boolean includeNonApv) {
        this.includeNonApv = includeNonApv;
    }

    public boolean isFillAvail() {
        return fillAvail;
    }

    public void setFillAvail(boolean fillAvail) {
        this.fillAvail = fillAvail;
    }

    public boolean isConsiderSlevel() {
        return considerSlevel;
    }

    public void setConsiderSlevel(boolean considerSlevel) {
        this.considerSlevel = considerSlevel;
    }

    public boolean isConsiderReorder() {
        return considerReorder;
    }

    public void setConsiderReorder(boolean considerReorder) {
        this.considerReorder = considerReorder;
    }

    public String getAllocationPriority() {
        return allocationPriority;
    }

    public void setAllocationPriority(String allocationPriority) {
        this.allocationPriority = allocationPriority;
    }

    public String getOrderPolicy() {
        return orderPolicy;
    }

    public void setOrderPolicy(String orderPolicy) {
        this.orderPolicy = orderPolicy;
    }

    public SqlTable getProTable() {
        return proTable;
    }

    public void setProTable(SqlTable proTable) {
        this.proTable = proTable;
    }

    public SqlTable getDemandTable() {
        return demandTable;
    }

    public void setDemandTable(SqlTable demandTable) {
        this.demandTable = demandTable;
    }

    public SqlTable getSupplyTable() {
        return supplyTable;
    }

    public void setSupplyTable(SqlTable supplyTable) {
        this.supplyTable = supplyTable;
    }

    public SqlTable getPriorityTable() {
        return priorityTable;
    }

    public void setPriorityTable(SqlTable priorityTable) {
        this.priorityTable = priorityTable;
    }

    public SqlTable getEtdAdjTable() {
        return etdAdjTable;
    }

    public void setEtdAdjTable(SqlTable etdAdjTable) {
        this.etdAdjTable = etdAdjTable;
    }

    public SqlTable getQtyAdjTable() {
        return qtyAdjTable;
    }

    public void setQtyAdjTable(SqlTable qtyAdjTable) {
        this.qtyAdjTable = qtyAdjTable;
    }

    public HashMap<String, List<Long>> getTranFilterMap() {
        return tranFilterMap;
    }

    public void setTranFilterMap(HashMap<String, List<Long>> tranFilterMap) {
        this.tranFilterMap = tranFilterMap;
    }
}
