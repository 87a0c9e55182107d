/*
 * Static helpers over SqlTable, whose rows are numbered from 1. Reflection-driven converters load
 * Parsable objects into an entity's main or footer table, then resolve coded lookup columns to ids
 * in ascending prior order. The other helpers check, create, clear, compare, copy, clone, filter,
 * group, index, key and reduce columns and rows. Emptiness is judged by column type: zero for
 * Double/Integer/Long, DateLib's empty time for Date/Datetime, false for Boolean and "" otherwise.
 * Several helpers build anonymous table adapters whose condition hooks read the adapter's current
 * row (incRow or srcRow).
 */
package com.zaldator.erp.sho.share;

import com.zaldator.core.share.annotation.Column;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.data.TableGroupSelectAdapter;
import com.zaldator.core.share.data.sort.SqlTableComparator;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerLib;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.sho.share.builder.SqlIndexBuilder;
import com.zaldator.erp.sho.share.dto.PeriodDto;
import com.zaldator.erp.sho.share.function.DoubleAccumulating;
import com.zaldator.erp.sho.share.function.IntBinaryConsumer;
import com.zaldator.erp.sho.share.function.TernaryConsumer;
import com.zaldator.erp.sho.share.sqltable.convertor.annotation.SCLookupInfo;
import com.zaldator.erp.sho.share.sqltable.convertor.dto.LookupTypeDto;
import com.zaldator.logging.CawLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.script.ScriptException;

public class SqlTableUtil {

  public static SqlTable toFooterTable(Collection<? extends Parsable> objs, Class<? extends Parsable> class_type, SqlEntity entity, String fieldName){
    if( SHOUtil.noData(objs) || entity==null || StringLib.isEmpty(fieldName) || class_type==null ){
      return null;
    }
    final SqlTable main = entity.getMainData();
    final SqlTable table = entity.getData(fieldName);
    // Read once from the main table's first row; it is both stamped into every footer row and
    // passed to the id lookup.
    final long beId = main.getLong(1, "beId");
    // Keyed by column name; each entry gathers the codes read from the rows, so the lookup runs
    // once per column for all rows together.
    Map<String, LookupTypeDto> lookupFields = new HashMap<>();
    // Distinct prior values, sorted later so that lookups with a lower prior run first.
    Set<Integer> priorSet = new HashSet<>();
    Set<Field> fields = ClassLib.getAllFields(class_type); // all field From class, including parent class
    // Insertion order keeps the getter calls in the order fields were visited; a field with no
    // getter is still stored here, mapped to null.
    LinkedHashMap<Field, Method> getters = new LinkedHashMap<>();
    String tempStr = null;

    for (Field f : fields){
      tempStr = f.getName();
      Column col = f.getAnnotation(Column.class);
      SCLookupInfo info = f.getAnnotation(SCLookupInfo.class);
      if( col!=null ){
        tempStr = col.value()[0];
      }
      if( info!=null ){
        LookupTypeDto dto = new LookupTypeDto(info);
        lookupFields.put(tempStr, dto);
        // The lookup id column named by info.field() is added as Long; it is filled by the lookup
        // pass, not from the object.
        table.addField(new SqlTableField(info.field(), Long.class));
        priorSet.add(info.prior());
      }
      Method getter = ClassLib.getGetter(f);
      if( getter!=null ){
        // A column that already exists keeps its declared type; only new columns take the getter's
        // return type.
        if( !table.isFieldExist(tempStr) ){
          Class return_type = getter.getReturnType();
          // enum class should set value keep as String(Name)
          if(return_type.isEnum()){
            table.addField(new SqlTableField(tempStr, String.class));
          }else{
            table.addField(new SqlTableField(tempStr, return_type));
          }

        }
      }
      getters.put(f, getter);
    }
    for (Object obj : objs){
      // addRow returns the new row number, which every write in this pass targets.
      int index = table.addRow();
      for (Map.Entry<Field, Method> entry : getters.entrySet()){
        Field field = entry.getKey();
        Method getter = entry.getValue();
        String columnName = field.getName();
        // Checked against the raw field name before any @Column rename, so the object's own beId
        // getter is never called.
        if( columnName.equals("beId") ){
          table.setValue(index, columnName, beId);
          continue;
        }
        Column col = field.getAnnotation(Column.class);
        if (col != null) {
          columnName = col.value()[0];
        }
        Class fieldClass = field.getType();
        try {
          if(fieldClass.isEnum()){
            Enum enm = (Enum) getter.invoke(obj);
            table.setValue(index, columnName, enm.name());
          }else{
            table.setValue(index, columnName, getter.invoke(obj));
          }
          // The code is read back through getValueStr, so the lookup receives the table's string
          // form of the stored value rather than the raw object.
          if( lookupFields.containsKey(columnName) ){
            lookupFields.get(columnName).getCodes().add(table.getValueStr(index,columnName));
          }
        } catch (Exception e) {
          // Any reflection failure, including a null getter or a null enum value, ends the whole
          // conversion; only the column name is reported in the message.
          throw new RuntimeException("Can not set entity object field value! colName =  "+columnName);
        }
      }
    }
    // E.g. priors {3, 1, 2} give the order 1, 2, 3, so ids from a lower prior are already written
    // before a higher prior's lookup runs.
    Integer[] priors = priorSet.stream().sorted().toArray( len -> new Integer[len] );
    for(int prior : priors){
      // Walks every lookup column on each prior pass and acts only on those whose prior matches
      // the current one.
      lookupFields.forEach((colName,lookupType)->{
        if( lookupType.getLookupInfo().prior()==prior ){
          List<String> codes = lookupType.getCodes();
          SCLookupInfo info = lookupType.getLookupInfo();
          Map<String,Object> paraMap = new HashMap<>();
          // Lookup flags passed as strings: access, expiry and lock checks are off and the
          // approval check is on.
          paraMap.put("checkAccess", "false");
          paraMap.put("checkExpired", "false");
          paraMap.put("checkApv", "true");
          paraMap.put("checkLocked", "false");
          // An empty searchType falls back to the module as search type; the returned map goes
          // from code to id.
          Map<String,Long> map = EntityHandlerLib.getIdByCode( "".equals(info.searchType())? info.module() : info.searchType() ,
              info.module(),codes,new HashMap<>(),beId,info.module(),entity,fieldName/*tableName*/, info.field(), 1, paraMap);
          if( map!=null ){
            // Every footer row is checked, so a row whose code is absent from the map keeps its
            // lookup column unchanged.
            for( Integer rec : table ){
              if( map.containsKey(table.getValueStr(rec,colName)) ){
                // the string of colName is located at lookup field, it should reset id under parent map;
                table.setLong( rec,info.field(),map.get(table.getValueStr(rec,colName)) );
              }
            }
            // Only ends this lambda call; the forEach goes on with the next lookup column.
            return;
          }
        }
      });
    }
    return table;
  }

