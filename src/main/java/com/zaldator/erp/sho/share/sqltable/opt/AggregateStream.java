package com.zaldator.erp.sho.share.sqltable.opt;

public interface AggregateStream<T> {

	T max();

	T min();

	long count();

	T average();

	T sum();

	Object contact(String separator);

	Object calculate(FormulaDto dto);

}
