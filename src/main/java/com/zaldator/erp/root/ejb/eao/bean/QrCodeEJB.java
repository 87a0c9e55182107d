/*
 * Serves QR code settings, stored in the mainqrcode table, through both a local and a REST
 * interface. Settings are looked up by module code, and quoted values pass through escapeSql.
 * getQrCode caches one entity per module code under "root_qrCode". Once a module is cached, later
 * calls return that object without querying, including a new, unsaved entity created when no row
 * existed.
 */
package com.zaldator.erp.root.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StReadParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.erp.root.share.interfaces.local.QrCodeLocal;
import com.zaldator.erp.root.share.interfaces.restful.QrCodeRestful;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_root/QrCodeEJB")
@Local({QrCodeLocal.class, QrCodeRestful.class})
public class QrCodeEJB implements QrCodeLocal, QrCodeRestful {
    @EJB
    SqlEntityEAOLocal entityEao;
    @EJB
    protected SqlTableCurdEAO curdEAO;

    @Override
    public Response getSettledSet() {
        // Returns the codes of modules with useQrCode = 1 as a set, so repeated codes appear once.
        String sql = "select code from mainqrcode where useQrCode = 1";
        SqlTable data = CawDs.getSqlResult(sql);
        Set<String> modules = new HashSet<>();
        if (data != null) {
            for (int i = 1; i <= data.size(); i++) {
                String moduleType = data.getString(i, "code");
                modules.add(moduleType);
            }
        }
        return CheckMsgLib.returnObject(modules);
    }

    @Override
    public Response getSettingId(String moduleType) {
        long id = getQrCodeId(moduleType);
        return CheckMsgLib.returnObject(id);
    }

    // Returns 0 both for an empty module type and for a code with no row, so callers treat 0 as
    // "not configured".
    private long getQrCodeId(String moduleType) {
        if(StringLib.isEmpty(moduleType)) return 0;
        String sql = "select id from mainqrcode where code = '" + escapeSql(moduleType) + "'";
        SqlTable data = CawDs.getSqlResult(sql);
        if (data != null && data.size() > 0) {
            return data.getLong(1, "id");
        }
        return 0;
    }

    // Escapes a value placed inside a quoted SQL string literal
    private static String escapeSql(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public Response loadQrCode(String moduleType) {
        SqlEntity entity = getQrCode(moduleType);
        return Response.ok().entity(JSON.toJSONString(entity)).build();
    }

    @Override
    public SqlEntity getQrCode(String moduleType) {
        // An entity that fails to load is not cached, so the next call queries again.
        SqlEntity entity = (SqlEntity) CawCache.getObject("root_qrCode", moduleType);
        if(entity != null) return entity;

        long id = getQrCodeId(moduleType);
        if(id == 0) {
            SeCreateParam cr = new SeCreateParam("qrCode");
            SqlEntity nE = entityEao.newEntity(cr);
            CawCache.putObject("root_qrCode", moduleType, nE);
            return nE;
        }

        SeReadParam pa = new SeReadParam("qrCode");
        // The skip_read_audit flag keeps this settings read out of the read audit.
        pa.getJsonParam().put("skip_read_audit", true);
        pa.setEntityId(id);
        SqlEntity et = entityEao.loadEntity(pa);
        if(et != null) {
            CawCache.putObject("root_qrCode", moduleType, et);
        }
        return et;
    }

    @Override
    public Response getQuickLookTable(String moduleArrayJson) {
        List<String> moduleList = ListLib.newList();
        // Unparseable-to-null input yields an empty module list.
        JSONArray modules = JSON.parseArray(moduleArrayJson);
        if(modules != null) {
            for (int i = 0; i < modules.size(); i++) {
                moduleList.add(modules.getString(i));
            }
        }
        SqlTable myTable = getQuickLookTable(moduleList);
        return Response.ok(JSON.toJSONString(myTable)).build();
    }

    @Override
    public SqlTable getQuickLookTable(List<String> moduleList) {
        StringBuffer buf = new StringBuffer();
        for(String module: moduleList) {
            if(buf.length() > 0) {
                buf.append(",");
            }
            buf.append(module);
        }
        // The module codes are joined with commas and matched through MySQL find_in_set. An empty
        // list therefore yields an empty string, which matches no code. Rows with id 0 are
        // excluded.
        String sql = "select code as moduleName, title, qrType from mainqrcode where id != 0 and find_in_set(code, '" + escapeSql(buf.toString()) + "'); ";
        return CawDs.getSqlResult(sql);
    }

    @Override
    public SqlTable searchDataById(String tableName, Long id) {
        StReadParam param = new StReadParam();
        param.setTableName(tableName);
        param.setSimpleCond(" id = " + id);

        return curdEAO.read(param);
    }
}