  /**
   * Same reflection mapping as toFooterTable, but writes into the entity's main table and always
   * at row 1; nothing adds a row here, and each later object overwrites the values of the earlier
   * one. beId comes from the argument only when it is non-zero; otherwise the object's getter
   * supplies it.
   */
  public static SqlTable toMainTable(long beId, Collection<? extends Parsable> objs, Class<? extends Parsable> class_type, SqlEntity entity){
    SqlTable table = entity.getMainData();
    Map<String, LookupTypeDto> lookupFields = new HashMap<>();
    Set<Integer> priorSet = new HashSet<>();
    Set<Field> fields = ClassLib.getAllFields(class_type); // all field From class, including parent class
    LinkedHashMap<Field, Method> getters = new LinkedHashMap<>();
    String tmpStr = null;
    for (Field f : fields){
      tmpStr = f.getName();
      Column col = f.getAnnotation(Column.class);
      SCLookupInfo info = f.getAnnotation(SCLookupInfo.class);
      if( col!=null ){
        tmpStr = col.value()[0];
      }

      if( info!=null ){
        LookupTypeDto dto = new LookupTypeDto(info);
        lookupFields.put(tmpStr, dto);
        table.addField(new SqlTableField(info.field(), Long.class));
        priorSet.add(info.prior());
      }

      Method getter = ClassLib.getGetter(f);
      if( getter!=null && !table.isFieldExist(tmpStr) ){
        Class return_type = getter.getReturnType();
        if(return_type.isEnum()){ // enum class should set value keep as String(Name)
          table.addField(new SqlTableField(tmpStr, String.class));
        }else{
          table.addField(new SqlTableField(tmpStr, return_type));
        }
      }
      getters.put(f, getter);
    }
    for (Parsable obj : objs){
      int index = 1; //for main table
      Map<String, Object> context = obj.getContext();
      List<Field> no_need_to_handle = null;
      // An object can list Field objects under the context key NOT_EXISTED_IN_HTML; those fields
      // are skipped and row 1 keeps their current values.
      if( context!=null && context.containsKey("NOT_EXISTED_IN_HTML") ){
        no_need_to_handle = (List<Field>) context.get("NOT_EXISTED_IN_HTML");
      }
      for (Map.Entry<Field, Method> entry : getters.entrySet()){
        Field field = entry.getKey();
        if( no_need_to_handle!=null && no_need_to_handle.contains(field) ){
          continue;
        }
        Method getter = entry.getValue();
        // A missing getter is only logged; the write below is skipped for it, but its lookup code,
        // if any, is still read from the row.
        if( getter==null ){
          CawLog.error("get Method is Not existed for field "+field.getName() );
        }
        String columnName = field.getName();
        if( columnName.equals("beId") && beId!=0L ){
          table.setValue(index, columnName, beId);
          continue;
        }
        Column col = field.getAnnotation(Column.class);
        if (col != null) {
          columnName = col.value()[0];
        }
        Class fieldClass = field.getType();
        try {
          if(getter!=null){
            // Enum values become their name only when the table has rows; otherwise the enum
            // object itself is passed to setValue.
            if( fieldClass.isEnum() && obj!=null && SHOUtil.hasData(table) ){
              Enum enm = (Enum) getter.invoke(obj);
              table.setValue(index, columnName, enm.name());
            }else{
              table.setValue(index, columnName, getter.invoke(obj));
            }
          }
        } catch (Exception e) {
          CawLog.error( "colName "+columnName );
          throw new RuntimeException("Can not set entity object field value!", e);
        }
        // Read back from row 1 after the write; with several objects each one adds its own entry
        // to the code list.
        if( lookupFields.containsKey(columnName) ){
          lookupFields.get(columnName).getCodes().add(table.getValueStr(index,columnName));
        }
      }
    }
    Integer[] priors = priorSet.stream().sorted().toArray( len -> new Integer[len] );
    for(int prior : priors){
      lookupFields.forEach((colName,lookupType)->{
        if( lookupType.getLookupInfo().prior()==prior ){
          List<String> codes = lookupType.getCodes();
          SCLookupInfo info = lookupType.getLookupInfo();
          Map<String, Object> paraMap = new HashMap<>();
          paraMap.put("checkAccess", "false");
          paraMap.put("checkExpired", "false");
          paraMap.put("checkApv", "true");
          paraMap.put("checkLocked", "false");
          // Same lookup call as in toFooterTable, except that the main table's name is passed
          // where the footer version passes fieldName.
          Map<String,Long> map = EntityHandlerLib.getIdByCode( "".equals(info.searchType())? info.module() : info.searchType() ,
              info.module(),codes,new HashMap<>(),beId,info.module(),entity,entity.getMainTableName(), info.field(), 1, paraMap);
          if( map!=null ){
            // The whole main table is scanned, so every row whose code matches gets the id, not
            // only row 1.
            for( Integer rec : table ){
              if( map.containsKey(table.getValueStr(rec,colName)) ){
                // the string of colName is located at lookup field, it should reset id under parent map;
                table.setLong( rec,info.field(),map.get(table.getValueStr(rec,colName)) );
              }
            }
            return;
          }
        }
      });
    }
    return table;
  }



  /**
   * Returns the string forms of the given columns at row, in the iteration order of fields; no
   * existence check is made.
   */
  public static List<String> getKeyAsList(SqlTable src, int row, Collection<String> fields) {
    List<String> keyValueList = new ArrayList<>();
    for (String field : fields) {
      keyValueList.add(src.getValueStr(row, field));
    }
    return keyValueList;
  }

  /**
   * Untrimmed form of the key builder below.
   */
  public static String getKey(SqlTable tar, int rec, String... partitions) {
    return getKey(tar, rec, partitions, false);
  }

  /**
   * Joins the string values of the partition columns at rec with the separator -_-, trimming each
   * when needTrim is set; returns "" when there are no partitions or the table is empty. The
   * separator is skipped while the buffer is still empty, so leading empty values vanish: values
   * "", "7" give "7", while "7", "" give "7-_-".
   */
  public static String getKey(SqlTable tar, int rec, String[] partitions, boolean needTrim) {

    if (!SHOUtil.hasData(partitions) || !SHOUtil.hasData(tar)) {
      return "";
    }

    StringBuffer value = new StringBuffer();
    for (String part : partitions) {
      if (value.toString().equals("")) {
        value.append(needTrim ? tar.getValueStr(rec, part).trim() : tar.getValueStr(rec, part));
      } else {
        value.append("-_-");
        value.append(needTrim ? tar.getValueStr(rec, part).trim() :tar.getValueStr(rec, part));
      }
    }
    return value.toString();
  }

