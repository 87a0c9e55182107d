/*
 * Serializable bean for one option: an int value, a label and four quantity fields held as
 * strings. Each field has a plain getter and setter with no checks.
 */
package com.zaldator.erp.trdg.share.meta.aqloption;

import java.io.Serializable;

public class AqlOption implements Serializable {

	private static final long serialVersionUID = -7261123593989761286L;

	/**
	 * Fields have package-private access, so classes in this package can read and write them
	 * directly without going through the setters.
	 */
	int value;
	String label;
	/**
	 * Sample and quantity figures are stored as String rather than numbers, so any parsing is left
	 * to callers; fields never set stay null.
	 */
	String sampleSize;
	String acceptedQty;
	String cumuSampleSize;
	String rejectedQty;

	public String getRejectedQty() {
		return rejectedQty;
	}

	public void setRejectedQty(String rejectedQty) {
		this.rejectedQty = rejectedQty;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getSampleSize() {
		return sampleSize;
	}

	public void setSampleSize(String sampleSize) {
		this.sampleSize = sampleSize;
	}

	public String getAcceptedQty() {
		return acceptedQty;
	}

	public void setAcceptedQty(String acceptedQty) {
		this.acceptedQty = acceptedQty;
	}

	public String getCumuSampleSize() {
		return cumuSampleSize;
	}

	public void setCumuSampleSize(String cumuSampleSize) {
		this.cumuSampleSize = cumuSampleSize;
	}

}
