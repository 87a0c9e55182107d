package com.zaldator.erp.sho.share.sqltable;

import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.erp.sho.share.sqltable.event.Event;
import com.zaldator.erp.sho.share.sqltable.event.RowsDeleteEvent;
import com.zaldator.erp.sho.share.sqltable.event.RowsDeleteEventImpl;
import com.zaldator.erp.sho.share.sqltable.event.SimpleValueChangeEventImpl;
import com.zaldator.erp.sho.share.sqltable.event.ValueChangeEvent;
import com.zaldator.erp.sho.share.sqltable.function.FormatColumnData;
import com.zaldator.erp.sho.share.sqltable.listener.Listener;
import com.zaldator.erp.sho.share.sqltable.print.TableColumnRender;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/**
 * Wraps a {@link SqlTable}, delegating to it, tracking the current row and
 * notifying listeners on row deletion and value changes.
 */
public abstract class SqlTableBase extends SqlTable {
  boolean ignoreCase = true;
  private static final long serialVersionUID = 1L;

  protected SqlTable table;

  EnumMap<Event.EventType, List<Listener>> listenerMap = new EnumMap<>(Event.EventType.class);

  protected int row = 0;

  public SqlTableBase(final SqlTable table) {
    this.table = table;
  }

  // ===============================Listeners Implements=============================
  public void addListener(Event.EventType et, Listener l) {
    listenerMap.compute(et, (k, v) -> {
      if (v == null) {
        v = ListLib.newList();
      }

      v.add(l);
      return v;
    });
  }

  public List<Listener> getListeners(Event.EventType et) {
    return listenerMap.get(et);
  }

  /**
   *
   * @return {@link SqlTable}
   */
  public SqlTable getTable() {
    return table;
  }

  /**
   *
   * @param rec
   * @param fieldName
   * @return Date value in specify field including in specify row
   */
  public Date getDate(int rec, String fieldName) {
    if (this.getValue(rec, fieldName) instanceof Date) {
      return (Date) this.getValue(rec, fieldName);
    } else {
      return null;
    }
  }

  /**
   *
   * @param
   *          add row and set value of this new row
   */
  public void addRow(String... values) {
    // Appends one row and makes it the current row; values are then written by field position, so
    // values[i] goes to the i-th name from getFieldsName(). Fewer values than fields throws
    // ArrayIndexOutOfBoundsException part-way, leaving the new row partly filled; extra values are
    // ignored.
    addRow();
    final int length = values.length;
    int count = table.getFieldCount();

    List<String> fieldNames = table.getFieldsName();
    for (int i = 0; i < fieldNames.size(); i++) {
      if (table.getField(fieldNames.get(i)).getClassType() == SqlClassType.Date
          || table.getField(fieldNames.get(i)).getClassType() == SqlClassType.DateTime) {
        // Date and DateTime fields take the text through DateFormatLib.createDate; all other
        // fields receive the raw string as given.
        Date date = DateFormatLib.createDate(values[i]);
        // Writes go straight to the wrapped table, so no value-change listeners are notified for
        // rows built this way.
        table.setValue(row, fieldNames.get(i), date);
      } else {
        table.setValue(row, fieldNames.get(i), values[i]);
      }
    }

  }

  public void setTable(SqlTable table) {
    this.table = table;
  }

  public String getName() {
    return table.getName();
  }

  public void setName(String name) {
    table.setName(name);
  }

  public void addField(SqlTableField thisField) {
    table.addField(thisField);
  }

  public void forEach(Consumer<? super Integer> action) {
    table.forEach(action);
  }

  public void deleteField(String fieldName) {
    if (ignoreCase) {
      table.isFieldExist(fieldName);
    }
    table.deleteField(fieldName);
  }

  public int hashCode() {
    return table.hashCode();
  }

  public void deleteField(SqlTableField thisField) {
    table.deleteField(thisField);
  }

  public SqlTableField getField(String fieldName) {
    return table.getField(fieldName);
  }

  public Spliterator<Integer> spliterator() {
    return table.spliterator();
  }

  public boolean isFieldExist(String fieldName) {
    return table.isFieldExist(fieldName);
  }

  public int getFieldCount() {
    return table.getFieldCount();
  }

  public List<SqlTableField> getFields() {
    return table.getFields();
  }

