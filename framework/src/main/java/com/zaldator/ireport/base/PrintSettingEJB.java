package com.zaldator.ireport.base;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.restful.PrintSettingRestful;
import com.zaldator.logging.CawLog;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * The print settings (PrintSettingRestful). A provider's documents printed from a screen in a
 * business entity have one printcountsetting row, which also says whether they print directly
 * (directPrint) and which print setting is their default (printSetting); a user's own default
 * setting of a module's report is a row of userdefprint.
 */
@Stateless(name = "PrintSettingEJB")
@Local(PrintSettingRestful.class)
public class PrintSettingEJB implements PrintSettingRestful {

    /** true when the documents print directly, as text. */
    @Override
    public Response wsIsDirectPrint(long beId, String menuCode, String provider) {
        SqlTable setting = printCountSetting(beId, menuCode, provider);
        return CheckMsgLib.returnObject(setting != null && setting.size() > 0 && setting.getBoolean(1, "directPrint"));
    }

    /** The id of the default print setting, 0 for none. */
    @Override
    public Response wsLoadGlobalDefaultFormat(long beId, String menuCode, String provider) {
        SqlTable setting = printCountSetting(beId, menuCode, provider);
        return CheckMsgLib.returnObject(setting != null && setting.size() > 0 ? setting.getLong(1, "printSetting") : 0L);
    }

    /** The user's userdefprint row of the report, a new one (settingId 0) when the user has none. */
    @Override
    public Response wsLoadUserDefFormat(long beId, String module, String provider) {
        UserDto user = CawContext.getUser();
        long uid = user == null || user.getUid() == null ? 0 : user.getUid();
        MacQuery query = new MacQuery("select * from userdefprint where uid = :uid and beId = :beId"
                + " and module = :module and provider = :provider");
        query.addParam("uid", uid);
        query.addParam("beId", beId);
        query.addParam("module", module);
        query.addParam("provider", provider);
        SqlTable table = CawDs.getSqlResult(query);
        if (table.size() == 0) {
            int row = table.addRow();
            table.setValue(row, "id", 0L);
            table.setValue(row, "uid", uid);
            table.setValue(row, "beId", beId);
            table.setValue(row, "module", module);
            table.setValue(row, "provider", provider);
            table.setValue(row, "settingId", 0L);
        }
        return CheckMsgLib.getSqlTableRespBuilder(table).build();
    }

    /** Saves the rows of data in userdefprint; answers the id of the last. */
    @Override
    public Response wsSaveUserDefFormat(String data) {
        StUpdateParam param = new StUpdateParam();
        param.setTableName("userdefprint");
        param.setData(JSON.parseObject(data, SqlTable.class));
        try {
            return CheckMsgLib.returnObject(new SqlTableCurdEAO().save(param));
        } catch (SQLException e) {
            CawLog.logException(e);
            return CheckMsgLib.createExcepResp(e, "saveUserDefFormat");
        }
    }

    private static SqlTable printCountSetting(long beId, String menuCode, String provider) {
        MacQuery query = new MacQuery("select directPrint, printSetting from printcountsetting"
                + " where beId = :beId and menuCode = :menuCode and provider = :provider");
        query.addParam("beId", beId);
        query.addParam("menuCode", menuCode);
        query.addParam("provider", provider);
        return CawDs.getSqlResult(query);
    }
}
