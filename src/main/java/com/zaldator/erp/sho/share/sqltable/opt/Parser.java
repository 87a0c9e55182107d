/*
 * Evaluates a builder's stored formulas through a javax.script engine and declares one parse step
 * per query operation. Formulas marked compilable are compiled once and cached on their
 * FormulaDto. Other formulas go to the dto's own resolver along with the builder's context map.
 * The overloaded parse defaults write their extra argument into that shared context under a fixed
 * key and then call the abstract method, so implementations read their inputs from the context.
 */
package com.zaldator.erp.sho.share.sqltable.opt;

import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.sho.share.SortField;
import com.zaldator.erp.sho.share.sqltable.SqlTableBase;
import com.zaldator.erp.sho.share.sqltable.SqlTableOpt;
import com.zaldator.logging.CawLog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

public interface Parser {

  SqlTableOpt parseSelect(Selectable<?> builder);

  Boolean parseWhere(Whereable<?> builder);

  Boolean parseDelete(Deleteable<?> builder);

  Map<String, Object> parseUpdate(Updateable<?> builder);

  Map<String, SqlTableBase.FieldType> parseExtraFields(ExtraFieldsable<?> builder);

  List<SortField> parseGroupBy(Groupable<?> builder);

  Map<String, Object> parseAggregateField(AggregateFieldable<?> builder);

  ScriptEngine getEngine();

  void configContext(Formulasable<?> builder);

  /**
   * Returns false unless overridden; when true, the resolve methods log the formula text and
   * context before evaluating.
   */
  default boolean isDebug() {
    return false;
  }

  /**
   * Does nothing when there is no engine or its class is not Compilable. A compile error is only
   * printed and leaves that dto uncompiled, so resolveExpression tries again on use.
   */
  default void compileFormulas(Formulasable<?> builder) {
    if (getEngine() == null || !Compilable.class.isAssignableFrom(getEngine().getClass())) {
      return;
    }
    builder.getFormulaMap().entrySet().stream()
        .flatMap(e -> e.getValue().stream())
        .forEach(f -> {
          if (f.canCompile()) {
            try {
              f.setCompiledFromula(((Compilable) getEngine()).compile(f.getFromula()));
            } catch (ScriptException e) {
              e.printStackTrace();
            }
          }
        });
  }

  /**
   * Returns null instead of throwing when there is no engine, when Compilable is not among the
   * interfaces the engine class declares itself, or when the text is empty; errors from compile
   * propagate.
   */
  default CompiledScript compileFormula(String formula) throws ScriptException {
    if (getEngine() != null
        && Arrays.asList(getEngine().getClass().getInterfaces()).contains(Compilable.class)
        && !StringLib.isEmpty(formula)) {
      return ((Compilable) getEngine()).compile(formula);
    }
    return null;
  }

  /**
   * A null formula yields null. Compilable formulas run from the cached script, compiling and
   * caching it on first use, and are evaluated without the builder context. Any ScriptException is
   * logged and turns into null.
   */
  default Object resolveExpression(FormulaDto formula, Formulasable<?> builder) {
    try {
      if (formula == null) return null;
      if (formula.canCompile()) {
        if (formula.getCompiledFromula() != null) {
          return formula.getCompiledFromula().eval();
        } else {
          final CompiledScript compiledScript = compileFormula(formula.getFromula());
          if (compiledScript != null) {
            formula.setCompiledFromula(compiledScript);
            return formula.getCompiledFromula().eval();
          }
          return null;
        }
      } else {
        if (isDebug()) {
          CawLog.info(String.format("formula is %S", formula.getFromula()));
          CawLog.info(String.format("context is %S", builder.getContext().toString()));
        }
        return formula.getResolver().apply(formula.getFromula(), builder.getContext());
      }
    } catch (ScriptException e) {
      CawLog.error("formula key: " + formula.getFromula());
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Keeps the result only when its runtime class equals c exactly, so asking for Number.class when
   * the script returns an Integer gives null.
   */
  default <T> T resolveExpression(FormulaDto formula, Class<T> c, Formulasable<?> builder) {
    Object res = resolveExpression(formula, builder);
    if (res == null) {
      return null;
    }
    if (res.getClass() == c) {
      return (T) res;
    }
    return null;
  }

  /**
   * Runs a compiled script in the engine's default context; failures are logged and return null.
   */
  default Object resolveExpression(CompiledScript formula) {
    try {
      if (isDebug()) {
        CawLog.info(String.format("formula is %S", formula.toString()));
      }
      return formula.eval();
    } catch (ScriptException e) {
      CawLog.error(formula);
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Evaluates compiled scripts and strings against the given bindings; a formula of any other type
   * returns null unevaluated.
   */
  default Object resolveExpression(Object formula, Bindings binds) {
    try {
      if (isDebug()) {
        CawLog.info(String.format("formula is %S", formula.toString()));
        CawLog.info(String.format("context is %S", binds.toString()));
      }
      if (formula instanceof CompiledScript) {
        return ((CompiledScript) formula).eval(binds);
      } else if (!(formula instanceof String)) {
        return null;
      }
      return getEngine().eval((String) formula, binds);
    } catch (ScriptException e) {
      CawLog.error(formula);
      System.out.println(formula);
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Each overload stores its argument under a fixed context key before delegating, and that entry
   * stays in the context afterwards.
   */
  default SqlTableOpt parseSelect(Selectable<?> builder, SqlTableOpt src) {
    builder.getContext().put("$_$_SRC", src);
    return parseSelect(builder);
  }

  default Boolean parseWhere(Whereable<?> builder, Map<String, Object> valMap) {
    builder.getContext().putAll(valMap);
    return parseWhere(builder);
  }

  default Boolean parseDelete(Deleteable<?> builder, Map<String, Object> valMap) {
    builder.getContext().putAll(valMap);
    return parseDelete(builder);
  }


  default Map<String, SqlTableBase.FieldType> parseExtraFields(
      ExtraFieldsable<?> builder, SqlTableOpt tar) {
    // A null target is stored as an empty SqlTableOpt, so the key always holds a table.
    builder.getContext().put("$_$_TAR", tar == null ? new SqlTableOpt() : tar);
    return parseExtraFields(builder);
  }

  default Map<String, Object> parseAggregateField(
      SqlTableOpt src, List<Integer> list, AggregateFieldable<?> builder) {
    builder.getContext().put("$_$_AGG_SRC", src);
    builder.getContext().put("$_$_AGG_LIST", list);
    return parseAggregateField(builder);
  }

  default List<SortField> parseGroupBy(Groupable<?> builder, SqlTableOpt src) {
    builder.getContext().put("$_$_GROUP_SRC", src);
    return parseGroupBy(builder);
  }
}
