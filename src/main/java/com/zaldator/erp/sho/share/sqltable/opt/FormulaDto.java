/*
 * Describes one queued formula: either script text, or an aggregate given as a custom function or
 * an AggregateOperation, plus a target field name. Optional extras travel with it: a resolver
 * taking the text and the context, as Groupable sets, a slot for a compiled script, an expected
 * return type, and a data map of options such as the contact separator.
 */
package com.zaldator.erp.sho.share.sqltable.opt;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.script.CompiledScript;

public class FormulaDto {

	private String formula;
	private String fieldName;
	private Class<?> returnType;
	private BiFunction<String, Map<String, Object>, Object> resolver;
	private CompiledScript compiledFromula;
	private Function<List<Object>, Object> aggregateOpt;
	private AggregateFieldable.AggregateOperation aggregateType;
	private Map<String, Object> data;
	

	public String getFromula() {
		return formula;
	}

	public void setFromula(String fromula) {
		this.formula = fromula;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	public Function<List<Object>, Object> getAggregateOpt() {
		return aggregateOpt;
	}

	public void setAggregateOpt(Function<List<Object>, Object> aggregateOpt) {
		this.aggregateOpt = aggregateOpt;
	}

	public AggregateFieldable.AggregateOperation getAggregateType() {
		return aggregateType;
	}

	public void setAggregateType(AggregateFieldable.AggregateOperation aggregateType) {
		this.aggregateType = aggregateType;
	}

	/**
	 * Text-only formula with no target field, as Deleteable and Groupable create.
	 */
	public FormulaDto(String fromula) {
		this.formula = fromula;
	}

	/**
	 * True when either aggregate form is set; text-only formulas give false.
	 */
	public boolean isAggragate() {
		if (this.aggregateOpt == null && this.aggregateType == null) {
			return false;
		}
		return true;
	}

	public FormulaDto(AggregateFieldable.AggregateOperation aggregateType, String fieldName) {
		this.fieldName = fieldName;
		this.aggregateType = aggregateType;
	}
	
	public FormulaDto(Function<List<Object>, Object> aggregateOpt, String fieldName) {
		this.fieldName = fieldName;
		this.aggregateOpt = aggregateOpt;
	}

	/**
	 * Formula whose result is assigned to fieldName, as ExtraFieldsable queues.
	 */
	public FormulaDto(String fromula, String fieldName) {
		this.fieldName = fieldName;
		this.formula = fromula;
	}

	public CompiledScript getCompiledFromula() {
		return compiledFromula;
	}

	public void setCompiledFromula(CompiledScript compiledFromula) {
		this.compiledFromula = compiledFromula;
	}

	public BiFunction<String, Map<String, Object>, Object> getResolver() {
		return resolver;
	}

	public void setResolver(BiFunction<String, Map<String, Object>, Object> resolver) {
		this.resolver = resolver;
	}

	/**
	 * False once a resolver is set and true otherwise, whether or not formula text exists.
	 */
	public boolean canCompile() {
		if (resolver != null) {
			return false;
		} else {
			return true;
		}
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Class<?> getReturnType() {
		return returnType;
	}

	public void setReturnType(Class<?> returnType) {
		this.returnType = returnType;
	}

}
