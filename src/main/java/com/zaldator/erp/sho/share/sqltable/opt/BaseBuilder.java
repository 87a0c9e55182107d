/*
 * Base for table query builders. It holds the formula map that the Formulasable mixins fill, a
 * context map of inputs, a script engine built from that map, and a parser that turns the queued
 * formulas into results. Callers put tables and row lists into the context under fixed $_$_ keys,
 * then call the parse methods. Those methods evaluate the first formula or every formula of an
 * operation through resolveExpression, which is inherited from Parser. Field initializers run
 * before the constructor, so the engine exists before ParserImpl2 is created.
 */
package com.zaldator.erp.sho.share.sqltable.opt;

import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SortField;
import com.zaldator.erp.sho.share.factory.ScriptEngineFactory;
import com.zaldator.erp.sho.share.sqltable.SqlTableBase;
import com.zaldator.erp.sho.share.sqltable.SqlTableOpt;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.script.ScriptEngine;

public abstract class BaseBuilder {

	/**
	 * Shared evaluation context: formula inputs, plus the $_$_-keyed tables and row lists the
	 * parser reads.
	 */
	protected Map<String, Object> context = new HashMap<>();
	/**
	 * Built from the initial context map; setContext swaps the map but keeps this engine.
	 */
	protected ScriptEngine engine = ScriptEngineFactory.getEngine(context);
	@SuppressWarnings("rawtypes")
	public Parser parser;
	/**
	 * The formulas queued by the builder mixins, grouped by operation and kept in Operation enum
	 * order.
	 */
	protected final EnumMap<Formulasable.Operation, List<FormulaDto>> formulaMap = new EnumMap<>(Formulasable.Operation.class);
	public EnumMap<Formulasable.Operation, List<FormulaDto>> getFormulaMap() {
		return formulaMap;
	}
	
	public BaseBuilder() {
		parser = new ParserImpl2();
	}
		
		public Parser getParser() {
			return parser;
		}
		public void setParser(Parser parser) {
			this.parser = parser;
		}
	
		/**
		 * Inner class, so getEngine returns the enclosing builder's engine.
		 */
		public class ParserImpl2 implements Parser {
	
			public ParserImpl2() {
				
			}
	
			@Override
			public void configContext(Formulasable<?> builder) {
				
			}
	
			/**
			 * Builds the selected-column layout from the source table under $_$_SRC, or returns an
			 * empty table when there is none. Only the first Select formula is evaluated. No
			 * formula, or a result of "*", copies every column through genEmptyCopy. Otherwise the
			 * names are split on commas, trimmed, kept only if the source has them, and
			 * deduplicated in order: "a, b, x, a" over fields a and b gives a, then b.
			 */
			@SuppressWarnings("rawtypes")
			@Override
			public SqlTableOpt parseSelect(Selectable<?> builder) {
	
				SqlTableOpt tar = new SqlTableOpt();
				SqlTableOpt src = (SqlTableOpt)builder.getContext().get("$_$_SRC");
				if(src == null) {
					return tar;
				}
				Object obj = null;
				
				if(SHOUtil.hasData(builder.getOperation(Selectable.Key))) {
					obj = this.resolveExpression(builder.getOperation(Selectable.Key).get(0), builder);
				}
				
				String select = "*";
				
				if(obj != null) {
					select = obj.toString();
				} 
				if(select.equals("*")) {
					return src.genEmptyCopy();
				}		
				
				List<String> vals = new ArrayList<>();
				for (String s : select.split(",")) {
					if (src.getFieldsName().contains(s.trim())) {
						vals.add(s.trim());
					}
				}				
				if(vals != null) {
					vals.stream().distinct().forEach(fieldName -> {
						tar.addField(src.getField(fieldName));
					});
				}
				return tar;
			}
	
			/**
			 * With no Where formula every row passes; otherwise only the first formula counts, and
			 * anything but Boolean true, null included, rejects the row.
			 */
			@Override
			public Boolean parseWhere(Whereable<?> builder) {
	
				if(SHOUtil.hasData(builder.getOperation(Whereable.Key))) {
					Boolean result = this.resolveExpression(builder.getOperation(Whereable.Key).get(0), Boolean.class, builder);
					if(result != null && result == true) {
						return true;
					}
					return false;
				}
				return true;
			}
			
			/**
			 * Unlike parseWhere, no formula here means nothing is deleted; only the first formula
			 * counts, and only true deletes.
			 */
			@Override
			public Boolean parseDelete(Deleteable<?> builder) {
	
				if(!SHOUtil.hasData(builder.getOperation(Deleteable.Key))) {
					return false;
				}
				Boolean result = this.resolveExpression(builder.getOperation(Deleteable.Key).get(0), Boolean.class, builder);
				if(result != null && result == true) {
					return true;
				}
				return false;
			}
	
			/**
			 * Merges the row's values into the shared context before evaluating; they stay there
			 * for later evaluations until overwritten.
			 */
			public Map<String, Object> parseUpdate(Updateable<?> builder, Map<String, Object> valMap) {
				builder.getContext().putAll(valMap);
				return this.parseUpdate(builder);
			}
			
