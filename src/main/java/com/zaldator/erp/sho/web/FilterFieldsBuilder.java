/*
 * Collects filter-field definitions into one FilterFieldData, taken from a named search's
 * condition fields, its footer condition fields or a data-dictionary table's columns. The
 * constructor starts an empty FilterFieldData, and each add method appends to that same instance
 * and returns the builder, so calls can be chained and their order decides the order of the
 * entries. build hands back that instance itself.
 */
package com.zaldator.erp.sho.web;

import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;

import java.util.List;

public class FilterFieldsBuilder {

	/**
	 * Shared target of every add method; after setFilterFields replaces it, later adds go into the
	 * new object.
	 */
	private FilterFieldData filterFields;

	public FilterFieldsBuilder() {
		this.setFilterFields(new FilterFieldData());
	}

	public static FilterFieldsBuilder createFilterFieldsBuilder() {
		return new FilterFieldsBuilder();
	}

	/**
	 * add footer filter fields of search by stLookup name
	 * 
	 * @param searchName stLookup name
	 * @return null if the search is unknown
	 */
	public FilterFieldsBuilder createFooterFilterFieldsForStSearch(String searchName) {
		// Unlike the other add methods, an unknown search gives null rather than the builder, and
		// the collected fields are left untouched.
		if (CawGlobal.getSearchInfo(searchName) == null) {
			return null;
		}
		List<SearchField> fields = StLookupLib.getFooterCondFields(searchName);
		if (fields == null || fields.isEmpty()) {
			return this;
		}
		for (SearchField f : fields) {
			// Folder entries become groups with no pattern, other entries carry their pattern, and
			// each keeps its parent key, which links it under its group.
			if (f.isFolder()) {
				filterFields.addField(FilterField.createGroup(f.getKey(), f.getParentKey(), f.getMess()));
			} else {
				filterFields.addField(FilterField.createField(f.getKey(), f.getParentKey(), f.getMess(), f.getPattern()));
			}
		}
		return this;
	}

	/**
	 * add filter fields of search by stLookup name
	 * 
	 * @param searchName stLookup name
	 */
	public FilterFieldsBuilder createFilterFieldsForStSearch(String searchName) {

		SearchFormatSrc formatData = StLookupLib.getFormatSrc(searchName);
		// A missing format leaves the builder unchanged rather than failing.
		if (formatData == null)
			return this;

		List<SearchField> fields = formatData.getCondFields();
		if (fields != null && !fields.isEmpty()) {
			for (SearchField f : fields) {
				if (f.isFolder()) {
					filterFields.addField(FilterField.createGroup(f.getKey(), f.getParentKey(), f.getMess()));
				} else {
					filterFields.addField(FilterField.createField(f.getKey(), f.getParentKey(), f.getMess(), f.getPattern()));
				}
			}
		}
		return this;
	}

	/**
	 * add filter fields of dd data
	 * 
	 * @param tableName  dd table name
	 * @param relationTo prefix for the field keys
	 */
	@Deprecated
	public FilterFieldsBuilder addFilterGroup(String tableName, String relationTo) {
		DdTable table = CawGlobal.getDDTable(tableName);
		if (table != null) {
			// The table name is both the key and the parent key of the group, and each column
			// below is attached to it by that name. System columns such as id and beId are
			// skipped. The rest get keys prefixed with relationTo, so relationTo "po." and column
			// code give "po.code".
			filterFields.addField(FilterField.createGroup(tableName, tableName, table.getMess()));
			for (String fieldName : table.getColumn().keySet()) {
				if (!MacUtil.isIn(fieldName, "id", "hId", "beId", "useAccessWI", "ce01Module", "sysJson", "useAccess")) {
					DdColumn field = table.getColumn().get(fieldName);
					filterFields.addField(
							FilterField.createField(relationTo + fieldName, tableName, field.getMess(), field.getDefPattern()));
				}
			}
		}
		return this;
	}

	@Deprecated
	public FilterFieldData getFilterFields() {
		return this.filterFields;
	}

	public FilterFieldData build() {
		return this.filterFields;
	}

	public void setFilterFields(FilterFieldData filterFields) {
		this.filterFields = filterFields;
	}

}
