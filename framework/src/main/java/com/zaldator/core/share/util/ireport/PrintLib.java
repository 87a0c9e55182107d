package com.zaldator.core.share.util.ireport;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.PrintCountType;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The print count control of the documents: how often a document may print (printcountsetting),
 * how often it did (the printCount column of the module's main table) and the print log
 * (printinfo).
 */
public class PrintLib {

    /** The print count setting of a provider's documents in a business entity and menu; null when none. */
    public static PrintCountType getPrintCountSetting(Object beId, String menuCode, String provider) {
        MacQuery query = new MacQuery("select * from printcountsetting where beId = :beId and menuCode = :menuCode and provider = :provider");
        query.addParam("beId", beId);
        query.addParam("menuCode", menuCode);
        query.addParam("provider", provider);
        SqlTable setting = CawDs.getSqlResult(query);
        if (setting == null || setting.size() == 0) {
            return null;
        }
        PrintCountType type = new PrintCountType();
        type.setModule(setting.getString(1, "module"));
        type.setPrintCount(setting.getInteger(1, "printCount"));
        type.setControlType(setting.getString(1, "controlType"));
        type.setAllowNoApv(setting.getBoolean(1, "allowNoApv"));
        return type;
    }

    /** The documents among ids that printed as often as the setting allows; none without a limit. */
    public static Set<Long> checkPrintCount(Set<Long> ids, Object beId, String menuCode, String provider, PrintCountType countType) {
        Set<Long> fullIds = new LinkedHashSet<>();
        String mainTable = countType == null ? null : countedTable(countType.getModule());
        if (mainTable == null || countType.getPrintCount() <= 0 || ids == null || ids.isEmpty()) {
            return fullIds;
        }
        MacQuery query = new MacQuery("select id from " + mainTable + " where find_in_set(id, :ids) and printCount >= :printCount");
        query.addParam("ids", idList(ids));
        query.addParam("printCount", countType.getPrintCount());
        SqlTable full = CawDs.getSqlResult(query);
        for (int i = 1; full != null && i <= full.size(); i++) {
            fullIds.add(full.getLong(i, "id"));
        }
        return fullIds;
    }

    /** Counts one more print of each document of ids. */
    public static void addPrintCount(Set<Long> ids, Module module) {
        String mainTable = module == null ? null : countedTable(module.getName());
        if (mainTable == null || ids == null || ids.isEmpty()) {
            return;
        }
        MacQuery query = new MacQuery("update " + mainTable + " set printCount = printCount + 1 where find_in_set(id, :ids)");
        query.addParam("ids", idList(ids));
        try {
            CawDs.runUpdate(query);
        } catch (Exception e) {
            CawLog.logException(e);
        }
    }

    /** Logs that the user printed each document of ids, and how (action). */
    public static void insterPrintInfo(Set<Long> ids, long beId, String action, String menuCode, String module, String mainTable, String provider, long printSettingId) {
        UserDto user = CawContext.getUser();
        for (Long id : ids) {
            MacQuery query = new MacQuery("insert into printinfo (beId, recId, action, menuCode, module, mainTable, provider, printSettingId, uid, printDate)"
                    + " values (:beId, :recId, :action, :menuCode, :module, :mainTable, :provider, :printSettingId, :uid, :printDate)");
            query.addParam("beId", beId);
            query.addParam("recId", id);
            query.addParam("action", action);
            query.addParam("menuCode", menuCode);
            query.addParam("module", module);
            query.addParam("mainTable", mainTable);
            query.addParam("provider", provider);
            query.addParam("printSettingId", printSettingId);
            query.addParam("uid", user == null ? 0L : user.getUid());
            query.addParam("printDate", new Date());
            try {
                CawDs.runUpdate(query);
            } catch (Exception e) {
                CawLog.logException(e);
            }
        }
    }

    /** The main table of a module, when it counts its prints. */
    private static String countedTable(String moduleName) {
        Module module = moduleName == null ? null : CawGlobal.getModule(moduleName);
        DdTable ddTable = module == null || module.getMainTable() == null ? null : CawGlobal.getDDTable(module.getMainTable());
        return ddTable != null && ddTable.getColumn().containsKey("printCount") ? module.getMainTable() : null;
    }

    private static String idList(Set<Long> ids) {
        StringBuilder buf = new StringBuilder();
        for (Long id : ids) {
            buf.append(buf.length() == 0 ? "" : ",").append(id);
        }
        return buf.toString();
    }
}
