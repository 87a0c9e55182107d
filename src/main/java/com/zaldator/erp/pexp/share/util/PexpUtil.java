/*
 * Builds a mapping key from a module code and one row of the main table.
 */
package com.zaldator.erp.pexp.share.util;

import com.zaldator.core.share.data.SqlTable;

public class PexpUtil {
  public static String getJlSourceMappingKey(String moduleCode, SqlTable mainTable, int row) {
    String str = "";
    // A null moduleCode throws here. For "pexppat" with footerKey "F1", the key is "pexppat-F1".
    // Other codes get "".
    switch (moduleCode) {
    case "pexppat":
      return moduleCode + "-" + mainTable.getValueStr(row, "footerKey");
    }
    return str;
  }
}
