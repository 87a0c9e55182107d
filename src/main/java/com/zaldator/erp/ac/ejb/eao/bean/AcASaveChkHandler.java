/*
 * Builds the after-save check query for analysis-item ids in the `ce01_ac` module, returning null
 * for any other module or checked field. The query selects constant message columns and the
 * referencing code from the reference table joined with its main table. It excludes references
 * that point back to the same item, or for customers and vendors to any member of the same group
 * when group companies are enabled for the entity.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.interfaces.ASaveChkHandler;
import com.zaldator.erp.core.share.interfaces.local.util.ErpQueryLocal;
import com.zaldator.erp.core.share.meta.asavechk.ASaveChkItem;
import com.zaldator.erp.core.share.util.MacUtil;

public class AcASaveChkHandler implements ASaveChkHandler {
    @Override
    public String getASaveChkSql(ASaveChkItem item, String moduleName, SqlTable mainData, String chkValue, String joinkeycol) {
        // Only an `AIId` check field of a `ce01_ac` module gets a query; everything else gets
        // null.
        if (MacUtil.matchAppModule(moduleName, "ce01_ac") && MacUtil.isIn(item.getChkField(), "AIId")) {
            boolean chkMenuCode = false;
            // 也有可能被其他模塊繼承, 那種情況下就不去檢查ce01Module
            if (CawGlobal.getDDTable(item.getRefMain()) != null)
                if (CawGlobal.getDDTable(item.getRefMain()).getColumn().containsKey("ce01Module"))
                    chkMenuCode = true;
            long beId = mainData.getLong(1, "beId");
            String keyno = mainData.getValueStr(1, item.getChkCodeCol());
            // Single quotes are doubled because both values are placed inside N'...' literals.
            if (keyno != null) keyno = keyno.replace("'", "''");
            String AIType = mainData.getValueStr(1, "AIType");
            if (AIType != null) AIType = AIType.replace("'", "''");
            // Alias `M` means the referencing field sits on the main table `d`; any other alias
            // reads it from `c`.
            String refField = (item.getRefAlias().equals("M") ? "d." : "c.") + item.getRefField();
            StringBuffer mySql = new StringBuffer();
            mySql.append("SELECT DISTINCT ");
            mySql.append("N'" + keyno + "' as KEYNO, ");
            mySql.append("N'" + chkValue + "' as CHKFIELD, ");
            mySql.append("d." + item.getRefCodeCol() + " as REFNO, ");
            // When the main table has no `ce01Module` column, an empty literal keeps the column
            // list the same shape.
            mySql.append((chkMenuCode ? "d.ce01Module" : "''") + " as ce01Module, ");
            mySql.append(refField + " as REFFIELD, ");
            mySql.append("N'" + moduleName + "' as TRANTYPE, ");
            mySql.append("N'" + item.getErrorMess() + "' as ERRORMESS, ");
            mySql.append("N'" + item.getChkMess() + "' as CHKMESS, ");
            mySql.append("N'" + item.getRefMess() + "' as REFMESS, ");
            mySql.append("N'" + item.getRefType() + "' as REFTYPE ");
            mySql.append("FROM " + item.getRefTable() + " c, " + item.getRefMain() + " d ");
            // The caller's join condition between `c` and `d` starts the WHERE clause unchanged.
            mySql.append("WHERE " + joinkeycol);
            if (MacUtil.isIn(AIType, "cus", "ven")) {
                String cliIdStr = chkValue;
                // AIId 如已在集團中歸為同個 AI 下, 該等 AIId 便視為同一個 AI
                if (MacUtil.isEnabledGroupCo(beId)) {
                    ErpQueryLocal search = MacCheckerUtil.getQueryEJB();
                    if (search != null) {
                        // The group client ids replace `chkValue` in the IN list; without group
                        // data the list is just `chkValue`, e.g. `in (15)`.
                        SqlTable gpCoData = search.get_group_cli(AIType, ConvertLib.toLong(chkValue), 1);
                        if (gpCoData != null && gpCoData.size() > 0) {
                            cliIdStr = gpCoData.getString(1, "cliId");
                        }
                    }
                }
                mySql.append(" AND not (" + refField + " in (" + cliIdStr + ") and d.AIType = '" + AIType + "')");
            } else {
                // Other types exclude only the exact id with the same `AIType`, e.g. `not (15 =
                // d.x and d.AIType = 'emp')`.
                mySql.append(" AND not (" + chkValue + " = " + refField + " and d.AIType = '" + AIType + "')");
            }
            return mySql.toString();
        }
        return null;
    }
}
