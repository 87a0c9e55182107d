/*
 * Creates a staff record for each employee that has no staff row yet, whether matched by employee
 * id or by code. One batched query fetches those employees and the business-entity departments. A
 * blank staff entity is built once through the CRUD bean, then copied and filled for each
 * employee, run through the pre-save checkers and saved through the entity EAO. The result is the
 * number of records saved, 0 when nothing qualifies, or -1 once any setup step or any save fails.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.CheckerLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.logging.CawLog;

import java.util.List;

public class SyncEmpStaffDataFix extends DataFixAdapter {

    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Jboss_StartUp;
    }

    public int run() {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        sb.append(" select id, `code`, `desc`, `status`, expired, dept, position, email, sex, birthday, mobile, mobileCountry");
        sb.append(" from employee ");
        // Skips the id 0 row, any employee already linked through employeeId and any employee
        // whose code a staff row already uses, so a rerun only picks up employees that are still
        // unlinked.
        sb.append(" where id != 0 and id not in (select employeeId from staff)");
        sb.append(" and `code` not in (select `code` from staff)");
        sb.append(";");
        // This is a second statement in the same batch, which is why the result check below
        // expects exactly two tables.
        sb.append(" select id from dept where beDept = 1");

        List<SqlTable> results = CawDs.getSqlResults(sb.toString());

        // Any result other than two tables returns 0 without touching data.
        if(results == null || results.size() != 2){
            return count;
        }

        SqlTable empTable = results.get(0);

        SqlTable beTable = results.get(1);
        // These are ids of departments flagged beDept = 1. An employee sitting in one of them gets
        // no dept on the staff record (see the check inside the loop).
        List<Long> beList = ListLib.newList();
        for (int rec : beTable){
            beList.add(beTable.getLong(rec, "id"));
        }

        if(empTable == null || empTable.size() == 0){
            return count;
        }

        // When no user is set, the system user is stored in the context, so the entity creation,
        // the checkers and the saves below all run with a current user.
        UserDto userDto = CawContext.getUser();
        if (userDto == null) {
            userDto = CawGlobal.getSysUser();
            CawContext.setUser(userDto);
        }

        SqlEntityEAOLocal entityEao = MacCheckerUtil.getSqlEntityEAO();

        if(entityEao == null){
            count = -1;
            CawLog.info("entityEao is null!");
            return count;
        }

        // The template is built once before the loop. A failure here, like a missing EAO, ends the
        // run with -1 before anything is saved.
        SqlEntity staffEntity = getStru("staff");

        if(staffEntity == null){
            count = -1;
            CawLog.info("staffEntity is null!");
            return count;
        }

        // This empty object serializes to "{}". That value is written into every i18nField cell of
        // each copy.
        JSONObject i18nObject = new JSONObject();
        Module module = CawGlobal.getModule(staffEntity.getModuleType());

        for (int rec  : empTable){

            // Each employee fills its own copy of the template, so no employee's values are
            // written into the template itself.
            SqlEntity cloneEntity = ClassLib.copyObject(staffEntity);

            SqlTable staff = cloneEntity.getMainData();
            // Row 1 is the main staff row. Employee birthday maps to birth, id maps to employeeId,
            // and staffCat is fixed to emp.
            staff.setValue(1, "code", empTable.getValue(rec, "code"));
            staff.setValue(1, "desc", empTable.getValue(rec, "desc"));
            staff.setValue(1, "expired", empTable.getValue(rec, "expired"));
            staff.setValue(1, "status", empTable.getValue(rec, "status"));
            staff.setValue(1, "staffCat", "emp");
            staff.setValue(1, "employeeId", empTable.getValue(rec, "id"));
            staff.setValue(1, "email", empTable.getValue(rec, "email"));
            staff.setValue(1, "sex", empTable.getValue(rec, "sex"));
            staff.setValue(1, "birth", empTable.getValue(rec, "birthday"));
            staff.setValue(1, "position", empTable.getValue(rec, "position"));
            staff.setValue(1, "mobile", empTable.getValue(rec, "mobile"));
            staff.setValue(1, "mobileCountry", empTable.getValue(rec, "mobileCountry"));
            // Example: with beList holding 12, an employee in dept 12 leaves dept at the template
            // value, while an employee in dept 30 has 30 copied over.
            if(!beList.contains(empTable.getLong(rec, "dept"))){ //if is not be dept
                staff.setValue(1, "dept", empTable.getValue(rec, "dept"));
            }

            //i18nField
            for(String tableName : module.getTable().keySet()){
                SqlTable chkTable = cloneEntity.getData(tableName);

                if(chkTable == null || chkTable.size() == 0){
                    continue;
                }

                if(!chkTable.isFieldExist("i18nField")){
                    continue;
                }

                for (int i : chkTable){
                    chkTable.setValue(i, "i18nField", JSON.toJSONString(i18nObject));
                }
            }

            SeSaveParam param = new SeSaveParam(cloneEntity.getModuleType());
            param.setMenuCode(cloneEntity.getModuleType());
            param.setSqlEntity(cloneEntity);
            // Both flags ride in the JSON parameters that the checkers and the save receive.
            param.getJsonParam().put("EXTDATE_SKIP_CHECK", true);
            param.getJsonParam().put("source", "employee");

            // The checker outcome is not read here; only the id returned by saveEntity decides
            // success.
            CheckerLib.runChecker(param, CheckType.SAVE, CheckRange.BEFORE);
            long id = entityEao.saveEntity(param);

            // An id of 0 marks a failed save and its messages are logged. Once count is -1 it
            // stays -1, but the loop still tries the remaining employees. Example: with three
            // employees and the second failing, the run returns -1.
            if(id == 0){
                count = -1;
                CawLog.info("save staff error:" + JSON.toJSONString(param.getMsgs()));
            }else if(count != -1){
                count++;
            }
        }

        return count;
    }

    /**
     * Asks the CRUD bean to create a new entity, using the module name as the menu code too. It
     * returns null if the bean lookup throws (the exception is logged) or if creation does not
     * pass.
     */
    private SqlEntity getStru(String moduleName) {
        CawEntityCurdAction curdEJB = null;
        try {
            curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
        } catch (Exception e) {
            CawLog.logException(e);
        }

        if (curdEJB == null) {
            return null;
        }
        SeCreateParam param = new SeCreateParam(moduleName);
        param.setMenuCode(moduleName);
        EntityResult cr = curdEJB.createEntity(param);
        if (!cr.isPass()) {
            return null;
        }

        return cr.getEntity();
    }
}
