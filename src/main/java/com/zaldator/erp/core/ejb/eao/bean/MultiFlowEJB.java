/*
 * Generates target documents from an approved source document in a multi-flow, undoes such a
 * generation, reports whether a flow is in use, and lists the flow links of an entity's source
 * rows. Generation and undo delegate the document work to MultiFactoryHandler. Only after it
 * passes do they bump the source's iRev and set or clear tarId in the module's multiFlowTable. The
 * REST wrappers turn the resulting CheckMsg into a Response, and the local methods return it
 * directly. Text values placed in SQL strings go through escapeSql.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lang.enums.ApvStatus;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.ejb.multiflow.MultiFactoryHandler;
import com.zaldator.erp.core.share.interfaces.local.MultiFlowLocal;
import com.zaldator.erp.core.share.interfaces.restful.MultiFlowRestful;
import com.zaldator.erp.core.share.util.MultiFlowUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_core/MultiFlowEJB")
@Local({MultiFlowRestful.class, MultiFlowLocal.class})
public class MultiFlowEJB implements MultiFlowLocal, MultiFlowRestful {

    /**
     * 功能：由來源單據生成目標單據
     * 入參：
     *      1. fromModule       source
     *      2. entityId         id
     *      3. itemNo           順序號
     */
    public Response wsXGenerateY(String fromModule, Long entityId, String itemNo) {
        
        CheckMsg msg = genMultiFlowModule(fromModule, entityId, ConvertLib.toString(itemNo));
        // A null message, for example when the source entity cannot be loaded, yields a plain 200
        // with no headers.
        Response.ResponseBuilder builder = Response.ok();
        if (msg != null) {
            
            List<CheckMsg> msgs = new ArrayList<>();
            msgs.add(msg);    
            if (!msg.isPass()) {
                                
                // A failed message gives the MUTL_ERROR status, and the one-element message list
                // is sent as JSON in the error_info header.
                builder = Response.status(CawError.MUTL_ERROR.getStatus());
                builder.type("application/json");
                builder.header("error_id", CawError.MUTL_ERROR.getErrorId());
                builder.header("error_info", JSON.toJSONString(msgs));
                
            } else {
                // A passing message is also returned in error_info, on a 200 response.
                builder = Response.ok();
                builder.header("error_info", JSON.toJSONString(msgs));
            }
        }
        
        return builder.build();
    }
    
    /**
     * 功能：由來源單據生成目標單據
     * 入參：
     *      1. moduleName       source
     *      2. entityId         id
     *      3. actionItemNo     順序號
     */
    public CheckMsg genMultiFlowModule(String moduleName, Long entityId, String actionItemNo) {
        
        CheckMsg msg = null;
        
        // Without the CRUD EAO, no entity can be loaded, so INVALID_PARAM is returned.
        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        if (curdEao == null) {

            msg = CheckMsgLib.createMsg(CawError.INVALID_PARAM, "sqlEntityEao == null");
            return msg;
        }
        
        SeReadParam readParam = new SeReadParam(moduleName);
        readParam.setEntityId(entityId);
        
        // A null entity skips everything and null is returned.
        SqlEntity entity = curdEao.loadEntity(readParam);
        if(entity != null) {
            
            // The source's status on the first main row must equal the Approved value. Any other
            // status returns FAILED_SAVE with the srcNotAPv message.
            if (!entity.getMainData().getValueStr(1, "status").equals(ApvStatus.Approved.getValue())) {
                
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.srcNotAPv"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.srcNotAPv"));
                return msg;
            }
            
            // On a pass, the message's JSON string is parsed below as the new target id.
            msg = MultiFactoryHandler.genMultiFlowModule(entity, actionItemNo);
            if (msg != null && msg.isPass()) { 

                StringBuilder sb = new StringBuilder();
                // In one batch, the source revision is bumped and the new target id is recorded on
                // the multiFlowTable row for this source and item number.
                sb.append("update " + entity.getMainTableName() +" set irev = irev +1 where id = " + entityId + ";");
                sb.append("update " + readParam.getModuleInfo().getParam().get("multiFlowTable") +" set tarId = "+ ConvertLib.toLong(msg.getJsonStr()) + " where hId = " + entityId + " and itemNo = '"+escapeSql(actionItemNo)+"';");

                try {

                    CawDs.runUpdate(sb.toString());

                } catch (Exception e) {

                    CawLog.error("genMultiFlowModule:" + e);
                    // A failed write replaces the handler's passing message with FAILED_SAVE.
                    msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "genMultiFlowModule:" + e);
                }
            }
        }
        
        return msg;
    }
    
    /**
     * 功能：flow使用状态
     * 入參：
     *      1. flowId       id
     */
    public Response wsCheckFLowUsed (Long flowId) {
                
        return Response.ok(Boolean.valueOf(chkFLowUsed(flowId))).build();
    }
    
    @Override
    public boolean chkFLowUsed(Long flowId) {
        
        // Flow id 0 is never in use.
        if(flowId == 0)
            return false;
        
        List<SqlTable> flowSetting = MultiFlowUtil.getFlowSetting(flowId);
        // The flow setting must be exactly four tables. Any other shape counts as not in use.
        if(flowSetting == null || flowSetting.size() != 4)
            return false;

        // The third table lists the flow's transitions, and each row's srcModule names a module to
        // check.
        SqlTable trans = flowSetting.get(2);

        StringBuilder sb = new StringBuilder();
        for (int rec = 1; rec <= trans.size(); rec++) {

            Module module = CawGlobal.getModule(trans.getValueStr(rec, "srcModule"));
            if (module == null)
                continue;

            if (!sb.toString().isEmpty())
                sb.append(" union all ");

            // Each known source module adds a count of its records that carry this flow id, plus a
            // count of rows in its multiFlowTable if it has one.
            sb.append(" select count(1) as cnt from " + module.getMainTable());
            sb.append(" where multiFlowFlowId = " + flowId);

            if (module.getParam().containsKey("multiFlowTable")) {

                sb.append(" union all ");
                sb.append(" select count(1) as cnt from " + module.getParam().get("multiFlowTable"));
                sb.append(" where flowId = " + flowId);
            }
        }

        if (!sb.toString().isEmpty()) {

            // The counts are summed across the union. Example: counts 0, 2 and 0 give 2, so the
            // flow is in use.
            String SQL = "select sum(cnt) as cnt from (" + sb.toString() + ") as a;";
            SqlTable chkTable = CawDs.getSqlResult(new MacQuery(SQL));
            if (chkTable != null && chkTable.size() >= 1) {

                if (chkTable.getDouble(1, "cnt") > 0)
                    return true;
            }
        }
        
        return false;
    }
    
    /**
     * 功能：undo flow
     * 入參：
     *      1. fromModule   source
     *      2. entityId     id
     *      3. tarModule    target
     *      4. tarId        id
     */
    public Response wsUndoFlow(String fromModule, Long entityId, String tarModule, Long tarId) {
        
        // Stays a plain 200 when undoMultiFlow returns null.
        Response.ResponseBuilder builder = Response.ok();
        
        CheckMsg msg = undoMultiFlow(fromModule, entityId, tarModule, tarId);
        if (msg != null) {

            List<CheckMsg> msgs = new ArrayList<>();
            msgs.add(msg);
            if (!msg.isPass()) {
                
                builder = Response.status(CawError.MUTL_ERROR.getStatus());
                builder.type("application/json");
                builder.header("error_id", CawError.MUTL_ERROR.getErrorId());
                builder.header("error_info", JSON.toJSONString(msgs));

            } else {
                
                builder = Response.ok();
                builder.header("error_info", JSON.toJSONString(msgs));
            }
        }
        
        return builder.build();
    }
    
    public CheckMsg undoMultiFlow(String fromModule, Long entityId, String tarModule, Long tarId) {
        
        // An unknown source module is rejected before anything is undone.
        if (CawGlobal.getModule(fromModule) == null)
            return CheckMsgLib.createMsg(CawError.INVALID_PARAM, "fromModule == null");
        // The target document is undone first, and the source is updated only when that passes.
        CheckMsg msg = MultiFactoryHandler.undonMultiFlowModule(tarModule, tarId);
        if(msg != null && msg.isPass()) {
            
            Module curModule = CawGlobal.getModule(fromModule);
                        
            StringBuilder sb = new StringBuilder();
            sb.append("update "+curModule.getMainTable()+" set irev = irev +1 where id = "+entityId + ";");
            // Clears tarId only on the multiFlowTable row matching this source, target module and
            // target id.
            sb.append("update "+curModule.getParam().get("multiFlowTable")+" set tarId = 0 where hId = "+ entityId +" and tarModule ='"+escapeSql(tarModule)+"'  and tarId = " + tarId +";");
        
            try {
                
                CawDs.runUpdate(sb.toString());
                
            } catch (Exception e) {
                
                CawLog.error("undoMultiFlow:"+e);
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "undoMultiFlow:" + e);
            }
        }
        
        return msg;
    }
    
    // Returns multiFlowFlowId and multiFlowSrcBeId for each source record referenced by the
    // entity's rows, or null when none qualify.
    public SqlTable getMultiFlowLink(Long beId, String moduleName, SqlEntity entity) {
        
        Module module = CawGlobal.getModule(moduleName);
        if(module == null)
            return null;

        // The module parameter holds table names separated by semicolons. For example, "a;b"
        // checks tables a and b of the entity.
        String source = ConvertLib.toString(module.getParam().get("multiFlowSourceTable"));
        String[] tables = source.split(";");

        StringBuffer sql = new StringBuffer();
        for (String tableName : tables) {

            SqlTable chkTable = entity.getData(tableName);
            if (chkTable == null)
                continue;
            
            String sourceTypeFiled = "";
            String sourceIdFiled = "";
            // Source references may use either column pair. sourceType and sourceId are checked
            // first, and a table with neither pair is skipped.
            if (chkTable.isFieldExist("sourceType") && chkTable.isFieldExist("sourceId")) {

                sourceTypeFiled = "sourceType";
                sourceIdFiled = "sourceId";
                
            } else if (chkTable.isFieldExist("sTranType") && chkTable.isFieldExist("sTranId")) {

                sourceTypeFiled = "sTranType";
                sourceIdFiled = "sTranId";
            }
            
            if (!sourceTypeFiled.isEmpty() && !sourceIdFiled.isEmpty() && chkTable != null && chkTable.size() > 0 ) {

                for (int rec = 1; rec <= chkTable.size(); rec++) {

                    // Only rows with a positive source id point at a source record.
                    if (chkTable.getLong(rec, sourceIdFiled) > 0) {
                        
                        Module chkModule = CawGlobal.getModule(chkTable.getValueStr(rec, sourceTypeFiled));
                        if(chkModule == null)
                            continue;
                        
                        DdTable dTable = CawGlobal.getDDTable(chkModule.getMainTable());
                        // The source module's main table must define both multi-flow columns in
                        // the data dictionary, because the select below names them.
                        if(dTable == null || !dTable.getColumn().containsKey("multiFlowFlowId") || !dTable.getColumn().containsKey("multiFlowSrcBeId"))
                            continue;

                        if (!StringLib.isEmpty(sql.toString()))
                            sql.append(" union all ");

                        // Only source records with a positive flow id contribute rows.
                        sql.append("select multiFlowFlowId, multiFlowSrcBeId from " + chkModule.getMainTable() + " where multiFlowFlowId > 0 and id = " + chkTable.getLong(rec, sourceIdFiled));
                    }
                }
            }
        }

        if (!StringLib.isEmpty(sql.toString())) {
            
            return CawDs.getSqlResult(sql.toString());
        }

        return null;
    }

    // 轉義字串中的反斜線及單引號, 防止SQL注入
    private static String escapeSql(String value) {
        // Backslashes are doubled and single quotes doubled. For example, a'b becomes a''b. Null
        // stays null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
