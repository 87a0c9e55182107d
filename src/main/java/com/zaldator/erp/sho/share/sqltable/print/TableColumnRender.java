/*
 * Holds the layout settings of one printed table column, namely header text, width, header and
 * data alignment and field type, and turns cell values into display text. The output depends on
 * the type: text is masked to printable ASCII, dates are formatted and anything else uses
 * toString.
 */
package com.zaldator.erp.sho.share.sqltable.print;

import com.zaldator.erp.sho.share.sqltable.SqlTableBase.FieldType;

import java.util.Date;

public class TableColumnRender {
  public TableColumnRender(String fieldName) {
    this.headerName = fieldName;
  }

  public static enum Align {
    Center,
    Left,
    Right
  }

  private String headerName;
  private int length = 0;
  private FieldType type;
  /**
   * Headers default to centered and data to left-aligned.
   */
  private Align headerAlign = Align.Center;
  private Align dataAlign = Align.Left;
  /**
   * While false, defaultTransfer masks non-printable characters in Str values.
   */
  private boolean showNonAscii = false;

  public String getHeaderName() {
    return headerName;
  }

  public void setHeaderName(String headerName) {
    this.headerName = headerName;
  }

  public int getLength() {
    return length;
  }

  public void setLength(int length) {
    this.length = length;
  }

  public Align getHeaderAlign() {
    return headerAlign;
  }

  public void setHeaderAlign(Align headerAlign) {
    this.headerAlign = headerAlign;
  }

  public Align getDataAlign() {
    return dataAlign;
  }

  public void setDataAlign(Align dataAlign) {
    this.dataAlign = dataAlign;
  }

  /**
   * Null becomes an empty string. For Str, every character outside 32..126, including tab and
   * newline, becomes '?', so "café" renders as "caf?".
   */
  public String defaultTransfer(Object obj) {
    if (obj == null) return "";
    else if (type == FieldType.Str) {
      boolean onlyAscii = isAsciiPrintable(obj.toString());
      if (!showNonAscii && !onlyAscii) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < obj.toString().length(); i++) {
          if (!TableColumnRender.isAsciiPrintable(obj.toString().charAt(i))) {
            sb.append('?');
          } else {
            sb.append(obj.toString().charAt(i));
          }
        }
        return sb.toString();
      }
      return obj.toString();
    } else if (type == FieldType.Date && obj instanceof Date) {
      // %tF prints the date as year, month and day joined by dashes.
      return String.format("%tF", (Date) obj);
    } else {
      return obj.toString();
    }
  }

  public FieldType getType() {
    return type;
  }

  public void setType(FieldType type) {
    this.type = type;
  }

  /**
   * Checks whether the character is ASCII 7 bit printable.
   *
   * @param ch the character to check
   * @return true if between 32 and 126 inclusive
   */
  public static boolean isAsciiPrintable(char ch) {
    if (ch < 32 || ch >= 127) {
      return false;
    }
    return true;
  }

  /**
   * Checks whether every character of the sequence is ASCII 7 bit printable.
   *
   * @return false if the sequence is {@code null}
   */
  public static boolean isAsciiPrintable(CharSequence cs) {
    if (cs == null) {
      return false;
    }
    final int sz = cs.length();
    for (int i = 0; i < sz; i++) {
      if (!isAsciiPrintable(cs.charAt(i))) {
        return false;
      }
    }
    return true;
  }
}
