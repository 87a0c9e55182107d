/*
 * Checks a document type's doctypet detail rows before save and stops at the first problem found.
 * Each module may appear only once. A row not marked required may not name a module that appears
 * in the usage result of an already stored doctype. The single message points at the offending
 * row, and null means every row passed.
 */
package com.zaldator.erp.core.ejb.checker;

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
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;

import java.util.HashMap;
import java.util.Map;

public class DoctypeChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkDoctype(SeSaveParam param) {
        CheckMsg msg = null;

        // build entity
        SqlEntity entity = param.getSqlEntity();
        SqlTable doctype = entity.getMainData();
        SqlTable doctypet = entity.getData("doctypet");
        SqlTable doctypeUsed = null;
        // A zero id skips the usage lookup, so doctypeUsed stays null and the required check is
        // skipped.
        long id = doctype.getLong(1, "id");
        if (id != 0) {
            doctypeUsed = MacCheckerUtil.getQueryEJB().check_doctype_status(id);
        }

        Map<String, String> moduleList = new HashMap<>();
        // Rows are 1-based.
        for (int rec = 1; rec <= doctypet.size(); rec++) {
            String module = doctypet.getString(rec, "module");
            // The map serves as a set of seen modules. For modules A, B, A, row 3 is flagged as a
            // duplicate.
            if (!moduleList.containsKey(module)) {
                moduleList.put(module, module);
            }
            else {
                msg = CheckMsgLib.createMsg(CawError.DUP_TABLE_FIELD, CawGlobal.getMess("dataIsDup"));
                msg.setInfo(CawGlobal.getMess("dataIsDup"));
                MsgLocator locator = new MsgLocator("doctypet", "module");
                locator.setRow(rec);
                msg.getLocators().add(locator);

                // Breaking leaves the rest of the rows unchecked, so only the first error is
                // reported.
                break;
            }

            if (!doctypet.getBoolean(rec, "required")) {
                if (doctypeUsed != null && doctypeUsed.size() > 0) {
                    // The row is matched on its module column, and -1 means the module does not
                    // appear in the usage result.
                    int index = MacSqlTableLib.seek(doctypeUsed, new String[]{"module"}, doctypet, rec);
                    if (index != -1) {
                        msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                        msg.setInfo_desc(CawGlobal.getMess("ce01_core.xxxxModify").replace("%xxxx%", CawGlobal.getMess("moduleName")));
                        MsgLocator locator = new MsgLocator("doctypet", "module");
                        locator.setRow(rec);
                        msg.getLocators().add(locator);
                        break;
                    }
                }
            }
        }

        return msg;
    }
}
