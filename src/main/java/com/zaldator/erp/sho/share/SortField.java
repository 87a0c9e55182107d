/*
 * Describes one sort column as a field name with a direction and builds lists of them. The static
 * orderBy methods give every field in a call the same direction. They are the only public way to
 * create instances, because both constructors are package-private.
 */
package com.zaldator.erp.sho.share;

import com.zaldator.core.share.data.sort.IsortField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SortField implements Serializable, IsortField {


  private static final long serialVersionUID = 1L;
  private String fieldName;

  /**
   * A field sorts ascending unless a constructor or setAscending says otherwise.
   */
  private boolean ascending = true;

  SortField(String fieldName) {
    this.fieldName = fieldName;
  }

  SortField(String fieldName, boolean ascending) {
    this.fieldName = fieldName;
    this.ascending = ascending;
  }

  /**
   * Creates one SortField per name in argument order, all with isAsc. For example, orderBy(false,
   * "A", "B") gives [A desc, B desc]. No names give an empty list.
   */
  public static List<SortField> orderBy(boolean isAsc, String... fields) {
    List<SortField> sfields = new ArrayList<>(fields.length);
    for (int i = 0; i < fields.length; i++) {
      SortField field = new SortField(fields[i]);
      field.setAscending(isAsc);
      sfields.add(field);
    }
    return sfields;
  }

  /**
   * Copies the list into an array and delegates with ascending order. orderByDesc below does the
   * same with descending order.
   */
  public static List<SortField> orderBy(List<String> fields) {
    return orderBy(true, fields.toArray((new String[] {})));
  }


  public static List<SortField> orderByDesc(List<String> fields) {
    return orderBy(false, fields.toArray((new String[] {})));
  }


  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public boolean isAscending() {
    return ascending;
  }

  public void setAscending(boolean ascending) {
    this.ascending = ascending;
  }
}
