/*
 * Offers the same static orderBy and orderByDesc factories as SortField, producing lists of
 * SortField with one shared direction. It holds no state of its own.
 */
package com.zaldator.erp.sho.share;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SortFields implements Serializable {
  private static final long serialVersionUID = 1L;

  public static List<SortField> orderBy(List<String> fields) {
    return orderBy(true, fields.toArray((new String[] {})));
  }


  public static List<SortField> orderByDesc(List<String> fields) {
    return orderBy(false, fields.toArray((new String[] {})));
  }

  /**
   * Has the same logic as SortField.orderBy(boolean, String...): one entry per name, in order,
   * each with the given direction.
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
}
