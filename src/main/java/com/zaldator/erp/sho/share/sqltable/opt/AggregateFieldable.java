/*
 * Builder mixin that queues per-field aggregate requests in the AggregateField operation list and
 * returns the builder for chaining. A request is either a custom function over the column's values
 * or an AggregateOperation. ParserImpl2.parseAggregateField later evaluates each queued request. A
 * blank field name queues nothing.
 */
package com.zaldator.erp.sho.share.sqltable.opt;

import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.sho.share.SHOUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface AggregateFieldable<T extends BaseBuilder> extends Formulasable<T> {
	
	enum AggregateOperation {
		Max, Min, Average, Contact, Count, Sum, Non
	}
	
	public static final Operation Key = Operation.AggregateField;

	/**
	 * Custom aggregate: opt receives the field's values for the selected rows, in the order of the
	 * row list.
	 */
	default T calcAggregateField(String field, Function<List<Object>, Object> opt) {
		
		if(!StringLib.isEmpty(field)) {
			this.getOperation(Key).add(new FormulaDto(opt, field));
		}
		return (T)this;
	}
	
	default T calcAggrateField(String field, AggregateOperation opt) {
		
		if(SHOUtil.hasData(field)) {
			this.getOperation(Key).add(new FormulaDto(opt, field));
		}
		return (T)this;
	}
	
	public default T max(String field) {
		return this.calcAggrateField(field, AggregateOperation.Max);
	}
	
	public default T min(String field) {
		return this.calcAggrateField(field, AggregateOperation.Min);
	}
	
	public default T contact(String field) {
		return this.calcAggrateField(field, AggregateOperation.Contact);
	}
	
	/**
	 * The separator goes in the DTO's data map under the key that AggregateStreamWrapper.calculate
	 * reads; without it, calculate uses " , ".
	 */
	public default T contact(String field, String seperator) {
		
		if(SHOUtil.hasData(field)) {
			FormulaDto dto = new FormulaDto(AggregateOperation.Contact, field);
			Map<String, Object> map = new HashMap<>();
			map.put("$_$_SEPARATOR", seperator);
			dto.setData(map);
			this.getOperation(Key).add(dto);
		}
		return (T)this;
	}
	
	public default T sum(String field) {
		return this.calcAggrateField(field, AggregateOperation.Sum);
	}
	
	public default T count(String field) {
		return this.calcAggrateField(field, AggregateOperation.Count);
	}
}