  @Override
  public List<String> getFieldsName() {
    return table.getFieldsName();
  }

  public SqlTableOpt genEmptyTable() {
    return new SqlTableOpt(table.genEmptyTable());

  }

  public SqlTableOpt genEmptyCopy() {
    return new SqlTableOpt(table.genEmptyCopy());
  }

  public SqlTableOpt genCopy() {
    return new SqlTableOpt(table.genCopy());
  }

  public boolean equals(Object obj) {
    return table.equals(obj);
  }

  /**
   * Clear all the records.
   */
  public void clear() {
    table.clear();
  }

  /**
   * The size of the {@code SqlTable}.
   *
   * @return {@code int} size.
   */
  public int size() {
    return table.size();
  }


  public boolean deleteRows(Collection<Integer> c) {
    if (!SHOUtil.hasData(c)) {
      return false;
    }
    // The current row moves up by the number of deleted rows before it. With row 5 and deletions
    // {2, 3}, row becomes 3; with {2, 7}, row becomes 4.
    int before = (int) c.stream()
        .mapToInt(a -> a)
        .distinct()
        .filter(a -> a < row)
        .count();

    if (before > 0) {
      this.row -= before;
    }
    // Listeners are told before the rows are removed, so they still see the old rows at the given
    // indexes.
    fireDeleteRowEvent(c);
    return table.deleteRows(c);

  }

  public String toString() {
    return table.toString();
  }

  public boolean deleteRow() {
    // Uses size() as the index, so with 1-based record numbers this deletes the last row.
    return deleteRow(size());
  }

  public void ensureCapacityInternal(int minCapacity) {
    table.ensureCapacityInternal(minCapacity);
  }

  public boolean deleteRow(int rec) {
    // The event fires before the delete is attempted, so listeners hear of it even when the delete
    // then returns false.
    fireDeleteRowEvent(Arrays.asList(rec));
    boolean success = table.deleteRow(rec);
    // Keeps the current row on the same record when a row above it is removed; deleting the
    // current row itself leaves the index unchanged.
    if (success && this.getRow() > rec) {
      this.row--;
    }
    return success;

  }

  public int addRow() {
    // Passing size() + 1 appends after the last row; the current row moves to the index the table
    // returns.
    return addRow(size() + 1);
  }

  // add rows with records
  public void addRows(int number) {
    for (int i = 0; i < number; i++) {
      // Each pass appends at the end and moves the current row, so afterwards it points at the
      // last added row.
      addRow(size() + 1);
    }
  }

  public int addRow(int rec) {
    // The current row follows whatever index the wrapped table reports, not rec itself.
    this.row = table.addRow(rec);
    return this.row;
  }

  public int copyRow(int srcRow) {
    // The copy becomes the current row.
    this.row = table.copyRow(srcRow);
    return this.row;

  }

  public int coverRow(int srcRow, int tarRow) {
    // Unlike addRow and copyRow, this leaves the current row unchanged.
    return table.coverRow(srcRow, tarRow);

  }

  /**
   * get {@code recno} index row value of {@code fieldName} column in string type.
   * <p>
   *
   * @param rec
   *          int be {@code recno} index.
   * @param fieldName
   *          String Type be {@code fieldName} column.
   * @return String {@code String} type.
   */
  public String getValueStr(int rec, String fieldName) {
    return table.getValueStr(rec, fieldName);
  }

  /**
   * get {@code recno} index row value of {@code fieldName} column in numeric type.
   * <p>
   *
   * @param rec
   *          int be {@code recno} index.
   * @param fieldName
   *          String Type be {@code fieldName} column.
   * @return double {@code double} type.
   */
  public double getValueNum(int rec, String fieldName) {
    return table.getValueNum(rec, fieldName);
  }

  /**
   * get {@code recno} index row value of {@code fieldName} column in object type.
   * <p>
   *
   * @param rec
   *          int be {@code recno} index.
   * @param fieldName
   *          String Type be {@code fieldName} column.
   * @return Object {@code Object} type.
   */
  public Object getValue(int rec, String fieldName) {
    return table.getValue(rec, fieldName);
  }

