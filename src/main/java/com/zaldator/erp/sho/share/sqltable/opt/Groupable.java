/*
 * Builder mixin for grouping: each groupBy call appends a formula with a resolver that turns a
 * comma list of names into sort fields, ascending by default.
 */
package com.zaldator.erp.sho.share.sqltable.opt;

import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SortField;
import com.zaldator.erp.sho.share.sqltable.SqlTableOpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("rawtypes")
public interface Groupable<T extends BaseBuilder> extends Formulasable<T> {

	public static final Operation Key = Operation.GroupBy;

	default T groupBy(String formual) {
		return this.groupBy(formual, true);
	}
	
	default T groupBy(String formual, boolean isAsc) {

		if (!StringLib.isEmpty(formual)) {
			FormulaDto dto = new FormulaDto(formual);
			// At resolve time, reads the table under $_$_GROUP_SRC, keeps the trimmed names it
			// has, and orders them ascending or descending by the captured isAsc. With no table or
			// no matching names, it returns null.
			dto.setResolver((f, context) -> {
				SqlTableOpt table = SHOUtil.convert(context.get("$_$_GROUP_SRC"), SqlTableOpt.class);
				if (table != null) {
					List<String> fields = new ArrayList<String>();
					Arrays.asList(f.split(",")).forEach(field -> {
						if (table.isFieldExist(field.trim())) {
							fields.add(field.trim());
						}
					});
					if (SHOUtil.hasData(fields)) {
						return isAsc ? SortField.orderBy(fields) : SortField.orderByDesc(fields);
					}
				}
				return null;
			});
			this.getOperation(Key).add(dto);
		}
		return (T) this;
	}
}
