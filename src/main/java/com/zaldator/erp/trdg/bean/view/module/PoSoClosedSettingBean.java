/*
 * Loads the rows shown on the PO/SO closed-setting screen; invokeMethod routes the loadData action
 * here with an empty shipment type. loadData asks the closed-setting EJB for two tables and copies
 * into showTable only the rows the user may open, either by the open_other right or by being their
 * creator. Each copied row is flagged editable or not, and gets a module message, translated
 * descriptions, lookup display values and quantity decimals taken from the second table. showTable
 * is returned in every case, including when the EJB is unavailable.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.interfaces.local.ClosedSettingLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.WebUtil;

import java.util.List;
import java.util.Map;

public class PoSoClosedSettingBean extends TrdgClosedSettingBean {

    @Override
    public Object invokeMethod(Map<String, Object> maps) {
        String action = ConvertLib.toString(maps.get("action"));
        // Any action other than loadData is passed to the parent.
        if (action.equals("loadData")) {
            return loadData(ConvertLib.toLong(maps.get("uId")), ConvertLib.toLong(maps.get("beId")), ConvertLib.toString(maps.get("module")), ConvertLib.toString(maps.get("footerIds")), "");
        } else {
            return super.invokeMethod(maps);
        }
    }

    public SqlTable loadData(long uId, long beId, String module, String footerIds, String shipmentType) {
        // 當前用戶權限
        UserRightInfo urInfo = UserLib.getRight(uId);
        // 模組權限
        FrameRight frameRight = urInfo.getFrameRight(MacUtil.getMenuCode(module), beId);

        ClosedSettingLocal closedEJB = MacEJBLib.getClosedSettingEJB();
        // Without the EJB, showTable is returned untouched and no message is shown.
        if (closedEJB == null) {
            return showTable;
        }
        List<SqlTable> results = closedEJB.loadData(uId, beId, module, footerIds, shipmentType);
        // Rows load only when at least two tables come back; otherwise showTable is returned
        // without the no-match message.
        if (results != null && results.size() > 1) {
            SqlTable myTable = results.get(0);
            SqlTable myTable2 = results.get(1);
            if (myTable != null && myTable.size() > 0) {
                for (int i = 1; i <= myTable.size(); i++) {
                    // Rows the user created are always shown; rows created by others need the
                    // open_other right.
                    if ((frameRight.isOpen_other()) || (myTable.getLong(i, "createUid") == uId)) {
                        int row = SqlTableLib.copyRow(i, myTable, showTable);

                        // hasRight is true only with the save_other right or for the user's own
                        // rows, so other users' rows can be visible but read-only.
                        if ((frameRight.isSave_other()) || myTable.getLong(i, "createUid") == uId)
                            showTable.setValue(row, "hasRight", true);
                        else
                            showTable.setValue(row, "hasRight", false);
                        if (CawGlobal.getModule(module) != null) {
                            Module myModule = CawGlobal.getModule(module);
                            showTable.setValue(row,"moduleMess",myModule.getMess());
                            String tableName = ConvertLib.toString(myModule.getParam().get("mainFooter"));
                            // Translated descriptions are used only when the module names a
                            // mainFooter table and the source rows carry an i18nField column.
                            if(!StringLib.isEmpty(tableName) && myTable.isFieldExist("i18nField")) {
                                showTable.setValue(row, "bDesc", MacBeanUtil.getI18nValueStr(tableName, myTable, i, "bDesc"));
                                showTable.setValue(row, "dDesc", MacBeanUtil.getI18nValueStr(tableName, myTable, i, "dDesc"));
                            }
                        } else {
                            // For an unknown module code, the raw code is used as the message.
                            showTable.setValue(row,"moduleMess",module);
                        }
                        MacBeanUtil.setLookupShow(true, "id", myTable, i, "tran");
                        MacBeanUtil.setLookupShow(true, "staff", myTable, i, "staff");
                        MacBeanUtil.setLookupShow(true, "pro", myTable, i, "pro");
                        MacBeanUtil.setLookupShow(true, "proUnit", myTable, i, "unit");
                        MacBeanUtil.setLookupShow(true, "proDualUnit", myTable, i, "dualUnit");
                        // Quantity decimals come from the first row of the second table, so every
                        // copied row gets the same values.
                        showTable.setValue(row, "qtyDeci", myTable2.getInteger(1, "qtyDeci"));
                        showTable.setValue(row, "dualQtyDeci", myTable2.getInteger(1, "dualQtyDeci"));
                    }
                }
            }
            // The no-match message appears when showTable is still empty after the filtering.
            if(showTable.size() == 0) {
                WebUtil.showMessage(CawGlobal.getMess("ce01_core.noMathes"));
            }
        }
        return showTable;
    }
}
