/*
 * Keeps at most one cell of one table active at a time. Each column may have a TableWork;
 * triggering an event starts that column's work and stops the work of the previously active cell.
 * State is a TableEvent whose empty column means nothing is active. An event only takes effect
 * when its row passes SHOUtil.inTableRange for this table's data in the controller's entity.
 */
package com.zaldator.erp.sho.share.statemachine.tableevent;

import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.sho.share.SHOUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class TableExclusionMachine implements Serializable {

	private TableEvent state;
	private Map<String, TableWork> works;
	private final String tableName;
	private final ModuleController controller;

	public String getTableName() {
		return tableName;
	}

	/**
	 * The init callback runs once, receiving null, after every field is set.
	 */
	public TableExclusionMachine(String tableName, ModuleController controller, Consumer<?> init) {
		this.works = new HashMap<String, TableWork>();
		this.tableName = tableName;
		this.state = TableEvent.empty();
		this.controller = controller;
		init.accept(null);
	}

	public TableEvent getState() {
		return this.state;
	}

	public void setState(TableEvent state) {
		this.state = state;
	}

	public void addWork(String column, TableWork w, Supplier<Void> init) {
		this.works.put(column, w);
		init.get();
	}

	/**
	 * Stops the active work if its row is still in range, then resets to empty; a work registered
	 * under the empty column is then stopped with the empty event.
	 */
	public void end() {
		if (validation(state) && this.works.get(state.getColumn()) != null) {
			this.works.get(state.getColumn()).stop(this.state);
		}
		this.state = TableEvent.empty();
		if (this.works.get(state.getColumn()) != null) {
			this.works.get(state.getColumn()).stop(this.state);
		}
	}

	public void addWork(String column, TableWork w) {
		this.works.put(column, w);
	}

	private boolean validation(TableEvent state) {
		SqlTable table = this.controller.getEntity().getData(getTableName());
		if (state == null) {
			return false;
		}
		int editRowIndex = state.getRow();
		if (!SHOUtil.inTableRange(editRowIndex, table)) {
			return false;
		}
		return true;
	}

	public TableEvent getCurState() {
		try {
			return (TableEvent) this.state.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void triggerEvent(TableEvent e) {
		// Example: with nothing active, an event for row 2, column qty starts qty's work; the same
		// event again stops it and clears the state; an event for row 3, column price instead
		// stops qty and starts price. Events for columns without a work change nothing.
		if ((this.state != null && !this.state.getColumn().equals("")) || !this.works.containsKey(e.getColumn())) {
			if (e.equals(this.state) && this.works.containsKey(e.getColumn())) {
				if (validation(e)) {
					this.state = TableEvent.empty();
					this.works.get(e.getColumn()).stop(e);
					this.works.get(e.getColumn()).commonOpt(e);
				}
			} else if (!e.equals(this.state) && this.works.containsKey(e.getColumn())) {
				if (this.works.containsKey(this.state.getColumn())) {
					if (validation(state)) {
						this.works.get(this.state.getColumn()).stop(this.state);
						this.works.get(this.state.getColumn()).commonOpt(this.state);
					}
					this.state = e;
					// The new cell is recorded before its range check, so an out-of-range event
					// still ends the old cell and leaves nothing active.
					if (!validation(e)) {
						this.state = TableEvent.empty();
						return;
					}
					this.works.get(e.getColumn()).start(e);
					this.works.get(e.getColumn()).commonOpt(e);
				}
			}
		} else {
			if (validation(e)) {
				this.state = e;
				this.works.get(e.getColumn()).start(e);
				this.works.get(e.getColumn()).commonOpt(e);
			}
		}
	}



}
