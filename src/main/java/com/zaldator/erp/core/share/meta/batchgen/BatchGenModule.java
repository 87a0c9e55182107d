/*
 * Describes one batch-generation module: its names, listener names, and three lists of option
 * fields, shown fields and sources. Each list stays null until its add method creates it. The
 * getters return a new empty list while the field is null, so anything added to that returned list
 * is lost; use the add methods instead. Lookups scan in order, return the first match or null, and
 * module expiry is derived from the sources.
 */
package com.zaldator.erp.core.share.meta.batchgen;

import java.io.Serializable;
import java.util.ArrayList;

public class BatchGenModule implements Serializable {

	private static final long serialVersionUID = 1L;
	String name;
	String genFooterName;
	String viewListener;
	String beanListener;
	ArrayList<BatchGenOptionField> optionList;
	ArrayList<BatchGenShowField> fieldList;
	ArrayList<BatchGenSource> sourceList;

	/**
	 * Returns true when sourceList is null or empty. For example, sources [expired, active] give
	 * false.
	 */
	public boolean isExpired() {
		// expired unless at least one source is still active
		boolean expired = true;
		if (sourceList != null) {
			for (BatchGenSource source : sourceList) {
				if (!source.isExpired()) {
					expired = false;
					break;
				}
			}
		}
		return expired;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGenFooterName() {
		return genFooterName;
	}

	public void setGenFooterName(String genFooterName) {
		this.genFooterName = genFooterName;
	}

	public String getViewListener() {
		return viewListener;
	}

	public void setViewListener(String viewListener) {
		this.viewListener = viewListener;
	}

	public String getBeanListener() {
		return beanListener;
	}

	public void setBeanListener(String beanListener) {
		this.beanListener = beanListener;
	}

	public ArrayList<BatchGenOptionField> getOptionList() {
		if (optionList == null)
			return new ArrayList<>();
		return optionList;
	}

	public BatchGenOptionField getOptionField(String fieldName) {
		if (optionList != null) {
			for (BatchGenOptionField f : optionList) {
				// A null fieldName matches nothing. A stored field whose name is null throws
				// NullPointerException here.
				if (f.getFieldName().equals(fieldName)) {
					return f;
				}
			}
		}
		return null;
	}

	public void addOptionField(BatchGenOptionField field) {
		if (optionList == null) {
			optionList = new ArrayList<>();
		}
		optionList.add(field);
	}

	public ArrayList<BatchGenShowField> getFieldList() {
		if (fieldList == null)
			return new ArrayList<>();
		return fieldList;
	}

	public BatchGenShowField getField(String fieldName) {
		if (fieldList != null) {
			for (BatchGenShowField f : fieldList) {
				if (f.getFieldName().equals(fieldName)) {
					return f;
				}
			}
		}
		return null;
	}

	public void addField(BatchGenShowField field) {
		if (fieldList == null) {
			fieldList = new ArrayList<>();
		}
		fieldList.add(field);
	}

	public ArrayList<BatchGenSource> getSourceList() {
		if (sourceList == null)
			return new ArrayList<>();
		return sourceList;
	}

	public BatchGenSource getSource(String sourceName) {
		if (sourceList != null) {
			for (BatchGenSource s : sourceList) {
				// Sources are matched by moduleName, not by any name of their own.
				if (s.getModuleName().equals(sourceName)) {
					return s;
				}
			}
		}
		return null;
	}

	public void addSource(BatchGenSource source) {
		if (sourceList == null) {
			sourceList = new ArrayList<>();
		}
		sourceList.add(source);
	}
}
