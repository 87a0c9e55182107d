/*
 * Adds three tax print flags to the SISO report DTO and gives the report a default title taken
 * from the "ce01_sggst.sisoTaxPrinting" message in the DTO's language. getTitle uses a non-empty
 * report title when one is set and falls back to that default.
 */
package com.zaldator.erp.sggst.share.data.ireport.sisotax;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.trdg.share.data.ireport.siso.SisoJrDto;

public class SisoTaxJrDto extends SisoJrDto {

	private static final long serialVersionUID = 6779562093542318835L;

	/**
	 * All three flags start false and change only through their setters.
	 */
	private boolean prtTaxAmt;
	private boolean prtTaxRate;
	private boolean prtTaxCode;

	@Override
	public String getDefaultTitle() {
		return CawGlobal.getMess(this.getLangCode(), "ce01_sggst.sisoTaxPrinting");
	}

	@Override
	public String getTitle() {
		// Calls isEmpty on getReportTitle directly, so it expects a non-null title; an empty one
		// selects the default.
		return !getReportTitle().isEmpty() ? getReportTitle() : getDefaultTitle();
	}

	public void setPrtTaxAmt(boolean prtTaxAmt) {
		this.prtTaxAmt = prtTaxAmt;
	}

	public void setPrtTaxRate(boolean prtTaxRate) {
		this.prtTaxRate = prtTaxRate;
	}

	public void setPrtTaxCode(boolean prtTaxCode) {
		this.prtTaxCode = prtTaxCode;
	}

	public boolean isPrtTaxAmt() {
		return prtTaxAmt;
	}

	public boolean isPrtTaxRate() {
		return prtTaxRate;
	}

	public boolean isPrtTaxCode() {
		return prtTaxCode;
	}
}
