package com.zaldator.core.ejb.bean.general.gencode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.gencode.GenCodeSetting;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * The codes the program gives records. A module's rule (autogencoderule of its autogencode row:
 * for a business entity, or for every one with beId 0) is a prefix and the length of the serial
 * number after it; the prefix may hold the record's date ({yyyy}, {yy}, {MM}, {dd}: its tDate,
 * else today). Each rule counts its serial numbers per prefix (autogencodesn); a number given
 * back (saveReuse) goes first when the module reuses the numbers of deleted records.
 */
public class GenCodeLib {

    /**
     * Gives a record whose module has its codes generated (autogencode) its code when it has none:
     * first of a save's checks (CheckerLib), so that the checkers before the save see it.
     */
    public static void genEmptyCode(SeSaveParam param) {
        Module module = param.getModuleInfo();
        SqlEntity entity = param.getSqlEntity();
        SqlTable main = entity == null ? null : entity.getMainData();
        if (module == null || main == null || main.size() == 0) {
            return;
        }
        String codeField = EntityLib.getCodeField(module);
        if (module.isCheckCodeExist() && main.isFieldExist(codeField) && main.getString(1, codeField).trim().isEmpty()) {
            GenCodeSetting setting = new AutoGenCodeEJB().getGenCodeSetting(module.getName());
            CheckMsg generated = setting.isUseAutoGen() ? genCode(entity, setting) : null;
            if (generated != null && generated.isPass()) {
                main.setValue(1, codeField, generated.getInfo());
            }
        }
    }