  /**
   * get {@code recno} index row value of {@code fieldName} column in string data type.
   * <p>
   *
   * @param rec
   *          int be {@code rec} index.
   * @param fieldName
   *          String Type to identify required {@code fieldName} column.
   * @return String {@code String} type.
   */
  public String getString(int rec, String fieldName) {
    return table.getString(rec, fieldName);
  }

  /**
   * get the {@code fieldName} column for array index, and set into string array type.
   * <p>
   *
   * @param fieldName
   *          String Type to identify required {@code fieldName} column.
   * @return String[]
   */
  public String[] getStringArray(String fieldName) {
    return table.getStringArray(fieldName);
  }

  /**
   * get {@code recno} index row value of {@code fieldName} column in double data type.
   * <p>
   *
   * @param rec
   *          int be {@code rec} index.
   * @param fieldName
   *          String Type to identify required {@code fieldName} column.
   * @return double {@code double} type.
   */
  public double getDouble(int rec, String fieldName) {
    return table.getDouble(rec, fieldName);
  }

  /**
   * get the data in specified column index and then set into an array as double type.
   * <p>
   *
   * @param fieldName
   *          String Type to identify required {@code fieldName} column.
   * @return double[]
   */
  public double[] getDoubleArray(String fieldName) {
    return table.getDoubleArray(fieldName);
  }

  /**
   * get {@code recno} index row data of {@code fieldName} column in integer data type.
   * <p>
   *
   * @param rec
   *          int be {@code rec} index.
   * @param fieldName
   *          String Type to identify required {@code fieldName} column.
   * @return integer {@code int} type.
   */
  public int getInteger(int rec, String fieldName) {
    return table.getInteger(rec, fieldName);
  }

  /**
   * get the data in {@code fieldName} column and set into an array as integer type.
   * <p>
   *
   * @param fieldName
   *          String Type to identify required {@code fieldName} column.
   * @return int[]
   */
  public int[] getIntegerArray(String fieldName) {
    return table.getIntegerArray(fieldName);
  }

  /**
   * get {@code recno} index row data of {@code fieldName} column in long data type.
   * <p>
   *
   * @param rec
   *          int be {@code rec} index.
   * @param fieldName
   *          String Type to identify required {@code fieldName} column.
   * @return long {@code long} type.
   */
  public long getLong(int rec, String fieldName) {
    return table.getLong(rec, fieldName);
  }

  /**
   * get the data in {@code fieldName} column and set into an array as long type.
   * <p>
   *
   * @param fieldName
   *          String Type to identify required {@code fieldName} column.
   * @return long[]
   */
  public long[] getLongArray(String fieldName) {
    return table.getLongArray(fieldName);
  }

  /**
   * get {@code recno} index row data of {@code fieldName} column in boolean data type.
   * <p>
   *
   * @param rec
   *          int be {@code rec} index.
   * @param fieldName
   *          String Type to identify required {@code fieldName} column.
   * @return boolean {@code boolean} type.
   */
  public boolean getBoolean(int rec, String fieldName) {
    return table.getBoolean(rec, fieldName);
  }

  /**
   * get the data in {@code fieldName} column and set into an array as boolean type.
   * <p>
   *
   * @param fieldName
   *          String Type to identify required {@code fieldName} column.
   * @return boolean[]
   */
  public boolean[] getBooleanArray(String fieldName) {
    return table.getBooleanArray(fieldName);
  }

  /**
   * get {@code recno} index row data of {@code fieldName} column in object data type.
   * <p>
   *
   * @param rec
   *          int be {@code rec} index.
   * @param fieldName
   *          String Type to identify required {@code fieldName} column.
   * @return Object {@code Object} type.
   */
  public Object getObject(int rec, String fieldName) {
    return table.getObject(rec, fieldName);
  }

  /**
   * get the data in {@code fieldName} column and set into an array as object type.
   * <p>
   *
   * @param fieldName
   *          String Type to identify required {@code fieldName} column.
   * @return Object[]
   */
  public Object[] getObjectArray(String fieldName) {
    return table.getObjectArray(fieldName);
  }

  public void setValue(int rec, String fieldName, Object value) {
    // Listeners are notified before the value is stored, so during the callback the table still
    // holds the old value. The same order applies to every setter below.
    fireValueChangeEvent(rec, fieldName, value);
    table.setValue(rec, fieldName, value);
  }

