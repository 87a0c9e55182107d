/*
 * Immutable value naming a table cell by row, column and table name; it serves as both the events
 * and the state of the exclusion machine.
 */
package com.zaldator.erp.sho.share.statemachine.tableevent;

import java.io.Serializable;

public class TableEvent implements Serializable {

	private static final long serialVersionUID = 1L;
	private int row;
	private String column;
	/**
	 * Defaults to empty so the two-argument factory still leaves a non-null table name.
	 */
	private String tableName = "";

	public String getTableName() {
		return tableName;
	}

	public int getRow() {
		return row;
	}

	/**
	 * Row 0 and an empty column; the machine treats an empty column as no active cell.
	 */
	public static TableEvent empty() {
		return new TableEvent();
	}

	public static TableEvent of(int row, String column) {
		return new TableEvent(row, column);
	}

	public static TableEvent of(int row, String column, String tableName) {
		return new TableEvent(row, column, tableName);
	}

	private TableEvent() {
		 this.row = 0;
		 this.column = "";
		 this.tableName = "";
	}

	public String getColumn() {
		return column;
	}

	private TableEvent(int row, String column) {
		this.row = row;
		this.column = column;
	}

	private TableEvent(int row, String column, String tableName) {
		this.row = row;
		this.column = column;
		this.tableName = tableName;
	}

	/**
	 * Equality ignores tableName, and so does hashCode.
	 */
	public boolean equals(Object object) {
		if(object instanceof TableEvent
				&& ((TableEvent)object).getColumn().equals(getColumn())
				&& ((TableEvent)object).getRow() == getRow()) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Row times 31 plus the column's hash, so it stays consistent with equals; for row 2 the
	 * result is 62 plus the column hash.
	 */
	public int hashCode() {
		int code = this.getRow();
		code = code * 31 + this.getColumn().hashCode();
		return code;
	}

	/**
	 * The copy keeps row, column and tableName.
	 */
	protected Object clone() throws CloneNotSupportedException {
		return new TableEvent(row, column, tableName);
	}



}
