/*
 * Mixin contract for builders. Queued formulas live in an EnumMap keyed by Operation, with each
 * operation's list created on first use, and evaluation reads a context map. Implementers supply
 * the map and the context, and BaseBuilder provides both.
 */
package com.zaldator.erp.sho.share.sqltable.opt;

import com.zaldator.core.share.lib.StringLib;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public interface Formulasable<T> {

	public enum Operation {
		Delete, Where, Update, Select, GroupBy, AggregateField
	}

	/**
	 * Skips a formula with no text, and an Update formula with no target field; otherwise it
	 * appends, creating the list on first use.
	 */
	default T addFormula(Operation opt, FormulaDto formula) {

		if (formula == null || StringLib.isEmpty(formula.getFromula())) {
			return (T) this;
		}

		if (opt == Operation.Update && StringLib.isEmpty(formula.getFieldName())) {
			return (T) this;
		}

		this.getFormulaMap().computeIfAbsent(opt, k -> new ArrayList<FormulaDto>()).add(formula);
		return (T) this;
	}

	public EnumMap<Operation, List<FormulaDto>> getFormulaMap();

	/**
	 * Returns, in the given order, each field whose name occurs as a substring of any formula
	 * text: fields [qty, id] against "paid > 0" give [id].
	 */
	default List<String> getParams(List<String> fields) {

		List<String> fieldList = new ArrayList<>();
		List<String> formulas = this.getFormulaMap().entrySet().stream().flatMap(set -> set.getValue().stream())
				.map(a -> a.getFromula()).filter(a -> a != null).distinct().collect(Collectors.toList());

		fieldLoop: for (String field : fields) {
			for (String formula : formulas) {
				if (formula.contains(field)) {
					fieldList.add(field);
					continue fieldLoop;
				}
			}
		}
		return fieldList;
	}

	/**
	 * Stores an empty list on first access, so callers can append to the returned list directly.
	 */
	public default List<FormulaDto> getOperation(Operation opt) {
		if (this.getFormulaMap().get(opt) == null) {
			List<FormulaDto> list = new ArrayList<>();
			this.getFormulaMap().put(opt, list);
		}
		return this.getFormulaMap().get(opt);
	}

	public Map<String, Object> getContext();

}
