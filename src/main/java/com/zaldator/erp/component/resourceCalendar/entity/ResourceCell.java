/*
 * Plain serializable bean for one cell of the resource calendar grid. It holds the cell's row
 * index, the lookup id and type it refers to, a date string with its colour and image, a progress
 * bar value and text content, and it does no checks or conversion.
 */
package com.zaldator.erp.component.resourceCalendar.entity;

import java.io.Serializable;

public class ResourceCell implements Serializable {

	private static final long serialVersionUID = -8421542443105184381L;
	/**
	 * Fields are package-private, so code in the same package can skip the accessors; unset
	 * strings stay null and numbers stay zero.
	 */
	int rowIndex;
    long lookupId;
    String lookupType;
    String date;
    String dateColor;
    String dateImage;
    /**
     * Stored exactly as given, with no range enforced.
     */
    double progressbar;
	String resContent;

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public long getLookupId() {
        return lookupId;
    }

    public void setLookupId(long lookupId) {
        this.lookupId = lookupId;
    }

    public String getLookupType() {
        return lookupType;
    }

    public void setLookupType(String lookupType) {
        this.lookupType = lookupType;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDateColor() {
        return dateColor;
    }

    public void setDateColor(String dateColor) {
        this.dateColor = dateColor;
    }

    public String getDateImage() {
        return dateImage;
    }

    public void setDateImage(String dateImage) {
        this.dateImage = dateImage;
    }

    public double getProgressbar() {
        return progressbar;
    }

    public void setProgressbar(double progressbar) {
        this.progressbar = progressbar;
    }

	public String getResContent() {
		return resContent;
	}

	public void setResContent(String resContent) {
		this.resContent = resContent;
	}
}
