/*
 * Exposes period-closing of transactions as REST and local EJB calls, and hands the real work to a
 * per-module handler class by reflection. Each call reads the module's ClosedSetting from the
 * erp_closedSetting cache and creates a new instance of the configured class with its no-arg
 * constructor, so no handler state carries over between calls. It then looks up ejbMethod1 for
 * loading or ejbMethod2 for updating, using exact boxed parameter types. A successful update is
 * followed by addAuditTrail, which prefers the handler's own audit method and otherwise falls back
 * to ClosedSettingDataUtil. Errors are logged and become a null list, or a message in the JSON
 * reply of the code-based REST entry point.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.local.ClosedSettingLocal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.restful.ClosedSettingRestful;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.meta.closedSetting.ClosedSetting;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.logging.CawLog;

import java.lang.reflect.Method;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_core/ClosedSettingEJB")
@Local({ClosedSettingRestful.class, ClosedSettingLocal.class})
public class ClosedSettingEJB implements ClosedSettingRestful, ClosedSettingLocal {


    // Serialises whatever loadData returns, including null, into a 200 response.
    @Override
    public Response wsLoadData(long uId, long beId, String module, String footerIds) {
        List<SqlTable> results = loadData(uId, beId, module, footerIds);
        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    // getDeclaredMethod only sees methods declared on the handler class itself, and the parameter
    // types must be boxed (Long, Long, String, String). A method declared with a primitive long
    // therefore does not match, and the exception that follows yields null. The uid passed on
    // comes from CawContext's current user, not from the uId argument. A result that is not a List
    // is also reported as null.
    @Override
    public List<SqlTable> loadData(long uId, long beId, String module, String footerIds) {
        try {
            ClosedSetting setting = (ClosedSetting)CawCache.getObject("erp_closedSetting", module);
            if(setting == null){
                CawLog.info("Missing Configuration in closedSetting.xml: module(%p)",module);
                return null;
            }
            String className = setting.getEjbClass();


            Class<?> classz = Class.forName(className);
            Object ejbClass = classz.newInstance();

            String methodName = setting.getEjbMethod1();
            Method method = ejbClass.getClass().getDeclaredMethod(methodName,
                    new Class[]{Long.class, Long.class, String.class, String.class});
            if(method == null){
                CawLog.error("ejbMethod1:" + methodName + " is miss!");
                return null;
            }
            Object data = method.invoke(ejbClass, CawContext.getUser().getUid(), beId, module, footerIds);
            if(data == null || !(data instanceof List) ) return null;
            return (List<SqlTable>)data;
        }catch (Exception e){
            CawLog.logException(e);
            return null;
        }
    }

    // Works like the four-argument loadData, except the handler's ejbMethod1 must take a fifth
    // String parameter, which receives shipmentType.
    @Override
    public List<SqlTable> loadData(long uId, long beId, String module, String footerIds, String shipmentType) {
        try {
            ClosedSetting setting = (ClosedSetting)CawCache.getObject("erp_closedSetting", module);
            if(setting == null){
                CawLog.info("Missing Configuration in closedSetting.xml: module(%p)",module);
                return null;
            }
            String className = setting.getEjbClass();


            Class<?> classz = Class.forName(className);
            Object ejbClass = classz.newInstance();

            String methodName = setting.getEjbMethod1();
            Method method = ejbClass.getClass().getDeclaredMethod(methodName,
                    new Class[]{Long.class, Long.class, String.class, String.class, String.class});
            if(method == null){
                CawLog.error("ejbMethod1:" + methodName + " is miss!");
                return null;
            }
            Object data = method.invoke(ejbClass, CawContext.getUser().getUid(), beId, module, footerIds, shipmentType);
            if(data == null || !(data instanceof List) ) return null;
            return (List<SqlTable>)data;
        }catch (Exception e){
            CawLog.logException(e);
            return null;
        }
    }

    // Wraps updateData in the same way wsLoadData wraps loadData, so a null result is serialised
    // as well.
    @Override
    public Response wsUpdateData(long uId, long beId, String module, int isclosing, String tranInfo) {
        List<SqlTable> results = updateData(uId, beId, module, isclosing, tranInfo);
        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    // Looks up ejbMethod2 with parameters (Long, Long, String, Integer, String) and passes
    // isclosing through as an int. For the audit trail, 1 means closing and any other value means
    // reopening.
    @Override
    public List<SqlTable> updateData(long uId, long beId, String module, int isclosing, String tranInfo) {
        try {
            ClosedSetting setting = (ClosedSetting)CawCache.getObject("erp_closedSetting", module);
            if(setting == null){
                CawLog.info("Missing Configuration in closedSetting.xml: module(%p)",module);
                return null;
            }
            String className = setting.getEjbClass();


            Class<?> classz = Class.forName(className);
            Object ejbClass = classz.newInstance();

            String methodName = setting.getEjbMethod2();
            Method method = ejbClass.getClass().getDeclaredMethod(methodName,
                    new Class[]{Long.class, Long.class, String.class, Integer.class, String.class});
            if(method == null){
                CawLog.error("ejbMethod2:" + methodName + " is miss!");
                return null;
            }
            Object data = method.invoke(ejbClass, CawContext.getUser().getUid(), beId, module, isclosing, tranInfo);
            if(data == null || !(data instanceof List) ) return null;
            // The audit trail is written only after the handler returns a List, and before that
            // list is handed back. Failures inside addAuditTrail are logged there and do not
            // change the return value.
            addAuditTrail(ejbClass,beId,module,isclosing == 1,data);
            return (List<SqlTable>)data;
        }catch (Exception e){
            CawLog.logException(e);
            return null;
        }
    }

    // Takes codes instead of ids. The response is always HTTP 200, and the outcome is in the
    // message field, which reads success only when every step has worked.
    @Override
    public Response wsUpdateData(String module, String beCode, boolean isClosing, String tranInfoStr) {

        JSONObject retObj = new JSONObject();

        beCode = ConvertLib.toString(beCode);
        tranInfoStr = ConvertLib.toString(tranInfoStr);
        // The boolean becomes 1 or 0 for ejbMethod2, while the original boolean is kept for the
        // audit trail.
        int closing = ConvertLib.toBoolean(isClosing) ? 1 : 0;

        if(StringLib.isEmpty(module) || CawGlobal.getModule(module) == null){
            retObj.put("message","invalid param : module");
            return Response.ok(retObj.toJSONString()).build();
        }

        MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
        if(searchEJB == null){
            retObj.put("message","MacSearchLocal can not be access");
            return Response.ok(retObj.toJSONString()).build();
        }

        // beCode is resolved through the dept table. Zero remains the marker for an empty or
        // unknown code and stops the request.
        long beId = 0;
        if(!StringLib.isEmpty(beCode)) {
            SqlTable myTable = searchEJB.searchDataByCode("dept", beCode);
            if (myTable != null && myTable.size() > 0) {
                beId = myTable.getLong(1, "id");
            }
        }
        if(beId == 0){
            retObj.put("message","invalid param : beCode");
            return Response.ok(retObj.toJSONString()).build();
        }

        try{
            ClosedSetting setting = (ClosedSetting)CawCache.getObject("erp_closedSetting", module);
            if(setting == null){
                retObj.put("message","Missing Configuration in closedSetting.xml: "+module);
                return Response.ok(retObj.toJSONString()).build();
            }
            String className = setting.getEjbClass();

            Class<?> classz = Class.forName(className);
            Object ejbClass = classz.newInstance();

            // The handler class must declare handleTranInfo(Long, String, String) returning a
            // String. It turns the JSON codes into the id XML that ejbMethod2 expects, and an
            // empty or non-String result is treated as bad tranInfo.
            String methodName = "handleTranInfo";
            Method method = ejbClass.getClass().getDeclaredMethod(methodName,
                    new Class[]{Long.class, String.class,String.class});
            if(method == null){
                retObj.put("message","Method " + methodName + " in ClosedSettingData.java is miss!");
                return Response.ok(retObj.toJSONString()).build();
            }

            Object data = method.invoke(ejbClass, beId, module, tranInfoStr);
            if(data != null && (data instanceof String) ) {
                tranInfoStr = (String)data;
            }else{
                tranInfoStr = "";
            }

            if(StringLib.isEmpty(tranInfoStr)){
                retObj.put("message","invalid param : tranInfo");
                return Response.ok(retObj.toJSONString()).build();
            }

            methodName = setting.getEjbMethod2();
            method = ejbClass.getClass().getDeclaredMethod(methodName,
                    new Class[]{Long.class, Long.class, String.class, Integer.class, String.class});
            if(method == null){
                retObj.put("message","Method " + methodName + " in ClosedSettingData.java is miss!");
                return Response.ok(retObj.toJSONString()).build();
            }

            // A List result counts as success. Any other result, or an exception anywhere in the
            // try block, falls through to the failure message below.
            data = method.invoke(ejbClass, CawContext.getUser().getUid(), beId, module, closing, tranInfoStr);
            if(data != null && (data instanceof List) ) {
                addAuditTrail(ejbClass,beId,module,isClosing,data);

                retObj.put("message","success");
                return Response.ok(retObj.toJSONString()).build();
            }
        }catch (Exception e){
            CawLog.logException(e);
        }
        retObj.put("message","Close/Unclose Transactions Fail");
        return Response.ok(retObj.toJSONString()).build();
    }

    // A handler may declare addAuditTrail(Long, String, Boolean, Object) to write its own entries.
    // When that method returns a value that converts to true, the default is skipped. If the
    // method is absent, returns false or null, or throws, the default writes entries from the
    // first SqlTable in results. An empty or non-table result then only causes a logged exception.
    public void addAuditTrail(Object ejbClass, long beId, String module, boolean isClosing, Object results) {
        try {
            Method method = ejbClass.getClass().getDeclaredMethod("addAuditTrail",
                    new Class[]{Long.class,String.class, Boolean.class, Object.class});
            if(method != null){
                Object data = method.invoke(ejbClass,beId,module,isClosing,results);
                if(data != null && ConvertLib.toBoolean(data))
                    return;
            }
        } catch (NoSuchMethodException ne) {
            //no method is ok
        } catch (Exception e){
            CawLog.logException(e);
        }
        try{
            ClosedSettingDataUtil.addAuditTrail(beId,module,isClosing, (SqlTable)((List)results).get(0));
        }catch (Exception e){
            CawLog.logException(e);
        }

    }
}