			/**
			 * Evaluates every Update formula and keys each result by its field name, so a later
			 * formula for the same field wins.
			 */
			@Override
			public Map<String, Object> parseUpdate(Updateable<?> builder) {
			
				Map<String, Object> map = new HashMap<>();
				
				if(SHOUtil.hasData(builder.getOperation(Updateable.Key))) {
					
					builder.getOperation(Updateable.Key).forEach(a -> {
						Object obj = resolveExpression(a, builder);
						map.put(a.getFieldName(), obj);
					});
				}
				return map;
			}
	
			@Override
			public Map<String, SqlTableBase.FieldType> parseExtraFields(ExtraFieldsable<?> builder) {
	
				// Adds each declared extra field that the target table under $_$_TAR lacks, and
				// removes names the table already has from the builder's extra-field map.
				// Iterating over a copy allows that removal without a
				// ConcurrentModificationException; the pruned map is returned.
				SqlTableOpt tar = (SqlTableOpt)builder.getContext().get("$_$_TAR");
				new LinkedHashMap<>(builder.getExtraFields()).forEach((key, value) -> {
					if (!tar.isFieldExist(key)) {
						tar.addField(new SqlTableField(key, (Class<?>) value.getClazz()));
					} else {
						builder.getExtraFields().remove(key);
					}
				});
				return builder.getExtraFields();
			}
	
			@Override
			@SuppressWarnings("rawtypes")
			public Map<String, Object> parseAggregateField(AggregateFieldable<?> builder) {
	
				Map<String, Object> map = new HashMap<>();
				// The source table and the indices of the rows to aggregate come from the context,
				// and both must be set whenever an aggregate is queued.
				SqlTableOpt src = (SqlTableOpt) builder.getContext().get("$_$_AGG_SRC");
				
				@SuppressWarnings("unchecked")
				List<Integer> list = (List<Integer>) builder.getContext().get("$_$_AGG_LIST");
				
				if(!SHOUtil.hasData(builder.getOperation(AggregateFieldable.Key))) {
					return map;
				}
				
				List<FormulaDto> dtos = builder.getOperation(AggregateFieldable.Key);
				
				for (FormulaDto dto : dtos) {
					
					String fieldName = dto.getFieldName();
					
					if(dto.getAggregateOpt() != null) {
						List<Object> objs = list.stream().map(rec -> src.getValue(rec, dto.getFieldName()))
								.collect(Collectors.toList());
						Object obj = dto.getAggregateOpt().apply(objs);
						map.put(fieldName, obj);
					} else if(dto.getAggregateType() != null) {
						
						AggregateStream<?> stream;
						// The field's class picks the stream kind. Double, Long and Int columns
						// get numeric aggregates, and any other class goes to the object stream,
						// where only Date max/min, count and contact give results. Example: rows
						// [2,5] of an Int field with Sum add those two ints.
						Class<?> clazz = src.getField(fieldName).getFieldClass();
						
						if (clazz == SqlTableBase.FieldType.Double.getClazz()) {
							stream = new AggregateStreamWrapper(IntStream.range(0, list.size()).mapToDouble(
									i -> src.getDouble(list.get(i).intValue(), fieldName)));
						} else if (clazz == SqlTableBase.FieldType.Long.getClazz()) {
							stream = new AggregateStreamWrapper(IntStream.range(0, list.size())
									.mapToLong(i -> src.getLong(list.get(i).intValue(), fieldName)));
						} else if (clazz == SqlTableBase.FieldType.Int.getClazz()) {
							stream = new AggregateStreamWrapper(IntStream.range(0, list.size()).map(
									i -> src.getInteger(list.get(i).intValue(), fieldName)));
						} else {
							stream = new AggregateStreamWrapper(IntStream.range(0, list.size())
									.mapToObj(i -> src.getValue(list.get(i).intValue(), fieldName)));
						}
						// A fresh wrapper is made per request because a stream can be consumed
						// once; the same field queued twice keeps the last result.
						map.put(fieldName, stream.calculate(dto));
					}
				}
				return map;
			}
	
			@Override
			public ScriptEngine getEngine() {
				return engine;
			}
	
			/**
			 * Resolves each GroupBy formula to a list of SortField and joins the lists in the
			 * order the calls were queued.
			 */
			@SuppressWarnings("rawtypes")
			@Override
			public List<SortField> parseGroupBy(Groupable<?> group) {
	
				List<SortField> t = ListLib.newList();
				group.getOperation(Groupable.Key).forEach(a -> {
					t.addAll((List<SortField>)SHOUtil.convert(resolveExpression(a, group), List.class));
				});
				return t;
			}
		}
		
		public Map<String, Object> getContext() {
			return context;
		}
		public void setContext(Map<String, Object> context) {
			this.context = context;
		}
		public ScriptEngine getEngine() {
			return engine;
		}
		public void setEngine(ScriptEngine engine) {
			this.engine = engine;
		}
}
