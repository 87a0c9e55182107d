/*
 * Per-column behaviour for the exclusion machine: start and stop run when its cell becomes active
 * or inactive, and commonOpt, empty by default, runs after either.
 */
package com.zaldator.erp.sho.share.statemachine.tableevent;

public abstract class TableWork {
	private String columnKey;

	public TableWork() {
		this.columnKey = "";
	}

	abstract public void start(TableEvent e);

	abstract public void stop(TableEvent e);

	public void commonOpt(TableEvent e) {

	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TableWork) {
			return ((TableWork) obj).getColumnKey().equals(this.columnKey);
		}
		return super.equals(obj);
	}

	public String getColumnKey() {
		return columnKey;
	}

	public void setColumnKey(String columnKey) {
		this.columnKey = columnKey;
	}
}
