/*
 * One source of a module, identified by moduleName, which BatchGenModule.getSource matches on. It
 * also carries a view listener name and an expired flag. BatchGenModule counts a module expired
 * only when every source has this flag set.
 */
package com.zaldator.erp.core.share.meta.batchgen;

import java.io.Serializable;

public class BatchGenSource implements Serializable {

	private static final long serialVersionUID = 1L;
	String moduleName;
	String viewListener;
	boolean expired;

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getViewListener() {
		return viewListener;
	}

	public void setViewListener(String viewListener) {
		this.viewListener = viewListener;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}
}
