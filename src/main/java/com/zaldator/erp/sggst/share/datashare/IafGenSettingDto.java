/*
 * Carries settings for IAF generation: a data module that defaults to "all", a date range covering
 * the current year, a list of filter items, three ids and an incNonApv flag. The default range is
 * computed once per object at construction. Filter items are added one at a time and read back
 * through the same live list.
 */
package com.zaldator.erp.sggst.share.datashare;

import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IafGenSettingDto implements Serializable {

	private static final long serialVersionUID = -3968635215218032263L;

	private String dataModule = "all";
	/**
	 * For current year Y the start is built from the text "Y-01-01" at "00:00:00", so a new object
	 * always covers the year it was created in.
	 */
	private Date startDate = DateLib.createDate(DateLib.dateValue(DateLib.getCurDate(), DatePart.Year) + "-01-01",
			"00:00:00");
	/**
	 * The end is midnight at the start of 31 December, so any later time on that day lies after
	 * endDate.
	 */
	private Date endDate = DateLib.createDate(DateLib.dateValue(DateLib.getCurDate(), DatePart.Year) + "-12-31",
			"00:00:00");
	/**
	 * getFilterItemList returns this list itself, not a copy, so changes through it and through
	 * addFilterItem are seen by both.
	 */
	private List<IafGenFilterItem> filterItemList = new ArrayList<>();
	/**
	 * These ids are primitive longs, so an unset id reads as 0 rather than null.
	 */
	private long taxRepTypeId;
	private long histTaxRepTypeId;
	private long gstReturnSettingId;
	private boolean incNonApv;

	public String getDataModule() {
		return dataModule;
	}

	public void setDataModule(String dataModule) {
		this.dataModule = dataModule;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public long getTaxRepTypeId() {
		return taxRepTypeId;
	}

	public void setTaxRepTypeId(long taxRepTypeId) {
		this.taxRepTypeId = taxRepTypeId;
	}

	public long getHistTaxRepTypeId() {
		return histTaxRepTypeId;
	}

	public void setHistTaxRepTypeId(long histTaxRepTypeId) {
		this.histTaxRepTypeId = histTaxRepTypeId;
	}

	public long getGstReturnSettingId() {
		return gstReturnSettingId;
	}

	public void setGstReturnSettingId(long gstReturnSettingId) {
		this.gstReturnSettingId = gstReturnSettingId;
	}

	public boolean isIncNonApv() {
		return incNonApv;
	}

	public void setIncNonApv(boolean incNonApv) {
		this.incNonApv = incNonApv;
	}

	public List<IafGenFilterItem> getFilterItemList() {
		return filterItemList;
	}

	public void addFilterItem(IafGenFilterItem filterItem) {
		filterItemList.add(filterItem);
	}
}
