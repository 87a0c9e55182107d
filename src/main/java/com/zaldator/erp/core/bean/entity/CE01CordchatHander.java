/*
 * Builds two parallel views of the selectable fields from data-dictionary tables: a
 * FilterFieldData list passed to setFields, and a TreeComboData tree kept in availCCitems. Each
 * table becomes a group node, and each eligible column becomes a child keyed table.column. Lookup
 * columns gain extra .c and .d children for code and description. Subclasses call setAvailCCList
 * from their constructors with their own table names.
 */
package com.zaldator.erp.core.bean.entity;

import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.handler.M18CordchatHander;

import java.io.Serializable;

public class CE01CordchatHander extends M18CordchatHander implements Serializable {

  private static final long serialVersionUID = 8322495961824551276L;

  /**
   * Sync-type identifiers passed to SyncConfig by CE01CordchatCusHander and CE01CordchatVenHander.
   */
  public class SyncType {
    public static final String CUS = "ce01_customer";
    public static final String VEN = "ce01_vendor";
  }

  /**
   * setAvailCCList only adds nodes and never clears this tree, so each call appends to the same
   * tree.
   */
  private TreeComboData availCCitems = new TreeComboData();

  public void setAvailCCList(String[] tables) {
    FilterFieldData filterFields = new FilterFieldData();

    for (String tableName : tables) {
      //create first group of the tree view
      String pKey = tableName;
      String keyValue = "";
      DdTable ddTable = CawGlobal.getDDTable(tableName);
      // The filter group gets the raw message key, while the tree node gets the text resolved by
      // CawGlobal.getMess. Both are given an empty parent.
      filterFields.addField(FilterField.createGroup(pKey, "", ddTable.getMess()));
      availCCitems.addNode(new TreeComboNode(pKey, "", CawGlobal.getMess(ddTable.getMess()), null));

      //create fields
      for (DdColumn col : ddTable.getColumn().values()) {
        // Columns flagged skip-lookup, built-in, i18n or system never become selectable.
        if (col.isSkipLookup() || col.isBuildin() || col.isI18nField() || col.isSys()) {
          continue;
        }

        // For example, a column named name in table cus gives the key cus.name, whose parent is
        // cus.
        keyValue = pKey + "." + col.getName();
        filterFields.addField(FilterField.createField(keyValue, pKey, col.getMess(),
            col.getDefPattern()));

        availCCitems.addNode(
            new TreeComboNode(keyValue, pKey, CawGlobal.getMess(col.getMess()), keyValue));
        CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());

        // Lookup-pattern columns add cus.name.c and cus.name.d style entries. Tree labels join the
        // resolved column text with core.code or core.desc, while filter labels wrap the message
        // keys in # marks instead of resolving them.
        if ((Object) pattern instanceof LookupPattern) {
          availCCitems.addNode(new TreeComboNode(keyValue + ".c", pKey,
              CawGlobal.getMess(col.getMess()) + "." + CawGlobal.getMess("core.code"),
              keyValue + ".c"));
          availCCitems.addNode(new TreeComboNode(keyValue + ".d", pKey,
              CawGlobal.getMess(col.getMess()) + "." + CawGlobal.getMess("core.desc"),
              keyValue + ".d"));
          filterFields.addField(FilterField.createField(keyValue + ".c", pKey,
              "#" + col.getMess() + "#.#core.code#", col.getDefPattern()));
          filterFields.addField(FilterField.createField(keyValue + ".d", pKey,
              "#" + col.getMess() + "#.#core.desc#", col.getDefPattern()));
        }

      }
    }

    // Replaces the handler's filter fields with the list built from all the given tables.
    setFields(filterFields);
  }

  public TreeComboData getAvailCCitems() {
    return availCCitems;
  }

  public void setAvailCCitems(TreeComboData availCCitems) {
    this.availCCitems = availCCitems;
  }
}
