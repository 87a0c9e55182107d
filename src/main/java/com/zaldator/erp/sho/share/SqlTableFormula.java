/*
 * Evaluates arithmetic formula templates such as "${UNITCOST}*${QTY}" over a SqlTable. For each
 * record, it fills the template with that record's numeric field values and runs the result on a
 * shared JavaScript engine. The constructor sorts the table's fields into numeric, date and string
 * name lists, and only the numeric names are ever substituted. Results are written into a numeric
 * target field for one row or all rows, or returned as a list or DoubleStream. Formulas queued by
 * addformula run in insertion order when action is called.
 */
package com.zaldator.erp.sho.share;

import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.DoubleStream;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.commons.lang.text.StrSubstitutor;

public class SqlTableFormula {
  private Map<String, String> formulas;
  private List<String> numFieldNames;
  private List<String> dateFieldsNames;
  private List<String> strFieldsNames;
  /**
   * One static engine is shared by every instance, so all formulas run in the same engine.
   */
  static ScriptEngine engine = SHOFormulaUtil.getEngine();
  private SqlTable tar;

  /**
   * The LinkedHashMap is created on first use and keeps insertion order. Adding the same field
   * again replaces its formula but keeps its original position.
   */
  public SqlTableFormula addformula(String fieldName, String formula) {
    if (this.formulas == null) {
      formulas = new LinkedHashMap<>();
    }
    formulas.put(fieldName, formula);
    return this;
  }

  public void clearFormulas() {
    this.formulas.clear();
  }

  /**
   * Needs at least one prior addformula call, since formulas stays null until then. Each queued
   * formula runs over all rows in order, so a later formula sees values written by an earlier one.
   */
  public void action() {
    if (this.formulas.size() < 1) {
      return;
    }
    for (Map.Entry<String, String> set : formulas.entrySet()) {

      String tarFieldName = set.getKey();
      String temFormula = set.getValue();
      cal_formula(tarFieldName, temFormula);
    }
    // The queue is emptied after running, so the next action does nothing unless new formulas are
    // added.
    this.clearFormulas();
  }

  public void setTar(SqlTable tar) {
    this.tar = tar;
  }

  public List<String> getNumFieldNames() {
    return numFieldNames;
  }

  public void setNumFieldNames(List<String> numFieldNames) {
    this.numFieldNames = numFieldNames;
  }

  public List<String> getDateFieldsNames() {
    return dateFieldsNames;
  }

  public void setDateFieldsNames(List<String> dateFieldsNames) {
    this.dateFieldsNames = dateFieldsNames;
  }

  public List<String> getStrFieldsNames() {
    return strFieldsNames;
  }

  public void setStrFieldsNames(List<String> strFieldsNames) {
    this.strFieldsNames = strFieldsNames;
  }

  /**
   * Fields of any class type other than Num, Date and Str are placed in none of the three lists.
   */
  public SqlTableFormula(SqlTable tar) {
    this.tar = tar;
    List<String> numFieldNames = new ArrayList<>();
    List<String> dateFieldsNames = new ArrayList<>();
    List<String> strFieldsNames = new ArrayList<>();
    List<SqlTableField> fields = tar.getFields();
    for (SqlTableField sqlTableField : fields) {

      if (sqlTableField.getClassType() == SqlClassType.Num) {
        numFieldNames.add(sqlTableField.getName());
      } else if (sqlTableField.getClassType() == SqlClassType.Date) {
        dateFieldsNames.add(sqlTableField.getName());
      } else if (sqlTableField.getClassType() == SqlClassType.Str) {
        strFieldsNames.add(sqlTableField.getName());
      }

    }
    setDateFieldsNames(dateFieldsNames);
    setNumFieldNames(numFieldNames);
    setStrFieldsNames(strFieldsNames);
  }

  /**
   * Repeats the constructor's classification and replaces the lists with equal ones, so the result
   * matches new SqlTableFormula(tar).
   */
  public static SqlTableFormula build(SqlTable tar) {
    SqlTableFormula sf = new SqlTableFormula(tar);
    List<String> numFieldNames = new ArrayList<>();
    List<String> dateFieldsNames = new ArrayList<>();
    List<String> strFieldsNames = new ArrayList<>();
    List<SqlTableField> fields = tar.getFields();
    for (SqlTableField sqlTableField : fields) {

      if (sqlTableField.getClassType() == SqlClassType.Num) {
        numFieldNames.add(sqlTableField.getName());
      } else if (sqlTableField.getClassType() == SqlClassType.Date) {
        dateFieldsNames.add(sqlTableField.getName());
      } else if (sqlTableField.getClassType() == SqlClassType.Str) {
        strFieldsNames.add(sqlTableField.getName());
      }
    }
    sf.setDateFieldsNames(dateFieldsNames);
    sf.setNumFieldNames(numFieldNames);
    sf.setStrFieldsNames(strFieldsNames);
    return sf;
  }