  public void setString(int rec, String fieldName, String value) {
    fireValueChangeEvent(rec, fieldName, value);
    table.setString(rec, fieldName, value);
  }

  public void setInteger(int rec, String fieldName, int value) {
    fireValueChangeEvent(rec, fieldName, value);
    table.setInteger(rec, fieldName, value);
  }

  public void setDouble(int recno, String fieldName, double value) {
    fireValueChangeEvent(recno, fieldName, value);
    table.setDouble(recno, fieldName, value);
  }

  public void setLong(int recno, String fieldName, long value) {
    fireValueChangeEvent(recno, fieldName, value);
    table.setLong(recno, fieldName, value);
  }

  public void setBoolean(int recno, String fieldName, boolean value) {
    fireValueChangeEvent(recno, fieldName, value);
    table.setBoolean(recno, fieldName, value);
  }

  public void setObject(int recno, String fieldName, Object value) {
    fireValueChangeEvent(recno, fieldName, value);
    table.setObject(recno, fieldName, value);
  }

  public int compare(String fieldName, int src, int tar, int ascending) {
    return table.compare(fieldName, src, tar, ascending);
  }

  public void sort(Integer[] sortIndex) {
    table.sort(sortIndex);
  }

  public void addDupCol(String srcCol, String tarCol) {
    table.addDupCol(srcCol, tarCol);
  }

  public void resetEmptyStrToNull(String fieldName) {
    table.resetEmptyStrToNull(fieldName);
  }

  public void replaceDataSetFieldName(String fieldName, String replaceName) {
    table.replaceDataSetFieldName(fieldName, replaceName);
  }

  @Override
  public Iterator<Integer> iterator() {
    return table.iterator();
  }

  public int getRow() {
    return this.row;
  }

  public void setRow(int row) {
    this.row = row;
  }

  public void printTable(List<TableColumnRender> renders, List<List<String>> columnDatas) {
    // Nothing prints when there are no columns or when the render and data lists differ in length;
    // each data list must have at least as many entries as the first one.
    if (renders == null || renders.size() == 0 || columnDatas == null || columnDatas.size() == 0
        || renders.size() != columnDatas.size()) {
      return;
    }
    StringBuilder tableBuf = new StringBuilder();
    tableBuf.append(this.getRowLineBuf(renders));
    // The header row is framed by separator lines above and below, then one line per record
    // follows.
    tableBuf.append(this.getRowDataBuf(renders, null, true, 0));
    tableBuf.append(this.getRowLineBuf(renders));
    // The record count comes from the first column only.
    for (int i = 0; i < columnDatas.get(0).size(); i++) {
      tableBuf.append(this.getRowDataBuf(renders, columnDatas, false, i));
    }
    // The table goes to the log, not to standard output.
    CawLog.info(tableBuf);
  }

  public void printTable(String fields) {
    if (fields == null) {
      return;
    }
    // Names are split on commas only; surrounding spaces are trimmed later when matched against
    // the table.
    String[] fieldsArray = fields.split(",");
    printTable(Arrays.asList(fieldsArray));
  }

  public void printTable(List<String> fields) {
    // 30 caps each column's printed width; longer values are cut with "...".
    this.printTable(fields, TableColumnRender::defaultTransfer, 30);
  }

  public void printTable() {
    this.printTable(table.getFieldsName(), TableColumnRender::defaultTransfer, 30);
  }

  public void printTable(String fields, FormatColumnData format, int maxLength) {
    if (fields == null || format == null) {
      return;
    }
    String[] fieldsArray = fields.split(",");
    printTable(Arrays.asList(fieldsArray), format, maxLength);
  }

