/*
 * Blocks a save when any barcode in the saved record already appears in any module configured in
 * the barcode module cache, including the saving module itself. The before-save check builds one
 * select for each pair of configured module and non-blank barcode and joins them with union all.
 * It hands these in batches to checkData, which runs the query and turns matching rows into a
 * BARCODE_DUP message that points at each offending row of the current barcode table. The first
 * batch that finds a match ends the check.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.Iterator;
import java.util.Map;

public class BarcodeModuleChecker {

  @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true, checkOrder = 500)
  public CheckMsg checkDuplicatedBarCode(final SeSaveParam param) {
    CheckMsg msg = null;
    final String moduleName = param.getMenuCode();
    final Map<String, SqlTable> barcodeMap = MacUtil.getBarcodeModuleCache();
    // Modules without a barcode setting are not checked and pass with null.
    if (barcodeMap.containsKey(moduleName)) {

      final SqlEntity entity = param.getSqlEntity();
      final long beId = entity.getMainData().getLong(1, "beId");
      final long id = entity.getMainData().getLong(1, "id");

      final SqlTable curBarcodeModule = barcodeMap.get(moduleName);

      final String curBarcodeTableName = curBarcodeModule.getValueStr(1, "barcodeTable");
      final SqlTable curBarcodeTable = entity.getData(curBarcodeTableName);

      final String curBarcodeField = curBarcodeModule.getValueStr(1, "barcodeField");

      // An empty or absent barcode table leaves nothing to compare, so the result stays null.
      if (curBarcodeTable != null && curBarcodeTable.size() > 0) {
        StringBuffer buf = new StringBuffer();
        int count = 1;
        for (final Iterator iterator = barcodeMap.keySet().iterator(); iterator.hasNext(); ) {
          final String myModuleName = (String) iterator.next();

          // compare with all setting (including current setting)
          final SqlTable barcodeModule = barcodeMap.get(myModuleName);

          final String barcodeModuleName = barcodeModule.getValueStr(1, "moduleName");
          final String mainTable = barcodeModule.getValueStr(1, "mainTable");
          final String codeField = barcodeModule.getValueStr(1, "codeField");
          final String barcodeTable = barcodeModule.getValueStr(1, "barcodeTable");
          final String barcodeField = barcodeModule.getValueStr(1, "barcodeField");
          final boolean barcodeInFooter = barcodeModule.getBoolean(1, "barcodeInFooter");
          // A barcode stored on the main table itself is queried directly; otherwise the barcode
          // table is joined to the main table through hId.
          final boolean barcodeInMain = barcodeTable.equals(mainTable);

          final boolean isSameModule = moduleName.equals(barcodeModuleName);

          // Modules without a code field report an empty string as code, so every union branch
          // keeps the same columns.
          String codeFieldBuf = StringLib.isEmpty(codeField) ? "''" : "a." + GlobalSettingChecker.quoteIdentifier(codeField);
          for (final Iterator iterator2 = curBarcodeTable.iterator(); iterator2.hasNext(); ) {
            // Row index in the current barcode table. It is carried as curModuleRow so a hit can
            // be traced back to the row that caused it.
            final int i = (Integer) iterator2.next();
            final String barCode = curBarcodeTable.getValueStr(i, curBarcodeField);
            if (!StringLib.isEmpty(barCode)) {
              if (buf.length() > 0) {
                buf.append(" union all ");
              }
              // (moduleId, module, beId, code, barCode, itemNo, curModuleRow)
              if (barcodeInMain) {
                buf.append(" select a.id as moduleId, '" + barcodeModuleName + "' as module, a.beId, " + codeFieldBuf + " as code, a."
                        + GlobalSettingChecker.quoteIdentifier(barcodeField) + " as barCode, cast('' as char(20)) as itemNo, " + i + " as curModuleRow ");
                buf.append(" from " + GlobalSettingChecker.quoteIdentifier(mainTable) + " a ");
                // Single quotes are doubled, so a barcode O'Neil becomes 'O''Neil' in the SQL
                // literal.
                buf.append(" where a." + GlobalSettingChecker.quoteIdentifier(barcodeField) + " = '" + barCode.replaceAll("'", "''") + "'");
              } else {
                buf.append(" select a.id as moduleId, '" + barcodeModuleName + "' as module, a.beId, " + codeFieldBuf + " as code, b." + GlobalSettingChecker.quoteIdentifier(barcodeField) + " as barCode, "
                        + (barcodeInFooter ? "b." : " cast('' as char(20)) as ") + "itemNo, " + i + " as curModuleRow ");
                buf.append(" from " + GlobalSettingChecker.quoteIdentifier(mainTable) + " a, " + GlobalSettingChecker.quoteIdentifier(barcodeTable) + " b ");
                buf.append(" where a.id = b.hId and b." + GlobalSettingChecker.quoteIdentifier(barcodeField) + " = '" + barCode.replaceAll("'", "''") + "'");
              }

              // For modules kept separate per BE, only records of the saving BE count as
              // duplicates; a beId of zero or less skips this filter.
              if (MacUtil.isBESeparate(barcodeModuleName) && beId > 0L) {
                buf.append(" and a.beId = " + beId);
              }

              // Within the saving module the record being saved is excluded, so re-saving an
              // unchanged barcode does not match itself.
              if (isSameModule) {
                buf.append(" and a.id != " + id);
              }
              // Batches 100 subqueries per query. Subqueries 1 to 99 raise count to 100, the 100th
              // triggers checkData, and count restarts at 1.
              if (count < 100) {
                ++count;
              } else {
                count = 1;
                msg = checkData(buf, curBarcodeTableName, curBarcodeField);
                if (msg != null) {
                  return msg;
                }
                buf = new StringBuffer();
              }
            }
          }
        }

        // Runs whatever remains after the last full batch; checkData returns null for an empty
        // buffer.
        msg = checkData(buf, curBarcodeTableName, curBarcodeField);
        if (msg != null) {
          return msg;
        }

      }
    }

    return msg;
  }

  private static CheckMsg checkData(final StringBuffer buf, final String curBarcodeTableName, final String curBarcodeField) {
    CheckMsg msg = null;
    if (buf.length() == 0)
      return msg;

    final SqlTable myTable = CawDs.getResult(buf.toString());

    // myTable (moduleId, module, beId, code, barCode, itemNo, curModuleRow)
    if (myTable != null && myTable.size() > 0) {
      msg = CheckMsgLib.createMsg(CoreError.BARCODE_DUP);
      // Builds one locator per distinct curModuleRow, so a row matching several modules is flagged
      // once.
      final SqlTable disTable = MacSqlTableLib.selectDistinctTable(myTable, "curModuleRow");
      for (final Iterator iterator2 = disTable.iterator(); iterator2.hasNext(); ) {
        final int rec = (Integer) iterator2.next();
        final int row = ConvertLib.toInteger(disTable.getValue(rec, "curModuleRow"));
        final MsgLocator loc = new MsgLocator(curBarcodeTableName, curBarcodeField);
        loc.setRow(row);
        msg.getLocators().add(loc);
      }

      // The matching rows, ordered by module and moduleId, travel as JSON in the message.
      MacSqlTableLib.changeOrder(myTable, new String[]{"module", "moduleId"});
      msg.setJsonStr(MacJSONUtil.objectToJson(myTable));
    }

    return msg;
  }

  public static void genBarcodeModuleSql() {
  }
}
