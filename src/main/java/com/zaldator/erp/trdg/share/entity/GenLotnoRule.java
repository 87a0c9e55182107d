/*
 * Holds one serializable rule entry made of a priority, a type, a rule string, a length and
 * several formatting settings, most of them with a default. Every accessor only reads or writes
 * its own field, so no value is checked or normalised here. How the values are interpreted is left
 * to the code that reads them.
 */
package com.zaldator.erp.trdg.share.entity;

import com.zaldator.core.share.dto.formula.FormulaReturnType;

import java.io.Serializable;

public class GenLotnoRule implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Both priority and length start at 0, the int default, until they are set.
     */
    private int priority;
    /**
     * Defaults to "string" unless it is replaced through setType.
     */
    private String type = "string";
    private String ruleStr;
    private int length;
    /**
     * Defaults to the one-character string "0".
     */
    private String replenish = "0";
    /**
     * Starts at 0, and the setter accepts any int because it does no range check.
     */
    private int uperLower = 0;
    private String itcDir = "left";
    /**
     * The default comes from the STRING constant of FormulaReturnType, so it follows whatever
     * value that enum constant returns.
     */
    private String returnType = FormulaReturnType.STRING.getValue();
    /**
     * Starts at 1 rather than at the int default of 0.
     */
    private int addInsert = 1;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getUperLower() {
        return uperLower;
    }

    public void setUperLower(int uperLower) {
        this.uperLower = uperLower;
    }

    public String getItcDir() {
        return itcDir;
    }

    public void setItcDir(String itcDir) {
        this.itcDir = itcDir;
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getRuleStr() {
        return ruleStr;
    }

    public void setRuleStr(String ruleStr) {
        this.ruleStr = ruleStr;
    }

    public String getReplenish() {
        return replenish;
    }

    public void setReplenish(String replenish) {
        this.replenish = replenish;

    }

    public int getAddInsert() {
        return addInsert;
    }

    public void setAddInsert(int addInsert) {
        this.addInsert = addInsert;
    }
}
