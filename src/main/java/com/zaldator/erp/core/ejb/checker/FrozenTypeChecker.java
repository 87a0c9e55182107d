/*
 * Guards and carries out the save of the frozen-type table as a chain of entity checks. The BEFORE
 * check at order 101 rejects a stale revision or the removal of a type still referenced by
 * frozensetting. It then moves the submitted rows into the JSON parameter under "frozenTypeTable"
 * and empties the entity's own frozentype data. The SAVING check reads that copy back and writes
 * it through the supplied connection with its own delete, update and insert statements, so it
 * depends on the BEFORE check having run first. The AFTER check reloads the "erp_frozenType" cache
 * entry that the BEFORE check compares against, and it raises cluster events.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.localinterface.general.MessLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.cluster.ErpCacheLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FrozenTypeChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 101, actionBreaker = true)
    public CheckMsg checkCacheRecord(SeSaveParam param) {
        SqlTable frozenType = param.getSqlEntity().getData("frozentype");

        // Only row 1 of each table is compared. A submitted iRev below the cached one, e.g. 4
        // against 5, stops the save with VERSION_ERROR. An absent or empty cache skips the
        // comparison.
        SqlTable cacheFrozenType = (SqlTable) CawCache.getObject("erp_frozenType", 0L);
        if (cacheFrozenType != null && cacheFrozenType.size() > 0) {
            if (frozenType.getInteger(1, "iRev") < cacheFrozenType.getInteger(1, "iRev")) {
                return CheckMsgLib.createMsg(CawError.VERSION_ERROR, "");
            }
        }

        // 檢查刪除的凍結類型是否使用中
        StringBuffer validStr = new StringBuffer();
        // Collects the ids of non-expired rows, so a deleted type and a type newly marked expired
        // both fall outside the valid list. New rows contribute id 0.
        for (int i = 1; i <= frozenType.size(); i++) {
            if (!frozenType.getBoolean(i, "expired")) {
                validStr.append(frozenType.getLong(i, "id") + ",");
            }
        }
        // Drops the trailing comma, e.g. "3,7," becomes "3,7". With no valid row the list becomes
        // '', which keeps the NOT IN clause complete.
        if (validStr.length() > 0) {
            validStr.deleteCharAt(validStr.length() - 1);
        } else {
            validStr.append("''");
        }

        StringBuffer sqlStr = new StringBuffer();
        sqlStr.append("select distinct a.code from frozentype a, frozensetting b ");
        sqlStr.append("where a.id = b.frozenTypeId and a.id not in(").append(validStr).append(")");
        // Any frozensetting row that points to a type outside the valid list blocks the save. Only
        // the first returned code is put into the %xxxx% slot of the message.
        final SqlTable frozensetting = CawDs.getSqlResult(sqlStr.toString());
        if (frozensetting != null && frozensetting.size() > 0) {
            CheckMsg msg = CheckMsgLib.createMsg(CoreError.FROZENTYPEERROR, "");
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.frozenTypeUsed")
                    .replace("%xxxx%", frozensetting.getString(1, "code")));
            return msg;
        }

        // 塞東西進JsonParam, 給下個checker使用
        param.getJsonParam().put("frozenTypeTable", ClassLib.copyObject(frozenType));

        // 清空sqlEntity要save的東西
        frozenType.clear();
        return null;
    }

    @EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE, checkOrder = 999, actionBreaker = true)
    public CheckMsg updateFMData(SeSaveParam param, Connection conn) {
        CheckMsg msg = null;

        MessLib.getMessInfo();
        final List<String> sqlList = new ArrayList<>();
        SqlTable frozenType = (SqlTable) param.getJsonParam().get("frozenTypeTable");
        MessLib.isUseI18n("frozentype", "desc");

        // insert 用
        final List<Integer> insertRows = new ArrayList<>();
        new StringBuffer();

        // update 用
        final List<Integer> updateRows = new ArrayList<>();

        // 刪除用的id list
        final StringBuffer deleteStr = new StringBuffer();

        // Every row's iRev is raised by one before writing, so the cache reloaded after the save
        // holds the revision that later checkCacheRecord calls compare with. Id 0 means insert,
        // and any other id means update and joins the delete exclusion list.
        for (int rec = 1; rec <= frozenType.size(); rec++) {
            final long id = frozenType.getLong(rec, "id");

            frozenType.setValue(rec, "iRev", frozenType.getInteger(rec, "iRev") + 1);

            if (id == 0) {
                insertRows.add(rec);
            } else {
                updateRows.add(rec);

                if (deleteStr.length() > 0) {
                    deleteStr.append(",");
                }
                deleteStr.append(id);
            }
        }

        // With no existing row the list becomes "0", which keeps NOT IN valid. Because id 0 is
        // excluded anyway, every non-system type is then deleted.
        if (deleteStr.length() == 0) {
            deleteStr.append("0");
        }
        // frozendate rows go first, because their subquery selects the frozentype ids that the
        // next statement deletes. Rows with sysUse set are never deleted here.
        sqlList.add("delete from frozendate where frozentypeId in(select id from frozentype where id != 0 and sysUse = 0 and id not in ("
                + deleteStr.toString() + "));");
        sqlList.add("delete from frozentype where id != 0 and sysUse = 0 and id not in (" + deleteStr.toString() + ");");
        boolean status = true;
        try {
            // Updates and inserts run only when the deletes report success. Any exception from the
            // batches is logged and becomes FAILED_SAVE instead of propagating.
            status = MacCheckerUtil.runSqlList(conn, sqlList);
            if (status && !updateRows.isEmpty()) {
                try (PreparedStatement ps = conn.prepareStatement("update frozentype set `code` = ?, `desc` = ?, `expired` = ?, `expiredUid` = ?,"
                        + " `expiredDate` = ?, `i18nField` = ?, `updType` = ?, `sysUse` = ?, `iRev` = ? where id = ?")) {
                    for (int rec : updateRows) {
                        setFrozenTypeParams(ps, frozenType, rec);
                        ps.setLong(10, frozenType.getLong(rec, "id"));
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
            if (status && !insertRows.isEmpty()) {
                try (PreparedStatement ps = conn.prepareStatement("insert into frozentype(`code`,`desc`,`expired`,`expiredUid`,`expiredDate`,`i18nField`,`updType`,`sysUse`,`iRev`)"
                        + " values (?,?,?,?,?,?,?,?,?)")) {
                    for (int rec : insertRows) {
                        setFrozenTypeParams(ps, frozenType, rec);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
        } catch (Exception e) {
            CawLog.logException(e);
            status = false;
        }
        if (!status) {
            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
        }
        return msg;
    }

    /**
     * Binds nine columns in the order shared by the update and insert statements, with expired and
     * sysUse written as 1 or 0. The update adds the id as parameter 10.
     */
    private static void setFrozenTypeParams(PreparedStatement ps, SqlTable frozenType, int rec) throws SQLException {
        ps.setString(1, frozenType.getValueStr(rec, "code"));
        ps.setString(2, frozenType.getValueStr(rec, "desc"));
        ps.setInt(3, frozenType.getBoolean(rec, "expired") ? 1 : 0);
        ps.setLong(4, frozenType.getLong(rec, "expiredUid"));
        ps.setString(5, frozenType.getValueStr(rec, "expiredDate"));
        ps.setString(6, frozenType.getValueStr(rec, "i18nField"));
        ps.setString(7, frozenType.getValueStr(rec, "updType"));
        ps.setInt(8, frozenType.getBoolean(rec, "sysUse") ? 1 : 0);
        ps.setInt(9, frozenType.getInteger(rec, "iRev"));
    }

    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public void updateMess(SeSaveParam param) {
        try {
            // A failure to refresh messages is only logged, so the cache and cluster refresh below
            // still run.
            MessLocal messEJB = JNDILocator.getInstance().lookupEJB("MessEJB", MessLocal.class);
            messEJB.updateMess();
        } catch (Exception e1) {
            CawLog.logException(e1);
        }

        // Reloads the stored top-level types (hId 0, id not 0) into the entry read by
        // checkCacheRecord. It then rebuilds the frozen-setting cache for this entity, and both
        // changes are broadcast.
        SqlTable frozenType = CawDs.getSqlResult("select * from frozentype where hId = 0 and id != 0");
        CawCache.putObject("erp_frozenType", 0L, frozenType);
        CawClusterLib.callClusterEvent(ErpClusterEvent.COREFROZENTYPE, ConvertLib.toString(0));
        ErpCacheLib.reInitForzenSetting(param.getEntityId());
        CawClusterLib.callClusterEvent(ErpClusterEvent.COREFROZENSETTING, ConvertLib.toString(param.getEntityId()));
        // updateMess in cluster
        for (int rec = 1; rec <= frozenType.size(); rec++) {
            // Code ABC, for example, gives the key ce01_core.frozenType_ABC, and one updateMess
            // cluster event is sent per saved code.
            final String messcode = "ce01_core.frozenType_" + frozenType.getValueStr(rec, "code");
            CawClusterLib.callClusterEvent("updateMess", messcode);
        }
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 1000)
    public CheckMsg chkBeConfigUnique(SeSaveParam param) {
        // Runs at order 1000, after checkCacheRecord at 101 among the BEFORE checks.
        return MacCheckerUtil.chkBeConfigUnique(param);
    }
}
