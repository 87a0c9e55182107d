/*
 * Holds one serializable rule for an attribute set. Its kind is kept twice, as the string type and
 * as the UdfAttGenFieldDataType dt, and setType keeps the two in step. The other fields are plain
 * values behind getters and setters. The defaults describe a specialStr rule with an empty rule
 * string that returns a string.
 */
package com.zaldator.erp.core.share.meta.attset;

import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.erp.core.share.entity.UdfAttGenFieldDataType;

import java.io.Serializable;

public class AttributeSetRule implements Serializable {

	private static final long serialVersionUID = -8759219907583100826L;
	
	private int priority;
	/**
	 * dt has no setter of its own, so it changes only through setType and always names the same
	 * constant as type.
	 */
	private UdfAttGenFieldDataType dt = UdfAttGenFieldDataType.specialStr;
	private String type = "specialStr";
	private String ruleStr = "";
	private int length;
	private String replenish = "0";
	private int uperLower = 0;
	private boolean diffSN = false;
	private String itcDir = "left";
	/**
	 * The return type is stored as FormulaReturnType's string value, not as the enum.
	 */
	private String returnType = FormulaReturnType.STRING.getValue();
	private String serialNoType = "number";
	
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public UdfAttGenFieldDataType getDt() {
		return dt;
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
	public String getType() {
		return type;
	}
	public void setType(String type) {
		// valueOf runs before either assignment. A name that is not a constant throws
		// IllegalArgumentException, and null throws NullPointerException; either way dt and type
		// are left unchanged.
		this.dt = UdfAttGenFieldDataType.valueOf(type);
		this.type = type;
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
	public String getSerialNoType() {
		return serialNoType;
	}
	public void setSerialNoType(String serialNoType) {
		this.serialNoType = serialNoType;
	}
	public boolean isDiffSN() {
		return diffSN;
	}
	public void setDiffSN(boolean diffSN) {
		this.diffSN = diffSN;
	}
}