  /**
   * True when each listed column that exists holds its type's empty value at rec; columns the
   * table lacks are ignored. An empty table, no fields, or rec outside the table also give true.
   * The first non-empty column ends the scan with false.
   */
  public static boolean ifAllFieldsEmpty(SqlTable tar, List<String> fields, int rec) {
    if (SHOUtil.noData(tar) || SHOUtil.noData(fields) || !SHOUtil.inTableRange(rec, tar)) {
      return true;
    }

    for (String field : fields) {
      if (tar.isFieldExist(field)) {
        // The column's class name selects how emptiness is judged; anything not matched below is
        // read as a String.
        String typeStr = tar.getField(field).getFieldClassName();
        if (MacUtil.isIn(typeStr, "Double")) {
          if (tar.getDouble(rec, field) != 0) {
            return false;
          }
        } else if (MacUtil.isIn(typeStr, "Integer")) {
          if (tar.getInteger(rec, field) != 0) {
            return false;
          }
        } else if (MacUtil.isIn(typeStr, "Long")) {
          if (tar.getLong(rec, field) != 0) {
            return false;
          }
        } else if (MacUtil.isIn(typeStr, "Date")) {
          // Date values count as empty only when equal to DateLib.getEmptyTime().
          if (!tar.getValue(rec, field).equals(DateLib.getEmptyTime())) {
            return false;
          }
        } else if (MacUtil.isIn(typeStr, "Datetime")) {
          if (!tar.getValue(rec, field).equals(DateLib.getEmptyTime())) {
            return false;
          }
        } else if (MacUtil.isIn(typeStr, "Boolean")) {
          if (tar.getBoolean(rec, field)) {
            return false;
          }
        } else {
          if (!tar.getString(rec, field).equals("")) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Walks the rows in orderFields order, splitting them into partitions of equal partition keys
   * and running, inside each partition, a running reduction from each row into the next. sumInfo
   * maps Double columns to an accumulating function; missing columns are created, and a non-Double
   * column stops the call before any row is visited. The two hooks receive the first and last row
   * of each partition; reduce receives each (previous, current) pair inside a partition.
   */
  public static void reduce(SqlTable tar, Map<String, DoubleAccumulating> sumInfo,
                            SortField[] orderFields, IntConsumer firstNodeForEachPartition, IntConsumer lastNodeForEachPartition,
                            String[] partitions, IntBinaryConsumer reduce, boolean resort
  ) {
    if (!SHOUtil.hasData(tar)) {
      SHOUtil.error("params is not correct");
    }

    if (sumInfo != null) {
      Set<String> tarFields = sumInfo.keySet();
      for (String tarField : tarFields) {
        if (tar.isFieldExist(tarField)) {
          if (tar.getField(tarField).getFieldClass() != Double.class) {
            SHOUtil.error(tarField + " should be Double Type");
            return;
          }
        } else {
          // A missing target column is created as Double so the accumulation has a column to write
          // into.
          createDoubleFields(tar, tarField);
        }
      }
    }

    // With resort the table rows themselves are reordered; getIndex then orders row numbers over
    // that already sorted table.
    if (resort && SHOUtil.hasData(orderFields)) {
      SqlTableLib.sort(Arrays.asList(orderFields), tar);
    }

    Integer[] order = null;
    order = getIndex(orderFields, tar); // 返回一个根据orderFields排序了的地址因数组

    if (!SHOUtil.hasData(order)) {
      return;
    }

    int preRec = -1;
    // The last row in sort order; reaching it closes the final partition.
    int lastRec = order[order.length - 1];
    for (Integer rec : order) {
      if (preRec == -1) { // 前一个等于-1,第一笔
        preRec = rec;
        firstNodeForEachPartition.accept(rec);
        // A one-row table is both the first and the last node of its only partition.
        if (order.length == 1) {
          lastNodeForEachPartition.accept(rec);
        }
      } else {
        // The overall last row is reported as a partition end after it has been handled. If it
        // starts a new partition of its own, the end hook runs for it after the first-node hook.
        if (SHOUtil.hasData(partitions)) {
          // 如果有分割，则判断是不是要分组了
          String preRecKey = getKey(tar, preRec, partitions);
          String recKey = getKey(tar, rec, partitions);
          if (!recKey.equals(preRecKey)) { //可能需要分组了
            // A key change starts a new partition: the first-node hook runs for rec before the
            // last-node hook for the previous row, and no accumulation crosses the boundary.
            firstNodeForEachPartition.accept(rec);
            lastNodeForEachPartition.accept(preRec);
            if (rec == lastRec) {
              lastNodeForEachPartition.accept(rec);
            }
            preRec = rec;
            continue;
          }
        }
        if (sumInfo != null) {
          Set<Map.Entry<String, DoubleAccumulating>> keySet = sumInfo.entrySet();
          for (Map.Entry<String, DoubleAccumulating> set : keySet) {
            String tarField = set.getKey();
            DoubleAccumulating reduceFunc = sumInfo.get(tarField);
            if (reduceFunc == null) {
              continue;
            }
            // Accumulates into the current row, so with an adding function the values 10, 20, 30
            // of one partition become 10, 30, 60 and the partition's last row holds the total.
            double tarVal = reduceFunc.reduce(tar.getDouble(preRec, tarField), tar.getDouble(rec, tarField));
            tar.setDouble(rec, tarField, tarVal);
          }
        }
        // Runs after the sumInfo columns of rec have been updated, so it sees the accumulated
        // values.
        if (reduce != null) {
          reduce.accept(preRec, rec);
        }
        if (rec == lastRec) {
          lastNodeForEachPartition.accept(rec);
        }
        preRec = rec;
      }
    }
  }

  /**
   * Writes value only when ifAnyFieldsEmpty finds the column empty at rec; a missing column or a
   * table without rows leaves the table untouched.
   */
  public static <T> void writeIfEmpty(SqlTable table, int rec, String fieldName, T value) {
    List<String> noEmptyFields = Arrays.asList(fieldName);
    if (ifAnyFieldsEmpty(table, noEmptyFields, rec)) {
      table.setValue(rec, fieldName, value);
    }
  }

  /**
   * For each name, writes the amount times exRate, passed through MathLib.round with 2, into the
   * column named dom followed by StrUtil.captureName of the name; e.g. 12.5 at rate 7.8 gives
   * 97.5. A pair with either column missing is reported through SHOUtil.error and skipped.
   */
  public static void assignDomAmt(SqlTable tar, int rec, Double exRate, List<String> fields) {
    for (String fieldName : fields) {
      if (tar.isFieldExist(fieldName) && tar.isFieldExist("dom" + StrUtil.captureName(fieldName))) {
        tar.setDouble(rec, "dom" + StrUtil.captureName(fieldName),
            MathLib.round(tar.getDouble(rec, fieldName) * exRate, 2));
      } else {
        SHOUtil.error(fieldName + " or " + "dom" + StrUtil.captureName(fieldName) + " is not existed");
        continue;
      }
    }
  }

  /**
   * Returns the names of the listed columns whose values differ between tar at tarRec and src at
   * srcRec, compared by column type. An empty list comes back when either table is empty, a field
   * is missing from either table, or a row is past the end.
   */
  public static List<String> compareFields(SqlTable tar, SqlTable src, int tarRec, int srcRec,
                                           List<String> fields) {
    List<String> result = ListLib.newList();
    if (!SHOUtil.hasData(tar, src) || !ifAllFieldExisted(tar, fields)
        || !ifAllFieldExisted(src, fields) || tar.size() < tarRec || src.size() < srcRec) {
      return result;
    }


    for (String fieldName : fields) {
      String tarFiledName = tar.getField(fieldName).getFieldClassName();
      String srcFieldName_src = src.getField(fieldName).getFieldClassName();
      // A column whose type differs between the two tables discards all differences found so far
      // and returns an empty list.
      if (!tarFiledName.equals(srcFieldName_src)) {
        return ListLib.newList();
      }
      if (MacUtil.isIn(tarFiledName, "Double")) {

        if (tar.getDouble(tarRec, fieldName) != src.getDouble(srcRec, fieldName)) {
          result.add(fieldName);
        }
      } else if (MacUtil.isIn(tarFiledName, "Integer")) {
        if (tar.getInteger(tarRec, fieldName) != src.getInteger(srcRec, fieldName)) {
          result.add(fieldName);
        }
      } else if (MacUtil.isIn(tarFiledName, "Long")) {
        if (tar.getLong(tarRec, fieldName) != src.getLong(srcRec, fieldName)) {
          result.add(fieldName);
        }
      } else if (MacUtil.isIn(tarFiledName, "Date", "Datetime")) {
        if (!tar.getValue(tarRec, fieldName).equals(src.getValue(srcRec, fieldName))) {
          result.add(fieldName);
        }
      } else if (MacUtil.isIn(tarFiledName, "Boolean")) {
        if (!(tar.getBoolean(tarRec, fieldName) == src.getBoolean(srcRec, fieldName))) {
          result.add(fieldName);
        }
      } else {
        if (!tar.getString(tarRec, fieldName).equals(src.getString(srcRec, fieldName))) {
          result.add(fieldName);
        }
      }
    }
    return result;
  }

  /**
   * Compares the first rows of two main tables.
   */
  public static List<String> compareMainFields(SqlTable tar, SqlTable src, List<String> fields) {
    if (!SHOUtil.hasData(tar, src)) {
      return ListLib.newList();
    }
    return compareFields(tar, src, 1, 1, fields);
  }

  /**
   * Sorts tar in place by the listed columns, each wrapped in a default SortField; if any column
   * is missing nothing is sorted and SHOUtil.error is called.
   */
  public static void sort(SqlTable tar, List<String> orderFields) {
    if (ifAllFieldExisted(tar, orderFields)) {
      List<SortField> orders = orderFields.stream().map(val -> {
        return new SortField(val);
      }).collect(Collectors.toList());
      SqlTableLib.sort(orders, tar);
    } else {
      SHOUtil.error("some field is NOT existed");
    }
  }

  /**
   * Returns the rows passing p whose joined bookMarks values occur more than once. Each row's key
   * is stored in the helper String column shodumptempStr, which stays on the table afterwards.
   */
  public static List<Integer> hasDuplicateRows(SqlTable table, IntPredicate p, List<String> bookMarks) {
    List<Integer> result = ListLib.newList();
    createStringFields(table, "shodumptempStr");
    for (int rec : table) {
      StringBuffer keyBuilder = new StringBuffer();
      if (!p.test(rec)) {
        continue;
      }
      for (String field : bookMarks) {
        // Every value, the first included, is prefixed with -_-, so columns a, b holding 1, 2 give
        // the key -_-1-_-2.
        keyBuilder.append("-_-" + table.getValueStr(rec, field));
      }
      table.setString(rec, "shodumptempStr", keyBuilder.toString());
    }

    // Counts over the whole column, so rows skipped by p keep whatever the helper column already
    // holds, and those values are counted as well.
    List<String> temp = Arrays.stream(table.getStringArray("shodumptempStr")).
        filter(dupKey -> {
          return Collections.frequency(Arrays.asList(table.getStringArray("shodumptempStr")), dupKey) > 1;
        }).collect(Collectors.toList());
    if (!SHOUtil.hasData(temp)) {
      return result;
    } else {
      // A second pass maps the duplicated keys back to row numbers, again only for rows that pass
      // p.
      for (int rec : table) {
        String key = table.getString(rec, "shodumptempStr");
        if (p.test(rec) && temp.contains(key)) {
          result.add(rec); // duplicate record while original table
        }
      }
    }
    return result;
  }

  /**
   * Checks every row.
   */
  public static List<Integer> hasDuplicateRows(SqlTable table, List<String> bookMarks) {
    return hasDuplicateRows(table, row -> true, bookMarks);
  }

  /**
   * Returns row numbers ordered by sortFields through SqlTableComparator, leaving the table itself
   * untouched; e.g. a 3-row table whose sort column holds C, A, B gives [2, 3, 1] for an ascending
   * sort. Without sort fields the natural order 1..size is returned, and an empty table gives an
   * empty array.
   */
  public static Integer[] getIndex(SortField[] sortFields, SqlTable data) {
    if (SHOUtil.noData(data))
      return new Integer[]{};

    if (SHOUtil.noData(sortFields)) {
      return IntStream.rangeClosed(1, data.size()).boxed().toArray(Integer[]::new);
    }

    Integer[] indexs = new Integer[data.size()];
    for (int i = 1; i <= indexs.length; i++) {
      indexs[i - 1] = i;
    }
    SqlTableComparator comparator = new SqlTableComparator(Arrays.asList(sortFields), data);
    Arrays.sort(indexs, comparator);
    return indexs;
  }

  /**
   * Same ordering as the array form, but without its empty-input checks.
   */
  public static Integer[] getIndex(List<SortField> sortFields, SqlTable data) {

    Integer[] indexs = new Integer[data.size()];
    for (int i = 1; i <= indexs.length; i++) {
      indexs[i - 1] = i;
    }
    SqlTableComparator comparator = new SqlTableComparator(sortFields, data);
    Arrays.sort(indexs, comparator);
    return indexs;
  }

  /**
   * Adds a Date column for each name, without the existence check that createFields makes.
   */
  public static void createDateFields(SqlTable tarTable, String... fields) {
    for (String field : fields) {
      tarTable.addField(new SqlTableField(field, Date.class));
    }
  }

  /**
   * Groups table by the listed columns through a TableGroupSelectAdapter and returns the adapter's
   * result table. Duplicate names are dropped, and missing ones are dropped and reported through
   * SHOUtil.error. sta can extend the result structure, cond filters source rows, and sgr fills
   * each result row from its source row.
   */
  public static SqlTable groupByFieldsWithCondition(SqlGroupResult sgr, SqlStruAdj sta,
                                                    SqlCond cond, SqlTable table, List<String> fields) {

    List<String> finalFields = fields.stream().distinct().filter(a -> {
      if (!table.isFieldExist(a)) {
        SHOUtil.error("cannot find groupBy field = " + a);
        return false;
      }
      return true;
    }).collect(Collectors.toList());

    if (!SHOUtil.hasData(finalFields)) {
      SHOUtil.error("cannot find groupBy fields");
    }

    TableGroupSelectAdapter select = new TableGroupSelectAdapter(table) {
      @Override
      public void adjustResultStru(SqlTable result) {
        // The result receives the source table's own field definitions for each group column.
        for (String fieldName : finalFields) {
          SqlTableField thisField = table.getField(fieldName);
          result.addField(thisField);
        }
        if (sta != null) {
          sta.adjust(result);
        }
      }

      @Override
      public void groupReuslt(SqlTable result, int row) {
        for (String fieldName : finalFields) {
          // Group values come from srcRow, the adapter's current source row.
          result.setValue(row, fieldName, src.getValue(srcRow, fieldName));
        }
        if (sgr != null) {
          sgr.groupResult(result, row, srcRow);
        }
      }

      @Override
      public boolean condition() {
        if (cond != null) {
          return cond.condition(srcRow);
        }
        return true;
      }

      // 指定分类字段用来分类的字符串（有的时候两个字段用来分类，而非一个）
      public String getGroupbyStr() {
        // Joins the group values with _ after reading each as a long, e.g. values 3 and 15 give
        // 3_15.
        String groupbyStr = "";

        for (String fieldName : finalFields) {
          if (!table.isFieldExist(fieldName)) {
            SHOUtil.error("cannot find groupBy field = " + fieldName);
          }
          if ("".equals(groupbyStr))
            groupbyStr = src.getLong(srcRow, fieldName) + "";
          else
            groupbyStr = groupbyStr + "_" + src.getLong(srcRow, fieldName);
        }
        return groupbyStr;
      }

      @Override
      public boolean useUserGroup() {
        // Returns true once every group column exists in the table; otherwise defers to the
        // adapter's default.
        if (finalFields == null || !SHOUtil.hasData(finalFields))
          return super.useUserGroup();
        boolean isAllFieldExist = true;
        for (String fieldName : finalFields) {
          if (!table.isFieldExist(fieldName)) {
            isAllFieldExist = false;
            break;
          }
        }

        if (isAllFieldExist) {
          return isAllFieldExist;
        }
        return super.useUserGroup();
      }
    };

    // The group fields handed to the adapter are the original list, not the filtered finalFields.
    select.setGroupFields(fields);
    return select.action();
  }

  /**
   * Only use this function when all method are regarded deprecated, try better to replace it by
   * using ifAllFieldsExisted
   */
  @Deprecated
  public static boolean fieldExisted(SqlTable table, List<String> fields) {
    // Same result as ifAllFieldsExisted: false for a null table, true for an empty field list.
    if (table == null) {
      return false;
    }
    for (String field : fields) {
      if (!table.isFieldExist(field)) {
        return false;
      }
    }
    return true;
  }

  /**
   * False for a null table or any missing name; an empty list gives true. Unlike the varargs
   * forms, a table without rows is still checked.
   */
  public static boolean ifAllFieldsExisted(SqlTable table, List<String> fields) {
    if (table == null) {
      return false;
    }
    for (String field : fields) {
      if (!table.isFieldExist(field)) {
        return false;
      }
    }
    return true;
  }

  /**
   * True only when every name exists and holds a non-empty value at rec, by the same type rules as
   * ifAllFieldsEmpty. A null table or a missing column gives false; an empty list gives true.
   */
  public static boolean ifAllFieldsNonEmpty(SqlTable tar, int rec, List<String> fields) {
    if (tar == null) {
      return false;
    }
    for (String field : fields) {
      if (tar.isFieldExist(field)) {
        String typeStr = tar.getField(field).getFieldClassName();
        if (MacUtil.isIn(typeStr, "Double")) {
          if (tar.getDouble(rec, field) == 0) {
            return false;
          }
        } else if (MacUtil.isIn(typeStr, "Integer")) {
          if (tar.getInteger(rec, field) == 0) {
            return false;
          }
        } else if (MacUtil.isIn(typeStr, "Long")) {
          if (tar.getLong(rec, field) == 0) {
            return false;
          }
        } else if (MacUtil.isIn(typeStr, "Date")) {
          if (tar.getValue(rec, field).equals(DateLib.getEmptyTime())) {
            return false;
          }
        } else if (MacUtil.isIn(typeStr, "Datetime")) {
          if (tar.getValue(rec, field).equals(DateLib.getEmptyTime())) {
            return false;
          }
        } else if (MacUtil.isIn(typeStr, "Boolean")) {
          if (!tar.getBoolean(rec, field)) {
            return false;
          }
        } else {
          if (tar.getString(rec, field).equals("")) {
            return false;
          }
        }
      } else {
        return false;
      }

    }
    return true;
  }

  /**
   * Only use this function when all method are regarded deprecated, try better to replace it by
   * using ifAllFieldsExisted
   */
  @Deprecated
  public static boolean ifAllFieldExisted(SqlTable table, List<String> fields) {
    if (table == null) {
      return false;
    }
    for (String field : fields) {
      if (!table.isFieldExist(field)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the subset of fields present in the table, in the given order, or null when the table
   * has no rows.
   */
  public static List<String> ifAnyFieldsExisted(SqlTable table, List<String> fields) {
    if (!SHOUtil.hasData(table)) {
      return null;
    }
    List<String> result = new ArrayList<>();
    for (String field : fields) {
      if (table.isFieldExist(field)) {
        result.add(field);
      }
    }
    return result;
  }

  public static List<String> ifAnyFieldsExisted(SqlTable table, String... fields) {
    return ifAnyFieldsExisted(table, Arrays.asList(fields));
  }

  /**
   * Unlike the List form, a table with no rows gives false.
   */
  public static boolean ifAllFieldExisted(SqlTable table, String... fields) {
    if (!SHOUtil.hasData(table)) {
      return false;
    }
    for (String field : fields) {
      if (!table.isFieldExist(field)) {
        return false;
      }
    }
    return true;
  }

/**
 * Only use this function when all method are regarded deprecated, try better to replace it by
 * using ifAllFieldsExisted
 */

  @Deprecated
  public static boolean fieldExisted(SqlTable table, String... fields) {
    if (!SHOUtil.hasData(table)) {
      return false;
    }
    for (String field : fields) {
      if (!table.isFieldExist(field)) {
        return false;
      }
    }
    return true;
  }

  /**
   * True only when every name is a column whose class name is exactly Date; Datetime columns do
   * not pass.
   */
  public static boolean isDateFields(SqlTable table, String... fields) {
    if (!SHOUtil.hasData(table)) {
      return false;
    }
    for (String field : fields) {
      if (!table.isFieldExist(field) || !table.getField(field).getFieldClassName().equals("Date")) {
        return false;
      }
    }
    return true;
  }

  /**
   * Every column must be Integer, Double or Long; a missing column, another type, or a table
   * without rows gives false.
   */
  public static boolean isNumberFields(SqlTable table, String... fields) {
    if (!SHOUtil.hasData(table)) {
      return false;
    }
    for (String field : fields) {
      if (!table.isFieldExist(field) ||
          !MacUtil.isIn(table.getField(field).getFieldClassName(), "Integer", "Double", "Long")) {
        return false;
      }
    }
    return true;
  }

  public static boolean isStringFields(SqlTable table, String... fields) {
    if (!SHOUtil.hasData(table)) {
      return false;
    }
    for (String field : fields) {
      if (!table.isFieldExist(field) ||
          !MacUtil.isIn(table.getField(field).getFieldClassName(), "String")) {
        return false;
      }
    }
    return true;
  }

  /**
   * Id columns are the Long ones.
   */
  public static boolean isIdFields(SqlTable table, String... fields) {
    if (!SHOUtil.hasData(table)) {
      return false;
    }
    for (String field : fields) {
      if (!table.isFieldExist(field) ||
          !MacUtil.isIn(table.getField(field).getFieldClassName(), "Long")) {
        return false;
      }
    }
    return true;
  }

  public static void createDoubleFields(SqlTable tar, String... fields) {
    createFields(tar, Double.class, fields);
  }

  public static void createBooleanFields(SqlTable tar, String... fields) {
    createFields(tar, Boolean.class, fields);
  }

  /**
   * Concatenates the string values of the existing columns with no separator; missing columns are
   * logged and skipped. Values 12, 3 and 1, 23 both give 123.
   */
  public static String mergeFieldsForIndex(SqlTable tar, int rec, String... fields) {
    String result = "";
    for (int i = 0; i < fields.length; i++) {
      if (tar.isFieldExist(fields[i])) {
        result = result.equals("") ? tar.getValueStr(rec, fields[i]) : result + tar.getValueStr(rec, fields[i]);
      } else {
        CawLog.error("SHO Util parameter error, cannot find field: " + fields[i]);
      }
    }
    return result;
  }

  /**
   * Like mergeFieldsForIndex but puts Separator between values; a leading empty value is absorbed,
   * because the separator is added only once result is non-empty.
   */
  public static String mergeFieldsWithSeparator(SqlTable tar, int rec, String Separator, String... fields) {
    String result = "";
    for (int i = 0; i < fields.length; i++) {
      if (tar.isFieldExist(fields[i])) {
        result = result.equals("") ? tar.getValueStr(rec, fields[i]) : result + Separator + tar.getValueStr(rec, fields[i]);
      } else {
        CawLog.error("SHO Util parameter error, cannot find field: " + fields[i]);
      }
    }
    return result;
  }

  public static void createLongFields(SqlTable tar, String... fields) {
    createFields(tar, Long.class, fields);
  }

  public static void createStringFields(SqlTable tar, String... fields) {
    createFields(tar, String.class, fields);
  }

  public static void printSqlTable(SqlTable src, List<String> fields) {
    SqlTableLib.printSqlTable(src, fields);
  }

  public static void printSqlTable(SqlTable src, String... fields) {
    SqlTableLib.printSqlTable(src, Arrays.asList(fields));
  }

  /**
   * Adds a column of clazz for each name not already present; a null table is ignored, and calling
   * it twice adds nothing new.
   */
  public static void createFields(SqlTable tar, Class clazz, String... fields) {
    if (tar == null) {
      return;
    }
    for (String field : fields) {
      if (!tar.isFieldExist(field)) {
        tar.addField(new SqlTableField(field, clazz));
      }
    }
  }

  /**
   * Returns a new table of tar's structure holding copies of the rows whose string value in
   * fieldName equals keyValue; TableAppendAuto calls condition once per source row, with incRow
   * set to that row.
   */
  public static SqlTable cloneFromTable(SqlTable tar, String fieldName, String keyValue) {

    SqlTable result = tar.genEmptyTable();
    ITableAppend footerAppend = new TableAppendAuto(result, tar) {
      @Override
      public boolean condition() {
        return tar.getString(incRow, fieldName).equals(keyValue);
      }
    };
    footerAppend.action();
    return result;
  }

  public static void clearFields(SqlTable tar, int rec, String... fields) {
    clearFields(tar, Arrays.asList(fields), rec);
  }

  public static void clearFields(SqlTable tar, String[] fields, int rec) {
    clearFields(tar, Arrays.asList(fields), rec);
  }
  /**
   * True when at least one listed, existing column is empty at rec by its type; missing columns
   * are ignored. Unlike ifAllFieldsEmpty, an empty table or field list gives false.
   */
  public static boolean ifAnyFieldsEmpty(SqlTable tar, List<String> fields, int rec) {
    boolean isEmpty = false;
    if (tar == null || tar.size() == 0 || fields == null || fields.size() == 0) {
      return false;
    }
    for (String fieldName : fields) {
      if (tar.isFieldExist(fieldName)) {
        String typeStr = tar.getField(fieldName).getFieldClassName();
        if (MacUtil.isIn(typeStr, "Double")) {
          if (tar.getDouble(rec, fieldName) == 0) {
            isEmpty = true;
          }
        } else if (MacUtil.isIn(typeStr, "Integer")) {
          if (tar.getInteger(rec, fieldName) == 0) {
            isEmpty = true;
          }
        } else if (MacUtil.isIn(typeStr, "Long")) {
          if (tar.getLong(rec, fieldName) == 0) {
            isEmpty = true;
          }
        } else if (MacUtil.isIn(typeStr, "Date")) {
          if (tar.getValue(rec, fieldName).equals(DateLib.getEmptyTime())) {
            isEmpty = true;
          }
        } else if (MacUtil.isIn(typeStr, "Datetime")) {
          if (tar.getValue(rec, fieldName).equals(DateLib.getEmptyTime())) {
            isEmpty = true;
          }
        } else if (MacUtil.isIn(typeStr, "Boolean")) {
          if (!tar.getBoolean(rec, fieldName)) {
            isEmpty = true;
          }
        } else {
          if (tar.getString(rec, fieldName).equals("")) {
            isEmpty = true;
          }
        }
      }
    }
    return isEmpty;
  }

  /**
   * Resets each listed, existing column at row rec to its type's empty value; other rows are
   * untouched.
   */
  public static void clearFields(SqlTable tar, List<String> fields, int rec) {
    if (tar == null || tar.size() == 0 || fields == null || fields.size() == 0) {
      return;
    }
    fields.forEach(fieldName -> {
      if (tar.isFieldExist(fieldName)) {
        final String typeStr = tar.getField(fieldName).getFieldClassName();
        if (MacUtil.isIn(typeStr, "Double")) {
          tar.setDouble(rec, fieldName, 0D);
        } else if (MacUtil.isIn(typeStr, "Integer")) {
          tar.setInteger(rec, fieldName, 0);
        } else if (MacUtil.isIn(typeStr, "Long")) {
          tar.setLong(rec, fieldName, 0L);
        } else if (MacUtil.isIn(typeStr, "Date")) {
          tar.setValue(rec, fieldName, DateLib.getEmptyTime());
        } else if (MacUtil.isIn(typeStr, "Datetime")) {
          tar.setValue(rec, fieldName, DateLib.getEmptyTime());
        } else if (MacUtil.isIn(typeStr, "Boolean")) {
          tar.setBoolean(rec, fieldName, false);
        } else {
          tar.setString(rec, fieldName, "");
        }
      }
    });
  }

  public static void clearFields(SqlTable tar, String... fields) {
    clearFields(tar, Stream.of(fields).collect(Collectors.toList()));
  }

  /**
   * Resets each listed, existing column to its type's empty value in every row; a column whose
   * type matches none of the known names gets "" through setObject.
   */
  public static void clearFields(SqlTable tar, List<String> fields) {
    if (tar == null || tar.size() == 0 || fields == null || fields.size() == 0) {
      return;
    }

    fields.forEach(fieldName -> {
      if (tar.isFieldExist(fieldName)) {
        final String fieldClassName = tar.getField(fieldName).getFieldClassName();

        tar.forEach(rec -> {
          if (MacUtil.isIn(fieldClassName, "Double")) {
            tar.setDouble(rec, fieldName, 0D);
          } else if (MacUtil.isIn(fieldClassName, "Integer")) {
            tar.setInteger(rec, fieldName, 0);
          } else if (MacUtil.isIn(fieldClassName, "Long")) {
            tar.setLong(rec, fieldName, 0L);
          } else if (MacUtil.isIn(fieldClassName, "Date")) {
            tar.setObject(rec, fieldName, DateLib.getEmptyTime());
          } else if (MacUtil.isIn(fieldClassName, "Datetime")) {
            tar.setObject(rec, fieldName, DateLib.getEmptyTime());
          } else if (MacUtil.isIn(fieldClassName, "Boolean")) {
            tar.setObject(rec, fieldName, false);
          } else if (MacUtil.isIn(fieldClassName, "String")) {
            tar.setString(rec, fieldName, "");
          } else {
            tar.setObject(rec, fieldName, "");
          }
        });
      }
    });
  }

  public static void createIntegerFields(SqlTable tar, String... fields) {
    createFields(tar, Integer.class, fields);
  }

  /**
   * Sums AmtField over the rows whose fieldName string equals keyValue, via a filtered copy; e.g.
   * matching amounts 4.5 and 2 give 6.5.
   */
  public static double sumAmtForOneField(SqlTable tar, String fieldName, String keyValue, String AmtField) {
    SqlTable result = cloneFromTable(tar, fieldName, keyValue);
    return Arrays.stream(result.getDoubleArray(AmtField)).sum();
  }

  public static double sumAmtForOneField(SqlTable tar, String fieldName, Long keyValue, String AmtField) {
    // The id is compared as text, so 42L matches the string value 42.
    return sumAmtForOneField(tar, fieldName, keyValue + "", AmtField);
  }

  /**
   * Copies every row into a new table of the same structure.
   */
  public static SqlTable cloneFromTable(SqlTable tar) {
    SqlTable result = tar.genEmptyTable();
    ITableAppend footerAppend = new TableAppendAuto(result, tar) {
      @Override
      public boolean condition() {
        return true;
      }
    };
    footerAppend.action();
    return result;
  }

  /**
   * cond receives the source row number.
   */
  public static SqlTable cloneFromTable(SqlTable tar, SqlCond cond) {
    SqlTable result = tar.genEmptyTable();
    ITableAppend footerAppend = new TableAppendAuto(result, tar) {
      @Override
      public boolean condition() {
        return cond.condition(incRow);
      }
    };
    footerAppend.action();
    return result;
  }

  /**
   * The column must hold Double values, because the value is cast to Double; rows match by exact
   * == on the double.
   */
  public static SqlTable cloneFromTable(SqlTable tar, String fieldName, double id) {
    SqlTable result = tar.genEmptyTable();
    ITableAppend footerAppend = new TableAppendAuto(result, tar) {
      @Override
      public boolean condition() {
        if (((Double) tar.getValue(incRow, fieldName)).doubleValue() == id) {
          return true;
        }
        return false;
      }
    };
    footerAppend.action();
    return result;
  }

  /**
   * Same as the double form, with a cast to Long.
   */
  public static SqlTable cloneFromTable(SqlTable tar, String fieldName, long id) {
    SqlTable result = tar.genEmptyTable();
    ITableAppend footerAppend = new TableAppendAuto(result, tar) {
      @Override
      public boolean condition() {
        if (((Long) tar.getValue(incRow, fieldName)).longValue() == id) {
          return true;
        }
        return false;
      }
    };
    footerAppend.action();
    return result;
  }

  /**
   * A row is copied only when both the long match and cond hold.
   */
  public static SqlTable cloneFromTable(SqlTable tar, String fieldName, long id, SqlCond cond) {
    SqlTable result = tar.genEmptyTable();
    ITableAppend footerAppend = new TableAppendAuto(result, tar) {
      @Override
      public boolean condition() {
        if ((tar.getLong(incRow, fieldName) == id && cond.condition(incRow))) {
          return true;
        }
        return false;
      }
    };
    footerAppend.action();
    return result;
  }

  /**
   * input two records from two table, and return the names of the included fields whose values differ
   *
   * @param src           records from one table
   * @param tar           records from the other table
   * @param rec_src       record in src
   * @param rec_tar       record in tar
   * @param inculdeFields inputted fields which is supposed existed in both table
   * @return difference of the two records
   */
  public static List<String> compareTheSameFields(SqlTable src, SqlTable tar, int rec_src, int rec_tar, List<String> inculdeFields) {

    // Only names in inculdeFields that appear in either table are compared, each once, by their
    // string forms.
    List<String> diffList = ListLib.newList();
    List<String> list = Stream.of(src.getFieldsName(), tar.getFieldsName())
        .flatMap(Collection::stream).distinct()
        .filter(val -> inculdeFields.contains(val)).collect(Collectors.toList());

    for (String fieldName : list) {
      String srcVal = src.getValueStr(rec_src, fieldName);
      String tarVal = tar.getValueStr(rec_tar, fieldName);

      if (!srcVal.equals(tarVal)) {
        diffList.add(fieldName);
      }
    }
    return diffList;
  }

  /**
   * return a index row number at the specific table, which is the same as keyStr
   */
  @Deprecated
  public static int seekSingleRow(SqlTable table, String stringField_or_dateField, String keyStr) {
    // The index is built twice, once for the null check and once for the seek; an empty table
    // gives -1.
    if (generateIndex(table, Arrays.asList(stringField_or_dateField)) == null) {
      return -1;
    }
    return generateIndex(table, Arrays.asList(stringField_or_dateField)).seek(keyStr);
  }

  public static int seekSingleRow(SqlTable table, String stringField_or_dateField, Object keyStr) {
    if (generateIndex(table, Arrays.asList(stringField_or_dateField)) == null) {
      return -1;
    }
    return generateIndex(table, Arrays.asList(stringField_or_dateField)).seek(keyStr);
  }

  /**
   * Same as the other forms, seeking a long id.
   */
  public static int seekSingleRow(SqlTable table, String fieldName, long id) {
    if (generateIndex(table, Arrays.asList(fieldName)) == null) {
      return -1;
    }
    return generateIndex(table, Arrays.asList(fieldName)).seek(id);
  }

  /**
   * 依据传进来的参考资料 删除子经理下不符合条件的行缩
   *
   * @param main      参考资料
   * @param sub       子资料
   * @param fieldName 关键字
   */
  public static void clearSubFooterTable(SqlTable main, SqlTable sub, String fieldName) {
    // An empty main table empties sub completely.
    if (!SHOUtil.hasData(main) && sub != null) {
      sub.clear();
    }
    if (!SHOUtil.hasData(main) || !SHOUtil.hasData(sub) || !main.isFieldExist(fieldName) || !sub.isFieldExist(fieldName)) {
      return;
    }
    // Main's key values as strings; sub rows whose key is not among them are deleted.
    List<String> footerKeys = Arrays.stream(main.getStringArray(fieldName))
        .collect(Collectors.toList());

    TableDeleteAdapter delete = new TableDeleteAdapter(sub) {
      @Override
      public boolean condition() {
        return !footerKeys.contains(sub.getString(srcRow, fieldName));
      }
    };
    delete.action();
  }

  /**
   * Keeps only the rows whose fieldName string equals value and deletes every other row in place.
   */
  public static void keepFromTable(SqlTable tarTable, String fieldName, String value) {
    TableDeleteAdapter delete = new TableDeleteAdapter(tarTable) {
      @Override
      public boolean condition() {
        return !tarTable.getString(srcRow, fieldName).equals(value);
      }
    };
    delete.action();
  }

  /**
   * Deletes the rows whose string value in fieldName equals value.
   */
  public static void deleteFromTable(SqlTable tarTable, String fieldName, String value) {
    TableDeleteAdapter delete = new TableDeleteAdapter(tarTable) {
      @Override
      public boolean condition() {
        return tarTable.getString(srcRow, fieldName).equals(value);
      }
    };
    delete.action();
  }

  /**
   * 复制行  依据传来的行复制整行
   *
   * @param srcRow   被复制行
   * @param tarRow   复制后的行
   * @param srcTable 复制前所在资料表
   * @param tarTable 复制后所在资料表
   */
  public static void copyRow(int srcRow, int tarRow, SqlTable srcTable, SqlTable tarTable) {
    if (srcTable == null) {
      return;
    }
    // Every source column name is copied to the same name in tarTable, when tarTable has it.
    copyRowByFields(srcRow, tarRow, srcTable.getFieldsName().stream().toArray(String[]::new), srcTable, tarTable);
  }

  /**
   * Copies between columns within one row of the same table, e.g. srcFields a and tarFields b put
   * the row's a value into b.
   */
  public static void copyRowByFields(int srcRow, String[] srcFields, String[] tarFields, SqlTable src) {
    copyRowByFields(srcRow, srcRow, srcFields, tarFields, src, src);
  }

  /**
   * Pairs srcFields[i] with tarFields[i], so tarFields must be at least as long as srcFields; a
   * pair with either column missing is skipped.
   */
  public static void copyRowByFields(int srcRow, int tarRow, String[] srcFields, String[] tarFields, SqlTable src, SqlTable tar) {
    for (int i = 0; i < srcFields.length; i++) {
      if (src.isFieldExist(srcFields[i]) && tar.isFieldExist(tarFields[i])) {
        tar.setValue(tarRow, tarFields[i], src.getValue(srcRow, srcFields[i]));
      }
    }
  }

  public static void copyRowByFields(int srcRow, int tarRow, String[] tarFields, SqlTable src, SqlTable tar) {
    copyRowByFields(srcRow, tarRow, tarFields, tarFields, src, tar);
  }


  /**
   * Keeps the rows where sd holds and deletes the rest; deleteByCond does the opposite.
   */
  public static void filterByCond(SqlTable tar, SqlCond sd) {
    if (tar == null) {
      return;
    }
    // Rows are collected first and deleted in one deleteRows call after the loop, so the rows
    // being walked are not removed mid-iteration.
    Set<Integer> removeIndexs = new HashSet<>();
    for (int rec : tar) {
      if (sd.condition(rec)) {
        continue;
      }
      removeIndexs.add(rec);
    }
    if (!removeIndexs.isEmpty()) {
      tar.deleteRows(removeIndexs);
    }
  }

  public static void deleteByCond(SqlTable tar, SqlCond sd) {
    if (tar == null) {
      return;
    }
    Set<Integer> removeIndexs = new HashSet<>();
    for (int rec : tar) {
      if (!sd.condition(rec)) {
        continue;
      }
      removeIndexs.add(rec);
    }
    if (!removeIndexs.isEmpty()) {
      tar.deleteRows(removeIndexs);
    }
  }

  /**
   * Sets fieldName to value in every row where sd holds.
   */
  public static void replaceValByCond(SqlTable tar, SqlCond sd, String fieldName, Object value) {
    if (!SHOUtil.hasData(tar)) {
      return;
    }
    for (int rec : tar) {
      if (!sd.condition(rec)) {
        continue;
      }
      tar.setValue(rec, fieldName, value);
    }
  }

  public static void main(String[] args) throws ScriptException {
  }

  /**
   * Appends all of inc's rows to src; src is the table that grows.
   */
  public static void cloneTable(SqlTable src, SqlTable inc) {
    SqlTableUtil.appendByCond(src, inc, rec -> true);
  }

  /**
   * Returns a new table of src's structure holding the rows that pass sd.
   */
  public static SqlTable cloneTable(SqlTable src, SqlCond sd) {
    SqlTable tar = src.genEmptyTable();
    appendByCond(tar, src, sd);
    return tar;
  }

  // used for calculation
  public static SqlTableFormula cloneTableForCalc(SqlTable src, SqlCond sd) {
    SqlTable tar = src.genEmptyTable();
    appendByCond(tar, src, sd);
    // The filtered copy is wrapped by SqlTableFormula.build.
    return SqlTableFormula.build(tar);
  }

  /**
   * Returns null, not an empty table, when src has no rows.
   */
  public static SqlTable cloneTable(SqlTable src) {
    SqlTable tar = null;
    if (SHOUtil.hasData(src)) {
      tar = src.genEmptyTable();
      SqlTableUtil.appendByCond(tar, src, rec -> true);
    }
    return tar;
  }

  /**
   * Appends to src each row of inc that passes sd, where sd gets inc's row number. Only columns
   * present in both tables with the same class name are copied; other columns of the new row are
   * not written.
   */
  public static void appendByCond(SqlTable src, SqlTable inc, SqlCond sd) {
    if (src == null || inc == null) {
      return;
    }
    Vector<String> commonFields = new Vector<>();
    for (String fieldName : inc.getFieldsName()) {
      SqlTableField tarField = inc.getField(fieldName);
      SqlTableField srcField = src.getField(fieldName);
      if (srcField == null || tarField == null || !tarField.getFieldClassName().equals(srcField.getFieldClassName())) {
        continue;
      }
      commonFields.add(fieldName);
    }
    for (int incRow = 1; incRow <= inc.size(); incRow++) {
      if (!sd.condition(incRow)) {
        continue;
      }
      int srcRow = src.addRow();
      // Values are written only when addRow returns a positive row number.
      if (srcRow > 0) {
        for (String fieldName : commonFields) {
          src.setValue(srcRow, fieldName, inc.getValue(incRow, fieldName));
        }
      }
    }
  }

  // if this function is used for join code field,it is not recommended for
  // silencly join several fields, because if two code of two records is the same
  // will not find their deferrence;
  public static String joinStrValuesWithSeparator(SqlTable tar, String field, String seperator) { // use for fields join field
    List<String> fields = new ArrayList<>();
    fields.add(field);
    return joinStrValuesWithSeparator(tar, fields, seperator);
  }

  /**
   * Joins every listed value of every row, row by row, with seperator; e.g. rows (A, 1) and (B, 2)
   * with a comma give A,1,B,2. A leading empty value is absorbed, since the separator is added
   * only once result is non-empty.
   */
  public static String joinStrValuesWithSeparator(SqlTable tar, List<String> fields, String seperator) { // use for records join
    String result = "";
    if (!SHOUtil.hasData(fields) || !SHOUtil.hasData(tar)) {
      return result;
    }
    for (int rec_tar : tar) {
      for (String field : fields) {
        if (result.equals("")) {
          result = tar.getValueStr(rec_tar, field);
        } else {
          result = result + seperator + tar.getValueStr(rec_tar, field);
        }
      }
    }
    return result;
  }

  /**
   * Single-row form; there is no check that the table has data.
   */
  public static String joinStrValuesWithSeparator(SqlTable tar, int rec, List<String> fields, String seperator) {
    String result = "";
    if (!SHOUtil.hasData(fields)) {
      return result;
    }
    for (String field : fields) {
      if (result.equals("")) {
        result = tar.getValueStr(rec, field);
      } else {
        result = result + seperator + tar.getValueStr(rec, field);
      }
    }
    return result;
  }

  /**
   * Uses -_-, the same separator as getKey.
   */
  public static String joinStrValuesWithDefaultSeparator(SqlTable tar, int rec, List<String> fields) {
    return joinStrValuesWithSeparator(tar, rec, fields, "-_-");
  }

  /**
   * Builds a SqlIndex seeking on the listed columns; returns null when the table or field list is
   * empty, which seekSingleRow turns into -1.
   */
  public static SqlIndex generateIndex(SqlTable table, List<String> fields) {
    if (!SHOUtil.hasData(table) || !SHOUtil.hasData(fields)) {
      return null;
    }
    return SqlIndexBuilder.createSqlIndexBuilder(table).seekFields(fields).build();
  }

  /**
   * The index keys come from seek applied to each row number.
   */
  public static SqlIndex generateIndex(SqlTable table, Function<Integer, String> seek) {
    if (!SHOUtil.hasData(table) || seek == null) {
      return null;
    }
    return SqlIndexBuilder.createSqlIndexBuilder(table).seekOpt(seek).build();
  }

  /**
   * Maps each getKey key to all of its row numbers in table order; e.g. key values X, Y, X on rows
   * 1 to 3 give X -> [1, 3] and Y -> [2].
   */
  @Deprecated
  public static Map<String, List<Integer>> generateIndexMap(SqlTable tar, String[] fields) {

    Map<String, List<Integer>> map = new HashMap<>();

    for (Integer rec : tar) {
      String key = SqlTableUtil.getKey(tar, rec, fields);
      if (map.containsKey(key)) { // 更新
        List<Integer> list = map.get(key);
        list.add(rec);
      } else { // 新增
        map.computeIfAbsent(key, k -> {
          List<Integer> list = new ArrayList<>();
          list.add(rec);
          return list;
        });
      }
    }
    return map;
  }

  /**
   * Keeps only the first row for each key; later duplicates are ignored.
   */
  @Deprecated
  public static Map<String, Integer> generateSingleIndexMap(SqlTable tar, String[] fields) {

    Map<String, Integer> map = new HashMap<>();

    for (Integer rec : tar) {
      String key = SqlTableUtil.getKey(tar, rec, fields);
      if (map.containsKey(key)) { // 原有的不会改变， index 解析的时候只会返回第一个空行
      } else { // 新增
        map.put(key, rec);
      }
    }
    return map;
  }

  /**
   * Unlike generateIndex, an empty field list is passed to the builder instead of returning null.
   */
  @Deprecated
  public static SqlIndex generateIndexForFields(SqlTable table, List<String> fields) {
    if (!SHOUtil.hasData(table)) {
      return null;
    }
    return SqlIndexBuilder.createSqlIndexBuilder(table).seekFields(fields).build();
  }

  /**
   * calculate the sum of amount value in sub daTaBase and save the data to another table for
   * calculate
   *
   * @param tarRec   the record in the table which want to reffer sub database's sum value
   * @param tarTable table receiving the sum
   * @param tarField field receiving the sum
   * @param srcTable table holding the amounts
   * @param srcField amount field to sum
   * @param tarId    key field in tarTable
   * @param srcId    key field in srcTable matched against tarId
   */

  public static void calc_sumAmt_backToSrcTable(int tarRec, SqlTable tarTable, String tarField, SqlTable srcTable, String srcField,
                                                String tarId, String srcId) {
    // Nothing is written when either table has no rows.
    if (!SHOUtil.hasData(tarTable) || !SHOUtil.hasData(srcTable))
      return;
    // Writes the sum of srcField over the srcTable rows whose srcId equals tarTable's tarId at
    // tarRec; e.g. srcId 5, 5, 7 with amounts 10, 15, 3 and tarId 5 write 25.
    tarTable.setValue(tarRec, tarField,
        Arrays.stream(SqlTableUtil.cloneTable(srcTable, po_row -> srcTable.getLong(po_row, srcId) == tarTable.getLong(tarRec, tarId))
            .getDoubleArray(srcField)).sum());
  }

  /**
   * Passes the new row number to c so the caller can fill it.
   */
  public static void addRow(SqlTable tar, IntConsumer c) {
    int row = tar.addRow();
    c.accept(row);
  }

/**
 * @param p period to split by
 * @param src source table, including original start date & end date fields name
 * @param tar table saving splitted period
 */
public static SqlTable splitTableBasicOnPeriod(SHOStaticVar.Period p, SqlTable src, SqlTable tar,Date start, Date end, TernaryConsumer<Integer, Integer, PeriodDto> whileSplit, String startField, String endField){
  // Cuts start..end into month or week slices, clipping the first and last slice to the range. It
  // then adds one tar row per slice for every src row, sets startField and endField, and hands
  // (src row, new tar row, period key) to whileSplit. Missing arguments or an empty src give a new
  // empty table of src's structure.
  if( start==null || end==null || p == null || !SHOUtil.hasData(src) ){
    return src.genEmptyTable();
  }
  if( tar==null ) return src.genEmptyTable();
  LocalDate temStart = DateUtil.UDateToLocalDate(start);
  LocalDate temEnd = DateUtil.UDateToLocalDate(end);

  List<LocalDate[]> periods = new ArrayList<>();
  // Each pass makes one slice from temStart to the period end or to end, whichever is earlier,
  // then moves temStart to the next day.
  while( !temStart.isAfter(temEnd) ){
      LocalDate[] dates = new LocalDate[]{ temStart,temStart };
      LocalDate periodEnd = null;
      if( p==SHOStaticVar.Period.month ){
          // Last day of temStart's month: a start on the 15th of a 30-day month gives the 30th.
          periodEnd = temStart.plusMonths(1).withDayOfMonth(1).plusDays(-1);
      }
      if( p==SHOStaticVar.Period.weekStartWithSunday ){
          if( temStart.getDayOfWeek()!=DayOfWeek.SUNDAY ){
              // DayOfWeek.SUNDAY as adjuster moves to the Sunday of the same Monday-to-Sunday
              // week, which is on or after temStart; one day back gives the Saturday that closes a
              // Sunday-start week, so a Wednesday start ends on the following Saturday.
              periodEnd = temStart.with(WeekFields.SUNDAY_START.getFirstDayOfWeek()).plusDays(-1);
          }else{
              // A Sunday start spans a full seven days, ending on Saturday.
              periodEnd = temStart.plusWeeks(1).plusDays(-1);
          }
      }

      if( p==SHOStaticVar.Period.weekStartWithMonday ){
          if( temStart.getDayOfWeek()!=DayOfWeek.MONDAY ){
              // Moves back to the Monday of the current ISO week, then one week forward less a
              // day, ending on Sunday; a Wednesday start ends four days later.
              periodEnd = temStart.with(WeekFields.ISO.getFirstDayOfWeek()).plusWeeks(1).plusDays(-1);
          }else{
              periodEnd = temStart.plusWeeks(1).plusDays(-1);
          }
      }

      // The final slice is clipped to end, and moving temStart past end stops the loop.
      if( periodEnd.isAfter(temEnd) ){
        dates[1] = temEnd;
        temStart = temEnd.plusDays(1);
      }else{
        dates[1] = periodEnd;
        temStart = periodEnd.plusDays(1);
      }
      periods.add(dates);
  }
  // Ensures the period columns exist as Date columns; tar keeps any rows it already has, and new
  // rows are appended after them.
  createDateFields(tar, startField,endField);
  createIntegerFields(tar);
  // Rows are appended src-row-major: with 2 src rows and 3 slices, the rows for the first src row
  // come before those for the second, six rows in all.
  for( Integer src_rec : src ){
      for( LocalDate[] dates : periods ){
          int index = tar.addRow();
          PeriodDto dto = null;
          // period
          tar.setObject(index,startField,DateUtil.localDateToUdate(dates[0]) );
          tar.setObject(index,endField,DateUtil.localDateToUdate(dates[1]) );
          // seek field
          if( p==SHOStaticVar.Period.month ){
              // Month keys carry the year and month, with week 0.
              dto = PeriodDto.of(dates[0].getYear(),dates[0].getMonthValue(),0);
          }
          if( p==SHOStaticVar.Period.weekStartWithMonday ){
              // Week keys carry the week-based year and week number with month 0, so a week
              // crossing a year boundary takes the week-based year, not the calendar year.
              dto = PeriodDto.of(dates[0].get(WeekFields.ISO.weekBasedYear()),0,dates[0].get(WeekFields.ISO.weekOfWeekBasedYear()));
          }
          if( p==SHOStaticVar.Period.weekStartWithSunday ){
              dto = PeriodDto.of(dates[0].get(WeekFields.SUNDAY_START.weekBasedYear()),0,dates[0].get(WeekFields.SUNDAY_START.weekOfWeekBasedYear()));
          }

          whileSplit.accept(src_rec,index,dto);
      }

  }
  return tar;
}
}
