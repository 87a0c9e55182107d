/*
 * Serializable holder pairing a beId and a module name with a SqlTable of check data. Each field
 * has a plain getter and setter, starts as null, and is not validated.
 */
package com.zaldator.erp.ac.share.entity;

import com.zaldator.core.share.data.SqlTable;

import java.io.Serializable;

public class VoucherAlertInfo implements Serializable {

	private static final long serialVersionUID = -5626724875387790709L;

	private Long beId;
	private String module;
	private SqlTable chkData;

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
}
