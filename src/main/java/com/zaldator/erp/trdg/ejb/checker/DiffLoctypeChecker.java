/*
 * Before saving, checks the alocId and locId pair on the main row, and on every footer row when
 * the module declares a mainFooter table. A pair fails when both ids are the same location. It
 * also fails when both are in the approvedLoc search result and their location types disagree on
 * calcCost. The approved list is indexed once by id and shared by all pairs, and the first failing
 * pair stops the check.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.message.CoreError;

public class DiffLoctypeChecker {

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 100, actionBreaker = true)
    public CheckMsg checkLoc(SeSaveParam param) {

        Module module = param.getModuleInfo();

        String footerTable = "";
        // Without a mainFooter parameter the footer name stays empty, and only the main row is
        // checked.
        if (module != null && module.getParam().containsKey("mainFooter"))
            footerTable = module.getParam().get("mainFooter");

        MacSearchLocal search = MacEJBLib.getMacSearchEJB ();
        if (search ==null) {
            CheckMsg msg = CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "Can not access MacSearchLocal");
            msg.setInfo_desc("Can not access MacSearchLocal");
            return msg;
        }

        SqlEntity entity = param.getSqlEntity();
        SqlTable main = entity.getMainData();
        SqlTable locTable = search.searchData(main.getLong(1, "beId"), "approvedLoc");
        // With no approved locations the check passes here, before the same-location test ever
        // runs.
        if (locTable == null || locTable.size() <= 0) {
            return null;
        }

        // Keys each row by its id as text, so the lookups below must pass String.valueOf of the
        // id.
        TableStaticIndexAdapter locTableIndex = new TableStaticIndexAdapter(locTable) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "id");
            }
        };
        locTableIndex.action();

        CheckMsg msg = checkLoc(locTable, locTableIndex, main.getLong(1,"alocId"), main.getLong(1,"locId"), entity.getMainTableName());
        if (msg!=null) return msg;

        if (!footerTable.isEmpty()) {
            SqlTable footer = entity.getData(footerTable);
            for (int i=1; i<=footer.size(); i++)
                if ((msg = checkLoc(locTable, locTableIndex, footer.getLong(i,"alocId"), footer.getLong(i,"locId"), footerTable))!=null)
                    return msg;
        }

        return null;
    }

    /**
     * A zero on either side passes. Equal ids, e.g. 7 and 7, fail with locError. Otherwise the
     * calcCost flags are compared only when seek finds both ids above zero, so a location missing
     * from the approved list passes.
     */
    private CheckMsg checkLoc(SqlTable locTable, TableStaticIndexAdapter locTableIndex, long alocId, long dlocId, String tableName) {

        if (alocId == 0 || dlocId == 0)
            return null;
        if (alocId == dlocId) {
            CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
            msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.locError"));
            msg.getLocators().add(new MsgLocator(tableName, "alocId"));
            msg.getLocators().add(new MsgLocator(tableName, "locId"));
            return msg;
        }

        final int alocIndex = locTableIndex.seek(String.valueOf(alocId));
        final int dlocIndex = locTableIndex.seek(String.valueOf(dlocId));
        if (alocIndex>0 && dlocIndex>0) {
            if (locTable.getBoolean(alocIndex, "loc.locTypeId.loctype.calcCost")
                    != locTable.getBoolean(dlocIndex, "loc.locTypeId.loctype.calcCost")) {
                CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.loctypeError"));

                msg.getLocators().add(new MsgLocator(tableName, "alocId"));
                msg.getLocators().add(new MsgLocator(tableName, "locId"));
                return msg;
            }
        }

        return null;
    }
}
