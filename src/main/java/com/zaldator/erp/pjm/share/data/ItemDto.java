/*
 * A serializable holder of one tree node's values, filled field by field through its setters and
 * read back through its getters; the numeric setters take boxed values and store them as
 * primitives.
 */
package com.zaldator.erp.pjm.share.data;

import java.io.Serializable;

/**
 * One node of a project cost or price tree (costpj / pricepj row), as PjmBaseEJB.getNodesInfo
 * reads it. An empty ItemDto stands for a node that does not exist.
 */
public class ItemDto implements Serializable {

    /**
     * A fixed serial id keeps earlier serialized instances readable; changing it makes them fail
     * to deserialize.
     */
    private static final long serialVersionUID = -6283472380471329071L;

    /**
     * Numeric fields that are never set stay 0, and string fields stay null.
     */
    private long id;
    private long pjId;
    private int level;
    private String levelNo;
    private String sourceType;
    private long codeId;
    private String description;
    private String lot;
    private long accId;
    private String itemNo;
    private String remarks;

    /**
     * The Long argument is unboxed on assignment, so passing null throws NullPointerException; the
     * same holds for every other Long or Integer setter here.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public long getPjId() {
        return pjId;
    }

    public void setPjId(Long pjId) {
        this.pjId = pjId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getLevelNo() {
        return levelNo;
    }

    public void setLevelNo(String levelNo) {
        this.levelNo = levelNo;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public long getCodeId() {
        return codeId;
    }

    public void setCodeId(Long codeId) {
        this.codeId = codeId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public void setAccId(Long accId) {
        this.accId = accId;
    }

    public String getItemNo() {
        return itemNo;
    }

    public void setItemNo(String itemNo) {
        this.itemNo = itemNo;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
