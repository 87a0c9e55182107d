/*
 * Wraps one Java stream of a column's values and computes an aggregate over it. Each constructor
 * sets one of four fields, and the methods find it by checking in the order long, double, int,
 * object. A stream can be consumed only once, so a wrapper answers a single aggregate, and
 * parseAggregateField builds a new wrapper for each request. calculate maps an AggregateOperation
 * to the matching method.
 */
package com.zaldator.erp.sho.share.sqltable.opt;

import com.zaldator.erp.sho.share.DateUtil;

import java.util.Date;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class AggregateStreamWrapper implements AggregateStream {

	private LongStream ls;
	private DoubleStream ds;
	private Stream<Object> os;
	private IntStream is;
	
	public AggregateStreamWrapper(LongStream s) {
		this.ls = s;
	}
	
	public AggregateStreamWrapper(DoubleStream s) {
		this.ds = s;
	}
	
	public AggregateStreamWrapper(IntStream s) {
		this.is = s;
	}
	
	public AggregateStreamWrapper(Stream<Object> s) {
		this.os = s;
	}
	
	/**
	 * An empty numeric stream gives 0 of its own type: max of longs 3 and 7 is 7L, and max of no
	 * longs is 0L. The object stream compares only values whose class is exactly Date, so
	 * subclasses are skipped, and with no such value it throws UnsupportedOperationException.
	 */
	@Override
	public Object max() {
		
		if(ls != null) {
			return ls.max().orElse(0L);
		} else if (ds != null) {
			return ds.max().orElse(0D);
		} else if (is != null) {
			return is.max().orElse(0);
		} else if (os != null) {
			Optional<Date> d = os.filter(a -> a.getClass() == Date.class).map(a -> (Date) a).max(Date::compareTo);
			if(d.isPresent()) {
				return d.get();
			}
		} 
		throw new UnsupportedOperationException();
	}

	@Override
	public Object min() {
		
		if(ls != null) {
			return ls.min().orElse(0L);
		} else if (ds != null) {
			return ds.min().orElse(0D);
		} else if (is != null) {
			return is.min().orElse(0);
		} else if (os != null) {
			Optional<Date> d = os.filter(a -> a.getClass() == Date.class).map(a -> (Date) a).min(Date::compareTo);
			if(d.isPresent()) {
				return d.get();
			}
		} 
		throw new UnsupportedOperationException();
	}

	@Override
	public long count() {
		
		if(ls != null) {
			return ls.count();
		} else if (ds != null) {
			return ds.count();
		} else if (is != null) {
			return is.count();
		}
		return os.count();
	}

	/**
	 * Always a Double, and 0.0 on an empty stream; an object stream has no average and throws.
	 */
	@Override
	public Object average() {
		
		if(ls != null) {
			return ls.average().orElse(0D);
		} else if (ds != null) {
			return ds.average().orElse(0D);
		} else if (is != null) {
			return is.average().orElse(0D);
		}
		throw new UnsupportedOperationException();
	}

	/**
	 * Returned as the stream's own boxed type: Long, Double or Integer, and the int sum wraps on
	 * overflow.
	 */
	@Override
	public Object sum() {
		
		if(ls != null) {
			return ls.sum();
		} else if (ds != null) {
			return ds.sum();
		} else if (is != null) {
			return is.sum();
		}
		throw new UnsupportedOperationException();
	}

	/**
	 * Joins the object stream's values with s, formatting Dates with DateUtil.date2Str and
	 * everything else with toString; numeric streams give null.
	 */
	@Override
	public Object contact(String s) {
		if(os != null) {
			return os.map(a -> {
				if(a instanceof Date) {
					return DateUtil.date2Str(a);
				}
				return a.toString();
				}).collect(Collectors.joining(s));
		} 
		return null;
	}

	@Override
	public Object calculate(FormulaDto dto) {
	
		AggregateFieldable.AggregateOperation opt = dto.getAggregateType();
		
		if(opt == AggregateFieldable.AggregateOperation.Max) {
			return this.max();
		} else if (opt == AggregateFieldable.AggregateOperation.Min) {
			return this.min();
		} else if (opt == AggregateFieldable.AggregateOperation.Average) {
			return this.average();
		} else if (opt == AggregateFieldable.AggregateOperation.Sum) {
			return this.sum();
		} else if (opt == AggregateFieldable.AggregateOperation.Count) {
			return this.count();
		} else if (opt == AggregateFieldable.AggregateOperation.Contact) {
			// Default separator, used when the DTO carries none under the contact key.
			String seperator = " , ";
			if(dto.getData() != null && dto.getData().get("$_$_SEPARATOR") != null) {
				seperator = (String)dto.getData().get("$_$_SEPARATOR");
			}
			return this.contact(seperator);
		}
		
		// Non, or a null aggregate type, gives null.
		return null;
	}
}