    /**
     * The next code of the record's module for it: a passed message with the code as info and
     * {"sn", "snId"} (the number and its counter) as JSON, which the record keeps in its sysJson;
     * an error message when the module has no rule.
     */
    public static CheckMsg genCode(SqlEntity entity, GenCodeSetting setting) {
        String moduleName = entity.getModuleType() != null ? entity.getModuleType() : setting.getModuleName();
        SqlTable main = entity.getMainData();
        long beId = main != null && main.isFieldExist("beId") && main.size() > 0 ? main.getLong(1, "beId") : 0;
        Date date = main != null && main.isFieldExist("tDate") && main.size() > 0 && main.getValue(1, "tDate") instanceof Date
                && !DateLib.isEmptyDate((Date) main.getValue(1, "tDate")) ? (Date) main.getValue(1, "tDate") : new Date();
        try (Connection conn = CawDs.getConnection()) {
            conn.setAutoCommit(false);
            try {
                SqlTable rule = readRule(conn, moduleName, beId);
                if (rule == null) {
                    conn.rollback();
                    return CheckMsgLib.createMsg(CawError.FAILED, "No code rule is set for " + moduleName);
                }
                String prefix = resolvePrefix(rule.getString(1, "prefix"), date);
                int length = Math.max(1, rule.getInteger(1, "snLength"));
                long snId = counterId(conn, rule.getLong(1, "id"), prefix);
                Module module = CawGlobal.getModule(moduleName);
                String codeField = EntityLib.getGenCodeField(module);
                long sn;
                String code;
                do {
                    sn = nextSn(conn, snId, setting.isReuseDelSerialNo());
                    code = prefix + StringLib.padl(String.valueOf(sn), length, '0');
                } while (module != null && isCodeUsed(conn, module, codeField, code));
                conn.commit();
                CheckMsg msg = new CheckMsg();
                msg.setPass(true);
                msg.setInfo(code);
                JSONObject json = new JSONObject();
                json.put("sn", String.valueOf(sn));
                json.put("snId", String.valueOf(snId));
                msg.setJsonStr(json.toJSONString());
                if (main != null && main.size() > 0 && main.isFieldExist("sysJson")) {
                    JSONObject sysJson = JSON.parseObject(main.getString(1, "sysJson"));
                    sysJson = sysJson == null ? new JSONObject() : sysJson;
                    sysJson.putAll(json);
                    main.setValue(1, "sysJson", sysJson.toJSONString());
                }
                return msg;
            } catch (SQLException | RuntimeException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException | RuntimeException e) {
            CawLog.logException(e);
            return CheckMsgLib.createExcepMsg(e, "");
        }
    }

    /**
     * Gives the serial number sn of the counter snId back, so that the module's next code takes
     * it, when the module reuses the numbers of deleted records (reuseDelSerialNo); code is the
     * code it was in. The business entity, the reuse type and the remark are the caller's and not
     * needed for that.
     */
    public static void saveReuse(long beId, String sn, Long snId, String reuseType, String code, boolean reuseDelSerialNo,
            String remark) {
        if (!reuseDelSerialNo || snId == null || snId <= 0 || StringLib.isEmpty(sn)) {
            return;
        }
        try (Connection conn = CawDs.getConnection();
                PreparedStatement stmt = conn.prepareStatement("insert into autogencodereuse (snId, sn, code) values (?, ?, ?)")) {
            stmt.setLong(1, snId);
            stmt.setLong(2, Long.parseLong(sn.trim()));
            stmt.setString(3, code == null ? "" : code);
            stmt.executeUpdate();
        } catch (SQLException | NumberFormatException e) {
            CawLog.logException(e);
        }
    }

    /** The rule of the module for the business entity (its own before the one for all); null when none. */
    private static SqlTable readRule(Connection conn, String moduleName, long beId) throws SQLException {
        SqlTable rule = query(conn, "select r.id, r.prefix, r.snLength from autogencoderule r, autogencode a"
                + " where r.hId = a.id and a.code = ? and r.beId in (?, 0) order by r.beId desc, r.itemNo, r.id limit 1",
                moduleName, beId);
        return rule == null || rule.size() == 0 ? null : rule;
    }

    /** The prefix with its date parts filled from the date. */
    static String resolvePrefix(String prefix, Date date) {
        if (prefix == null) {
            return "";
        }
        return prefix.replace("{yyyy}", DateLib.formatDate(date, "yyyy")).replace("{yy}", DateLib.formatDate(date, "yy"))
                .replace("{MM}", DateLib.formatDate(date, "MM")).replace("{dd}", DateLib.formatDate(date, "dd"));
    }

    /** The id of the rule's counter of the prefix, made when missing, locked for this transaction. */
    private static long counterId(Connection conn, long ruleId, String prefix) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(
                "insert ignore into autogencodesn (ruleId, prefix, lastSn) values (?, ?, 0)")) {
            stmt.setLong(1, ruleId);
            stmt.setString(2, prefix);
            stmt.executeUpdate();
        }
        SqlTable counter = query(conn, "select id from autogencodesn where ruleId = ? and prefix = ? for update", ruleId, prefix);
        return counter.getLong(1, "id");
    }

    /** The next number of the counter: a number given back first when reuse is on, else one more than the last. */
    private static long nextSn(Connection conn, long snId, boolean reuse) throws SQLException {
        if (reuse) {
            SqlTable back = query(conn, "select id, sn from autogencodereuse where snId = ? order by sn limit 1 for update", snId);
            if (back != null && back.size() > 0) {
                try (PreparedStatement stmt = conn.prepareStatement("delete from autogencodereuse where id = ?")) {
                    stmt.setLong(1, back.getLong(1, "id"));
                    stmt.executeUpdate();
                }
                return back.getLong(1, "sn");
            }
        }
        try (PreparedStatement stmt = conn.prepareStatement("update autogencodesn set lastSn = lastSn + 1 where id = ?")) {
            stmt.setLong(1, snId);
            stmt.executeUpdate();
        }
        return query(conn, "select lastSn from autogencodesn where id = ?", snId).getLong(1, "lastSn");
    }

    /** Whether a record of the module holds the code already. */
    private static boolean isCodeUsed(Connection conn, Module module, String codeField, String code) throws SQLException {
        if (CawGlobal.getDDTable(module.getMainTable()) == null
                || !CawGlobal.getDDTable(module.getMainTable()).getColumn().containsKey(codeField)) {
            return false;
        }
        SqlTable used = query(conn, "select 1 from " + module.getMainTable() + " where `" + codeField + "` = ? limit 1", code);
        return used != null && used.size() > 0;
    }

    private static SqlTable query(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                return com.zaldator.core.share.lib.SqlTableLib.genSqlTable(rs);
            }
        }
    }
}