  public void printTable(List<String> fields, FormatColumnData format, int maxLength) {
    List<TableColumnRender> renders = null;
    // A null or empty list prints every field of the table.
    if (fields == null || fields.size() == 0) {
      renders = table.getFieldsName()
          .stream()
          .map(a -> new TableColumnRender(a))
          .collect(Collectors.toList());
    } else {
      renders = fields.stream()
          .filter(a -> table.isFieldExist(a.trim()))
          .map(a -> new TableColumnRender(a.trim()))
          .collect(Collectors.toList());
    }

    // One empty list per column, filled below in the same order as renders.
    List<List<String>> columnDatas = Stream.generate(() -> new ArrayList<String>())
        .limit(renders.size())
        .collect(Collectors.toList());

    for (int i = 0; i < columnDatas.size(); i++) {
      List<String> columnData = columnDatas.get(i);
      TableColumnRender columnRender = renders.get(i);
      String fieldName = columnRender.getHeaderName();
      Class<?> clazz = table.getField(fieldName)
          .getFieldClass();
      // A field class outside the six known types yields null and is then printed as text.
      FieldType type = FieldType.get(clazz);
      if (type == null) {
        type = FieldType.Str;
      }
      columnRender.setType(type);
      switch (type) {
        case Date:
          // Dates are centred and numbers right-aligned; strings and booleans keep the render's
          // default alignment.
          columnRender.setDataAlign(TableColumnRender.Align.Center);
          columnData.addAll(Arrays.asList(table.getObjectArray(fieldName))
              .stream()
              .map(obj -> format.transfer(columnRender, obj))
              .collect(Collectors.toList()));
          break;
        case Double:
          columnRender.setDataAlign(TableColumnRender.Align.Right);
          columnData.addAll(DoubleStream.of(table.getDoubleArray(fieldName))
              .mapToObj(obj -> format.transfer(columnRender, obj))
              .collect(Collectors.toList()));
          break;
        case Str:
          columnData.addAll(Arrays.asList(table.getStringArray(fieldName))
              .stream()
              .map(obj -> format.transfer(columnRender, obj))
              .collect(Collectors.toList()));
          break;
        case Boolean:
          for (boolean b : table.getBooleanArray(fieldName)) {
            columnData.add(format.transfer(columnRender, b));
          }
          break;
        case Int:
          columnData.addAll(IntStream.of(table.getIntegerArray(fieldName))
              .mapToObj(obj -> format.transfer(columnRender, obj))
              .collect(Collectors.toList()));
          break;
        case Long:
          columnData.addAll(LongStream.of(table.getLongArray(fieldName))
              .mapToObj(obj -> format.transfer(columnRender, obj))
              .collect(Collectors.toList()));
          break;
      }
      int maxLen = columnData.stream()
          .max((a, b) -> a.length() - b.length())
          .orElse("")
          .length();
      // Width is the longest value or the header, whichever is longer, but never more than
      // maxLength. For a header "qty", values up to 8 characters and maxLength 30, the width is 8.
      columnRender.setLength(Integer.min(Integer.max(maxLen, columnRender.getHeaderName()
          .length()), maxLength));
    }
    printTable(renders, columnDatas);
  }


  /**
   * Builds one "| cell " segment per column and closes the line with "|"; with isHeader set,
   * columnDatas is not read and row is ignored.
   */
  private String getRowDataBuf(List<TableColumnRender> headers, List<List<String>> columnDatas,
      boolean isHeader, int row) {
    StringBuilder rowBuilder = new StringBuilder();
    for (int i = 0; i < headers.size(); i++) {
      String formattedData = "";
      TableColumnRender.Align align = null;
      if (isHeader) {
        align = headers.get(i)
            .getHeaderAlign();
      } else {
        align = headers.get(i)
            .getDataAlign();
      }
      if (isHeader) {
        formattedData = new StringBuilder("| ").append(getFormattedData(headers.get(i)
            .getLength(), headers.get(i)
                .getHeaderName(), align))
            .append(" ")
            .toString();
      } else {
        formattedData = new StringBuilder("| ").append(getFormattedData(headers.get(i)
            .getLength(), columnDatas.get(i)
                .get(row), align))
            .append(" ")
            .toString();
      }
      if (i + 1 == headers.size()) {
        formattedData = new StringBuilder("").append(formattedData)
            .append("|")
            .toString();
      }
      rowBuilder.append(formattedData);
    }
    return rowBuilder.append(System.lineSeparator())
        .toString();
  }

  private String getFormattedData(int maxLength, String rowData, TableColumnRender.Align align) {
    // Too-long text is cut to maxLength - 3 characters plus "...", so the cell keeps exactly
    // maxLength characters. With maxLength 10, "abcdefghijkl" prints as "abcdefg...". A maxLength
    // below 3 gives a negative precision and String.format throws.
    if (rowData.length() > maxLength) {
      return String.format(new StringBuilder("%.").append(maxLength - 3)
          .append("s...")
          .toString(), rowData);
    } else {
      // A null align throws NullPointerException here.
      switch (align) {
        case Center:
          return StrUtil.center(rowData, maxLength);
        case Right:
          return StrUtil.leftPad(rowData, maxLength);
        default:
          return StrUtil.rightPad(rowData, maxLength);
      }
    }
  }

