package com.zaldator.core.share.util.ireport;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.PrintCountType;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The print count control of the documents: how often a document may print (printcountsetting),
 * how often it did (its direct prints in the print log, printinfo).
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

    /** The documents among ids that the provider printed directly (the log's print.clickPrint rows) as often as the setting allows; none without a limit. */
    public static Set<Long> checkPrintCount(Set<Long> ids, Object beId, String menuCode, String provider, PrintCountType countType) {
        Set<Long> fullIds = new LinkedHashSet<>();
        Module module = countType == null ? null : CawGlobal.getModule(countType.getModule());
        if (module == null || countType.getPrintCount() <= 0 || ids == null || ids.isEmpty()) {
            return fullIds;
        }
        MacQuery query = new MacQuery("select recId from printinfo where mainTable = :mainTable and provider = :provider and action = 'print.clickPrint' and find_in_set(recId, :ids)"
                + " group by recId having count(*) >= :printCount");
        query.addParam("mainTable", module.getMainTable());
        query.addParam("provider", provider);
        query.addParam("ids", idList(ids));
        query.addParam("printCount", countType.getPrintCount());
        SqlTable full = CawDs.getSqlResult(query);
        for (int i = 1; full != null && i <= full.size(); i++) {
            fullIds.add(full.getLong(i, "recId"));
        }
        return fullIds;
    }

    /** Counts one more print of each document of ids: the print log that insterPrintInfo writes with it is the count. */
    public static void addPrintCount(Set<Long> ids, Module module) {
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

    private static String idList(Set<Long> ids) {
        StringBuilder buf = new StringBuilder();
        for (Long id : ids) {
            buf.append(buf.length() == 0 ? "" : ",").append(id);
        }
        return buf.toString();
    }
}
