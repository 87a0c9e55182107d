/*
 * Static save-time checks over an entity's footer tables, each finding its table names in the
 * module's parameters ("processFooter", "matFooter", "mainFooter", "matLotno") through CawGlobal.
 * Two checks reject duplicate rows. One requires every main footer row to have a matching process
 * row. clear_subFooter_data prunes process, material and lot rows that no longer hang off a parent
 * row. The checks return a CheckMsg for a problem found, or null when nothing is wrong, and rows
 * are addressed 1-based throughout.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;

public class PapdCheckerUtil {

    public static CheckMsg check_dup_bompt(SeSaveParam param) {
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        String moduleName = param.getModule();
        Module module = CawGlobal.getModule(moduleName);
        SqlTable footer = entity.getData(module.getParam().get("processFooter"));

        // Compares every ordered pair of distinct rows, so each duplicate pair is seen twice; rows
        // match when both processId and the footer key agree. Example: rows 1 and 3 sharing
        // processId 7 and key "K" trigger at row 1 and again at row 3.
        for (int rowIndex = 1; rowIndex <= footer.size(); rowIndex++) {
            String footerKey = MacUtil.getFooterKey(footer, rowIndex);
            long processId = footer.getLong(rowIndex, "processId");
            for (int i = 1; i <= footer.size(); i++) {
                if (i != rowIndex)
                    if (processId == footer.getLong(i, "processId") && footerKey.equals(MacUtil.getFooterKey(footer, i))) {
                        msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "ce01_trdg.dupProcessRow");
                        msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.dupProcessRow"));
                        // Leaves only the inner scan; the outer loop continues, so the returned
                        // message is the one built last, and null means no duplicate was found.
                        break;
                    }
            }
        }
        return msg;
    }

    public static CheckMsg check_dup_bomt(SeSaveParam param) {
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        String moduleName = param.getModule();
        Module module = CawGlobal.getModule(moduleName);
        SqlTable footer = entity.getData(module.getParam().get("matFooter"));

        // Same pairwise scan as check_dup_bompt, but here a duplicate is a pair of material rows
        // with equal proId and equal lot text.
        for (int rowIndex = 1; rowIndex <= footer.size(); rowIndex++) {
            long proId = footer.getLong(rowIndex, "proId");
            String lot = footer.getValueStr(rowIndex, "lot");
            for (int i = 1; i <= footer.size(); i++) {
                if (i != rowIndex)
                    if (proId == footer.getLong(i, "proId") && lot.equals(footer.getValueStr(i, "lot"))) {
                        msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "ce01_trdg.dupPapdMaterialLotRow");
                        msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.dupPapdMaterialLotRow"));
                        break;
                    }
            }
        }
        return msg;
    }

    public static CheckMsg check_empty_bompt(SeSaveParam param) {
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        String moduleName = param.getModule();
        Module module = CawGlobal.getModule(moduleName);
        SqlTable mainFooter = entity.getData(module.getParam().get("mainFooter"));
        SqlTable processFooter = entity.getData(module.getParam().get("processFooter"));

        // Index over process rows keyed by MacUtil.getFooterKey of each row; action() must run
        // before seek, which gives a row number, or a value of zero or less when the key is
        // absent.
        ITableStaticIndex processFooterIndex = new TableStaticIndexAdapter(processFooter) {
            @Override
            public String getIndexKey() {
                return MacUtil.getFooterKey(src, srcRow);
            }
        };
        processFooterIndex.action();


        // Stops at the first main row that has no process row with its key and reports
        // EMPTY_TABLE; an empty mainFooter yields null.
        for (int rowIndex = 1; rowIndex <= mainFooter.size(); rowIndex++) {
            String footerKey = MacUtil.getFooterKey(mainFooter, rowIndex);
            int row = processFooterIndex.seek(footerKey);
            if (row <= 0) {
                msg = CheckMsgLib.createMsg(CoreError.EMPTY_TABLE, "ce01_trdg.emptyProcessFooter");
                msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.emptyProcessFooter"));
                break;
            }
        }
        return msg;
    }

    /**
     * Column read by getFooterKey and getNdFooterKey, and used as the first part of the material
     * index key below.
     */
    private static String FOOTERKEY = "fdFooterKey";

    public static String getFooterKey(SqlTable footer, int rowIndex) {
        return footer.getValueStr(rowIndex, FOOTERKEY);
    }

    public static String getNdFooterKey(SqlTable footer, int rowIndex) {
        // Joins the two key columns with "^v^"; for example, "A" and "B" give "A^v^B".
        return footer.getValueStr(rowIndex, FOOTERKEY) + "^v^" + footer.getValueStr(rowIndex, "ndFooterKey");
    }

    public static CheckMsg clear_subFooter_data(SeSaveParam param) {
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        String moduleName = param.getModule();
        Module module = CawGlobal.getModule(moduleName);
        SqlTable mainFooter = entity.getData(module.getParam().get("mainFooter"));
        SqlTable processFooter = entity.getData(module.getParam().get("processFooter"));
        // Index over main footer rows on their "footerKey" column, used to find process rows that
        // have no parent.
        TableStaticIndexAdapter mainFooterIndex = MacUtil.getStaticIndex(mainFooter, new String[]{"footerKey"});
        if (processFooter != null && processFooter.size() > 0) {
            // Deletes process rows whose key has no main row, or whose processId is zero or
            // negative.
            ITableDelete delete = new TableDeleteAdapter(processFooter) {
                @Override
                public boolean condition() {
                    return mainFooterIndex.seek(MacUtil.getFooterKey(processFooter, srcRow)) <= 0 || processFooter.getLong(srcRow, "processId") <= 0;
                }
            };
            delete.action();
        }
        SqlTable matFooter = entity.getData(module.getParam().get("matFooter"));
        SqlTable matLotno = entity.getData(module.getParam().get("matLotno"));
        // Built after the pruning above, so material rows are matched only against the surviving
        // process rows, on the pair of key columns.
        TableStaticIndexAdapter processFooterIndex = MacUtil.getStaticIndex(processFooter, new String[]{"footerKey", "ndFooterKey"});
        // Walks backwards so that deleteRow does not shift the rows still to be visited.
        for (int matFooterRec = matFooter.size(); matFooterRec >= 1; matFooterRec--) {
            // A material row is removed when no process row carries its key pair, or when its
            // processId or proId is zero or negative.
            if (processFooterIndex.seek(MacUtil.getIndexStr(matFooter, matFooterRec, new String[]{FOOTERKEY, "ndFooterKey"})) <= 0 || matFooter.getLong(matFooterRec, "processId") <= 0 || matFooter.getLong(matFooterRec, "proId") <= 0) {
                // Read before deleteRow, because the row is gone afterwards; its lot rows are then
                // removed by matching their footer key against this value.
                String matFooterKey = matFooter.getValueStr(matFooterRec, "footerKey");
                matFooter.deleteRow(matFooterRec);
                ITableDelete delete = new TableDeleteAdapter(matLotno) {
                    @Override
                    public boolean condition() {
                        return matFooterKey.equals(MacUtil.getFooterKey(matLotno, srcRow));
                    }
                };
                delete.action();
            }
        }
        // msg is never assigned in this method, so it returns null; its effect is the row
        // deletions.
        return msg;
    }
}
