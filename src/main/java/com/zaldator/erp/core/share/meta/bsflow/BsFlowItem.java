/*
 * Describes one source type that a flow can draw from: the source module, lookup and key names, an
 * outstanding table, several load and check switches, a helper class, and a system-flag
 * expression. isFlagPass() evaluates that expression. It trims the expression, strips one
 * enclosing pair of brackets, and splits on "&&" before "||". It then recurses on each part and
 * passes each bare flag name to SFUtil.isFlagEnable. When no expression is set, the item passes.
 */
package com.zaldator.erp.core.share.meta.bsflow;

import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.sf.SFUtil;

import java.io.Serializable;

public class BsFlowItem implements Serializable {
	@SuppressWarnings("unused")
	private static final long serialVersionUID = -8411261290753585787L;
	String sourceType; //SourceType Name
	String module; //source module Name
	String mess; //message
	
	String moduleLookupType; //sourceType of module Name
	String keyLookupType; //keyField of module name
	
	String outstrandingTable; //outstranding Function Table
	
	boolean singleFlowType; // SQL update error (more than flow record)
	
	boolean loadOutstanding;
	boolean loadDisc; //disable found record
	boolean loadRemarks; // load Remark
	boolean useOrigin; //load line record
	
	boolean checkFK;
	boolean skipCheckLoad;
	boolean checkFlowType;
	
	private Class<?> helper;
	
	String checkSFFlag; //support systemParam flag (AND/OR)
	
	boolean skipCommonUdfUpdateSetting;	
	
	public Class<?> getHelper() {
		return helper;
	}
	public void setHelper(Class<?> helper) {
		this.helper = helper;
	}
	public String getSourceType() {
		return sourceType;
	}
	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
	public String getModule() {
		return module;
	}
	public void setModule(String module) {
		this.module = module;
	}
	public String getMess() {
		return mess;
	}
	public void setMess(String mess) {
		this.mess = mess;
	}
	public String getModuleLookupType() {
		return moduleLookupType;
	}
	public void setModuleLookupType(String moduleLookupType) {
		this.moduleLookupType = moduleLookupType;
	}
	public String getKeyLookupType() {
		return keyLookupType;
	}
	public void setKeyLookupType(String keyLookupType) {
		this.keyLookupType = keyLookupType;
	}
	public String getOutstrandingTable() {
		return outstrandingTable;
	}
	public void setOutstrandingTable(String outstrandingTable) {
		this.outstrandingTable = outstrandingTable;
	}
	public boolean isSingleFlowType() {
		return singleFlowType;
	}
	public void setSingleFlowType(boolean singleFlowType) {
		this.singleFlowType = singleFlowType;
	}
	public boolean isLoadOutstanding() {
		return loadOutstanding;
	}
	public void setLoadOutstanding(boolean loadOutstanding) {
		this.loadOutstanding = loadOutstanding;
	}
	public boolean isLoadDisc() {
		return loadDisc;
	}
	public void setLoadDisc(boolean loadDisc) {
		this.loadDisc = loadDisc;
	}
	public boolean isLoadRemarks() {
		return loadRemarks;
	}
	public void setLoadRemarks(boolean loadRemarks) {
		this.loadRemarks = loadRemarks;
	}
	public boolean isUseOrigin() {
		return useOrigin;
	}
	public void setUseOrigin(boolean useOrigin) {
		this.useOrigin = useOrigin;
	}
	public boolean isCheckFK() {
		return checkFK;
	}
	public void setCheckFK(boolean checkFK) {
		this.checkFK = checkFK;
	}
	public boolean isSkipCheckLoad() {
		return skipCheckLoad;
	}
	public void setSkipCheckLoad(boolean skipCheckLoad) {
		this.skipCheckLoad = skipCheckLoad;
	}
	public boolean isCheckFlowType() {
		return checkFlowType;
	}
	public void setCheckFlowType(boolean checkFlowType) {
		this.checkFlowType = checkFlowType;
	}
	public String getCheckSFFlag() {
		return checkSFFlag;
	}
	public void setCheckSFFlag(String checkSFFlag) {
		this.checkSFFlag = checkSFFlag;
	}
	public boolean isSkipCommonUdfUpdateSetting() {
		return skipCommonUdfUpdateSetting;
	}
	public void setSkipCommonUdfUpdateSetting(boolean skipCommonUdfUpdateSetting) {
		this.skipCommonUdfUpdateSetting = skipCommonUdfUpdateSetting;
	}
	
	/**
	 * Passes when StringLib reports the flag expression as empty. Otherwise it returns the result
	 * of the recursive evaluation below.
	 */
	public boolean isFlagPass() {
		boolean pass = true;
		if (StringLib.isEmpty(this.checkSFFlag)==false) {
			pass = this.isFlagPass(this.checkSFFlag);
		}
		
		return pass;
	}
	
	/**
	 * "&&" is tested before "||", so "&&" binds loosest. For example, "A||B&&C" splits into "A||B"
	 * and "C", and it passes only when C passes and either A or B passes.
	 */
	private boolean isFlagPass(String flag) {
		boolean pass = false;
		
		// Trimming at each level lets spaces sit around operators: "A && B" splits into "A " and "
		// B", and each part is trimmed on the recursive call.
		flag = flag.trim();
		
		// Removes at most one pair per call, and only when the opening bracket closes at the very
		// end. "(A&&B)" becomes "A&&B". "(A)&&(B)" keeps its brackets here, and each part loses
		// its own pair on the recursive call.
		if (flag.startsWith("(") && flag.endsWith(")") && isOuterPair(flag)) {
			flag = flag.substring(1, flag.length() -1); 
		}
		
		if (flag.contains("&&")) {
			String subFlag[] = flag.split("&&");
			for (String f: subFlag) {
				// Stops at the first failing part and returns false, so later parts are never
				// evaluated.
				if (this.isFlagPass(f) == false) {
					return pass;
				}
			}
			pass = true;
		} else if (flag.contains("||")) {
			// Split on "||" only, so flag names containing "_" stay whole.
			String subFlag[] = flag.split("\\|\\|");
			for (String f: subFlag) {
				// Returns true at the first passing part. If no part passes, pass stays false.
				if (this.isFlagPass(f) == true) {
					pass = true;
					return pass;
				}
			}
			
		} else {
			// A part with no operator is a single flag name and ends the recursion.
			pass = SFUtil.isFlagEnable(flag);
		}
		
		return pass;
	}
	
	/**
	 * True when the first character's "(" is closed by the last character's ")".
	 */
	private static boolean isOuterPair(String s) {
		// Tracks bracket depth from left to right. If the depth falls back to zero before the last
		// character, the first bracket closed early. For "(A)||(B)" the depth is 0 at index 2, so
		// the result is false.
		int depth = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
				if (depth == 0 && i < s.length() - 1) {
					return false;
				}
			}
		}
		return true;
	}

}
