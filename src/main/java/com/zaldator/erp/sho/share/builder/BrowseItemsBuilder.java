/*
 * Collects BrowseItem column definitions in a list through chained add methods; each appends one
 * column of a given kind ("cawText", "cawNum", "cawLookup" or "cawDate") and returns the builder,
 * and build hands back that same list. Quantity and amount columns take their decimal places from
 * qtyDecimal and amtDecimal, which are fixed at construction; both factories and the no-argument
 * constructor set them to 2. Columns appear in the list in the order the add calls were made.
 */
package com.zaldator.erp.sho.share.builder;

import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.sho.share.SHOUtil;

import java.util.ArrayList;
import java.util.List;

public class BrowseItemsBuilder {

	/**
	 * The list that every add method appends to and that build returns; only the constructors
	 * assign it.
	 */
	private List<BrowseItem> bsItems;
	private final int qtyDecimal;
	private final Long beId;
	private final int amtDecimal;

	/**
	 * Passes a fresh empty list, so the constructor's else branch replaces it with another new
	 * list; the result starts with no columns.
	 */
	public static BrowseItemsBuilder getBrowseItemsBuilder(Long beId, String moduleName) {
		List<BrowseItem> bsItems = new ArrayList<BrowseItem>();
		return new BrowseItemsBuilder(bsItems, beId, moduleName, 2, 2);
	}
	
	/**
	 * Same as the other factory but with beId 0 and an empty module name.
	 */
	public static BrowseItemsBuilder getSimpleBrowseItemsBuilder() {
		List<BrowseItem> bsItems = new ArrayList<BrowseItem>();
		return new BrowseItemsBuilder(bsItems, 0L,"", 2, 2);
	}
	
	public BrowseItemsBuilder(List<BrowseItem> bsItems, Long beId, String moduleName, int qtyDecimal, int amtDecimal) {
		super();
		this.beId = beId;
		// A caller's list that holds data is kept as is, so the add calls append to the caller's
		// own list after its existing columns; otherwise a new ArrayList is used, and a list
		// passed in without data is never filled.
		if (SHOUtil.hasData(bsItems)) {
			this.bsItems = bsItems;
		} else {
			this.bsItems = new ArrayList<BrowseItem>();
		}
		this.qtyDecimal = qtyDecimal;
		this.amtDecimal = amtDecimal;
	}

	public BrowseItemsBuilder() {
		this.beId = 0L;
		this.bsItems = new ArrayList<BrowseItem>();
		this.qtyDecimal = 2;
		this.amtDecimal = 2;
	}
	
	/**
	 * Amount columns always use the fixed "n_number11_4" pattern and amtDecimal; this one is 220
	 * wide, while the 120 and 80 variants differ only in width.
	 */
	public BrowseItemsBuilder addAmtColumnWith220(String fieldName, String messCode) {
		bsItems.add(new BrowseItem(fieldName, "cawNum", messCode, "n_number11_4", 220, false, amtDecimal));
		return this;
	}

	public BrowseItemsBuilder addTextColumn(String fieldName, String messCode, String pattern, int width) {
		bsItems.add(new BrowseItem(fieldName, "cawText", messCode, pattern, width));
		return this;
	}
	
	public BrowseItemsBuilder addTextColumnWith50(String fieldName, String messCode, String pattern) {
		bsItems.add(new BrowseItem(fieldName, "cawText", messCode, pattern, 50));
		return this;
	}

	public BrowseItemsBuilder addLookupColumn(String fieldName, String messCode, String pattern, int width) {
		bsItems.add(new BrowseItem(fieldName, "cawLookup", messCode, pattern, width));
		return this;
	}

	/**
	 * The general numeric form: the caller gives both width and decimals, while the other numeric
	 * adds fix one or both of them.
	 */
	public BrowseItemsBuilder addNumberColumn(String fieldName, String messCode, String pattern, int width,
			int decimal) {
		bsItems.add(new BrowseItem(fieldName, "cawNum", messCode, pattern, width, false, decimal));
		return this;
	}
	
	public BrowseItemsBuilder addNumberColumn120(String fieldName, String messCode, String pattern, int decimal) {
		bsItems.add(new BrowseItem(fieldName, "cawNum", messCode, pattern, 120, false, decimal));
		return this;
	}

	public BrowseItemsBuilder addDateColumn(String fieldName, String messCode, String pattern) {
		bsItems.add(new BrowseItem(fieldName, "cawDate", messCode, pattern, 120));
		return this;
	}

	/**
	 * Quantity columns take their pattern from the caller, unlike amount columns, and their
	 * decimals from qtyDecimal.
	 */
	public BrowseItemsBuilder addQtyColumnWith120(String fieldName, String messCode, String pattern) {
		bsItems.add(new BrowseItem(fieldName, "cawNum", messCode, pattern, 120, false, qtyDecimal));
		return this;
	}
	
	public BrowseItemsBuilder addAmtColumnWith120(String fieldName, String messCode) {
		bsItems.add(new BrowseItem(fieldName, "cawNum", messCode, "n_number11_4", 120, false, amtDecimal));
		return this;
	}
	
	public BrowseItemsBuilder addQtyColumnWith80(String fieldName, String messCode, String pattern) {
		bsItems.add(new BrowseItem(fieldName, "cawNum", messCode, pattern, 80, false, qtyDecimal));
		return this;
	}
	
	public BrowseItemsBuilder addAmtColumnWith80(String fieldName, String messCode) {
		bsItems.add(new BrowseItem(fieldName, "cawNum", messCode, "n_number11_4", 80, false, amtDecimal));
		return this;
	}
	
	public BrowseItemsBuilder addNumberColumnWith80(String fieldName, String messCode, String pattern, int decimal) {
		bsItems.add(new BrowseItem(fieldName, "cawNum", messCode, pattern, 80, false, decimal));
		return this;
	}

	public BrowseItemsBuilder addTextColumnWith200(String fieldName, String messcode, String pattern) {
		bsItems.add(new BrowseItem(fieldName, "cawText", messcode, pattern, 200));
		return this;
	}

	/**
	 * Uses the four-argument BrowseItem constructor and passes no width, so the width is whatever
	 * that constructor sets.
	 */
	public BrowseItemsBuilder addTextColumnWith120(String fieldName, String messcode, String pattern) {
		bsItems.add(new BrowseItem(fieldName, "cawText", messcode, pattern));
		return this;
	}

	/**
	 * Like the text variant, this passes no width and relies on the four-argument BrowseItem
	 * constructor.
	 */
	public BrowseItemsBuilder addLookupColumnWith120(String fieldName, String messcode, String pattern) {
		bsItems.add(new BrowseItem(fieldName, "cawLookup", messcode, pattern));
		return this;
	}

	/**
	 * Returns the live list, not a copy, so add calls made after build still change the returned
	 * list.
	 */
	public List<BrowseItem> build() {
		return bsItems;
	}

}