  /**
   * calculate the formula for one row in SqlTable and store the result in the given field.
   * 
   * SqlTableFormula.build(table).cal_formulaForOneRow("TOTALCOST","${UNITCOST}*${QTY}" , 1)
   * 
   */
  public void cal_formulaForOneRow(String field, String formulaTemplate, int index) {

    // Only numeric fields written as ${name} in the template are looked up. Any other placeholder
    // is left in the text for the engine to see.
    Map<String, String> fieldMap = new HashMap<>();
    for (String fieldName : this.numFieldNames) {
      if (formulaTemplate.contains("${" + fieldName + "}")) {
        fieldMap.put(fieldName, tar.getValueNum(index, fieldName) + "");
      }
    }

    // A value's text comes from string concatenation with a double, for example a UNITCOST of 2.5
    // and a QTY of 4 give "2.5*4.0", which evaluates to 10.0.
    StrSubstitutor sub = new StrSubstitutor(fieldMap);
    String formula = sub.replace(formulaTemplate);
    // Stays 0.0 when the result is not finite or the script fails, so the field is still written
    // with 0.0 in those cases.
    Double value = 0.00;

    try {

      // The formula is evaluated once for the finiteness check and again for the value. For
      // example, "1/0" gives Infinity, fails isFinite, and leaves 0.0.
      if (Double.isFinite((double) engine.eval(formula))) {

        value = (double) engine.eval(formula);

      }
    } catch (ScriptException e) {

      CawLog.error("SHO ---- formual is NOT correct: " + formula);
    }
    tar.setValue(index, field, value);
  }


  /**
   * 
   * 
   * cal_formulaForMainData("TOTALCOST", "${UNITCOST}*${QTY}");
   * 
   */
  public void cal_formulaForMainData(String field, String formulaTemplate) {
    // Always targets row 1.
    cal_formulaForOneRow(field, formulaTemplate, 1);
  }


  /**
   * calculate all rows and return values as stream
   * 
   * @param formulaTemplate
   * 
   * @return the numerical values of each row
   * 
   * 
   *         cal_formulaAsStream("${UNITCOST}*${QTY}").sum();
   * 
   */
  public DoubleStream cal_formulaAsStream(String formulaTemplate) {
    // Computes every row first, through cal_formula(String), then streams the list, so the stream
    // has one value per record in table order.
    List<Double> result = cal_formula(formulaTemplate);
    return result.stream().mapToDouble(Double::doubleValue);
  }

  /**
   * calculate formula for SqlTable, need the formulaTemplate and corresponding fieldName on data
   * table.
   * 
   * @param tarFieldName
   * @param formulaTemplate
   */
  public void cal_formula(String tarFieldName, String formulaTemplate) {
    // Stays empty unless the target name is itself a numeric field.
    String tarField = "";
    Map<String, Double> valuemap = new HashMap<>();
    List<String> temNumFieldNames = new ArrayList<>();
    for (String fieldName : this.numFieldNames) {


      if (tarFieldName.equals(fieldName)) {
        tarField = fieldName;
      }

      if (formulaTemplate.contains("${" + fieldName + "}")) {
        temNumFieldNames.add(fieldName);
      }
    }

    // Returns without touching any row when the target is not a numeric field.
    if ("".equals(tarField)) {
      return;
    }

    for (int rec : this.tar) {

      for (String fieldName : temNumFieldNames) {
        Double value = tar.getValueNum(rec, fieldName);
        valuemap.put(fieldName, value);
      }

      // valuemap is reused across rows, but every referenced field is overwritten for each record,
      // so no value carries over from the previous row.
      StrSubstitutor sub = new StrSubstitutor(valuemap);
      String formula = sub.replace(formulaTemplate);

      try {

        if (Double.isFinite((double) engine.eval(formula))) {
          tar.setValue(rec, tarField, (double) engine.eval(formula));
        } else {
          // Non-finite results such as Infinity or NaN are stored as 0.0.
          tar.setValue(rec, tarField, 0.00);
        }

      } catch (ScriptException e) {

        // On a script error the record's target value is left unchanged and only the formula text
        // is logged.
        CawLog.error("formula is error: " + formula);
      }
    }
  }

  /**
   * get the value of this formula in each rec of this table. used for Sql table math calculation
   * 
   * @param formulaTemplate
   * 
   * @return the numerical values of each row
   * 
   * 
   *         cal_formula("${UNITCOST}*${QTY}");
   * 
   * 
   */
  public List<Double> cal_formula(String formulaTemplate) {
    List<Double> result = new ArrayList<>();
    Map<String, Double> valuemap = new HashMap<>();
    List<String> temNumFieldNames = new ArrayList<>();
    for (String fieldName : this.numFieldNames) {

      // The outer contains check is implied by the inner one, so only names written as ${name} are
      // substituted.
      if (formulaTemplate.contains(fieldName)) {
        if (formulaTemplate.contains("${" + fieldName + "}")) {
          temNumFieldNames.add(fieldName);
        }
      }
    }

    for (int rec : this.tar) {

      for (String fieldName : temNumFieldNames) {
        Double value = tar.getValueNum(rec, fieldName);
        valuemap.put(fieldName, value);
      }

      StrSubstitutor sub = new StrSubstitutor(valuemap);
      String formula = sub.replace(formulaTemplate);
      // Is reset to 0.0 for each record, so a non-finite result or a script error adds 0.0 for
      // that row.
      Double value = 0.00;

      try {

        if (Double.isFinite((double) engine.eval(formula))) {
          value = (double) engine.eval(formula);

        }
      } catch (ScriptException e) {

        CawLog.error(formula);
        e.printStackTrace();
      }
      // Exactly one value is added per record, keeping the list aligned with table order.
      result.add(value);
    }
    return result;
  }


}
