/*
 * Collects everything one calendar refresh hands back: the events, the resources, three column
 * lists, the grid cells, a context key and a size. Each list starts empty, so the add methods work
 * on a new object. Getters return the live lists rather than copies, so callers can fill them
 * either way.
 */
package com.zaldator.erp.component.resourceCalendar.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResourceData implements Serializable {

	private static final long serialVersionUID = -778133597019983786L;
	/**
	 * Starts as an empty string rather than null.
	 */
	String fcContextKey = "";
    /**
     * Changed only through setSize and never derived from the list lengths, so the caller must
     * keep it in step with the lists.
     */
    int size = 0;
    List<ResourceEventItem> eventSource = new ArrayList<>();
	List<ResourceEventResource> eventResource = new ArrayList<>();
	List<ResourceCol> resCol = new ArrayList<>();
	List<ResourceCol> resSupCol = new ArrayList<>();
	List<ResourceCol> resFreezeSupCol = new ArrayList<>();

    List<ResourceCell> resCell = new ArrayList<>();

    public String getFcContextKey() {
        return fcContextKey;
    }

    public void setFcContextKey(String fcContextKey) {
        this.fcContextKey = fcContextKey;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public List<ResourceEventItem> getEventSource() {
		return eventSource;
	}

	/**
	 * Stores the given reference, so later addEventSource calls append to the caller's own list,
	 * and passing null makes those calls throw NullPointerException; every list setter here
	 * behaves the same way.
	 */
	public void setEventSource(List<ResourceEventItem> eventSource) {
		this.eventSource = eventSource;
	}

	public void addEventSource(ResourceEventItem item) {
		this.eventSource.add(item);
	}

	public List<ResourceEventResource> getEventResource() {
		return eventResource;
	}

	public void setEventResource(List<ResourceEventResource> eventResource) {
		this.eventResource = eventResource;
	}

	public void addEventReSource(ResourceEventResource resource) {
		this.eventResource.add(resource);
	}

	public List<ResourceCol> getResCol() {
		return resCol;
	}

	public void setResCol(List<ResourceCol> resCol) {
		this.resCol = resCol;
	}

	public void addResCol(ResourceCol col) {
		this.resCol.add(col);
	}

	public List<ResourceCol> getResSupCol() {
		return resSupCol;
	}

	public void setResSupCol(List<ResourceCol> resSupCol) {
		this.resSupCol = resSupCol;
	}

	/**
	 * Appends to resSupCol; addtResFreezeSupCol below does the same for resFreezeSupCol.
	 */
	public void addtResSupCol(ResourceCol col) {
		this.resSupCol.add(col);
	}

	public List<ResourceCol> getResFreezeSupCol() {
		return resFreezeSupCol;
	}

	public void setResFreezeSupCol(List<ResourceCol> resFreezeSupCol) {
		this.resFreezeSupCol = resFreezeSupCol;
	}

	public void addtResFreezeSupCol(ResourceCol col) {
		this.resFreezeSupCol.add(col);
	}

	public List<ResourceCell> getResCell() {
		return resCell;
	}

	public void setResCell(List<ResourceCell> resCell) {
		this.resCell = resCell;
	}

	public void addResCell(ResourceCell cell) {
		this.resCell.add(cell);
	}
}