  private String getRowLineBuf(List<TableColumnRender> headers) {
    StringBuilder rowBuilder = new StringBuilder();
    int colWidth = 0;
    for (int i = 0; i < headers.size(); i++) {
      // The extra 3 matches the "| " before a cell and the space after it, so separators line up
      // with the data rows.
      colWidth = headers.get(i)
          .getLength() + 3;
      for (int j = 0; j < colWidth; j++) {
        if (j == 0) {
          rowBuilder.append("+");
        } else if (i + 1 == headers.size() && j + 1 == colWidth) {
          // The last column ends with "-+", one character longer than the others, matching the
          // closing "|" of the data rows.
          rowBuilder.append("-+");
        } else {
          rowBuilder.append("-");
        }
      }
    }
    return rowBuilder.append(System.lineSeparator())
        .toString();
  }


  private void fireDeleteRowEvent(Collection<Integer> recs) {
    List<Listener> ls = getListeners(Event.EventType.DELETE_ROW_EVENT);
    if (SHOUtil.hasData(ls)) {
      RowsDeleteEvent ve = new RowsDeleteEventImpl(recs);
      for (Listener listener : ls) {
        listener.subscribe(ve);
      }
    }
  }

  private void fireValueChangeEvent(int rec, String fieldName, Object newValue) {
    // The old value is read before the change; it may be null.
    Object oldValue = table.getValue(rec, fieldName);
    // Listeners are notified only when the value actually changes. Types are compared too, so an
    // Integer 1 and a Double 1.0 count as different.
    if (!Objects.equals(oldValue, newValue)) {
      List<Listener> ls = getListeners(Event.EventType.VALUE_CHANGE_EVENT);
      if (SHOUtil.hasData(ls)) {
        ValueChangeEvent ve = new SimpleValueChangeEventImpl(rec, fieldName, newValue, oldValue);
        for (Listener listener : ls) {
          listener.subscribe(ve);
        }
      }
    }
  }

  /**
   * Maps the Java class of a field to the six column types that printTable can lay out.
   */
  public enum FieldType {
    Double(Double.class), Date(Date.class), Str(String.class), Boolean(Boolean.class), Long(
        Long.class), Int(Integer.class);

    private Class<?> clazz;

    FieldType(Class<?> clazz) {
      this.clazz = clazz;
    }

    public Class<?> getClazz() {
      return clazz;
    }

    /**
     * Matches the exact class only; subclasses, such as java.sql.Timestamp for Date, return null.
     */
    public static FieldType get(Class<?> clazz) {
      if (clazz == Double.class) {
        return Double;
      } else if (clazz == Date.class) {
        return Date;
      } else if (clazz == String.class) {
        return Str;
      } else if (clazz == Boolean.class) {
        return Boolean;
      } else if (clazz == Long.class) {
        return Long;
      } else if (clazz == Integer.class) {
        return Int;
      }
      return null;
    }

    /**
     * Renders a value as a literal: dates and strings in single quotes, numbers and booleans bare.
     * A null obj throws NullPointerException on every branch except Boolean and Date given their
     * own types.
     */
    public String parse(Object obj) {
      switch (this) {
        case Boolean:
          if (obj instanceof Boolean) {
            return (Boolean) obj ? "true" : "false";
          }
          return obj.toString();
        case Date:
          if (obj instanceof Date) {
            return new StringBuilder("'").append(DateLib.dateToString((Date) obj))
                .append("'")
                .toString();
          }
          // Values that are not Date objects are quoted as their toString() text without any date
          // formatting.
          return new StringBuilder("'").append(obj.toString())
              .append("'")
              .toString();
        case Double:
          return obj.toString();
        case Int:
          return obj.toString();
        case Long:
          return obj.toString();
        case Str:
          // Quotes inside the value are not escaped.
          return new StringBuilder("'").append(obj.toString())
              .append("'")
              .toString();
        default:
          return "";
      }
    }
  }
}
