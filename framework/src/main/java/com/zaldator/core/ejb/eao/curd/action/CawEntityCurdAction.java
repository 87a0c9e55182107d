package com.zaldator.core.ejb.eao.curd.action;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.CheckerLib;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;

import java.util.Date;

import javax.ejb.Stateless;

/**
 * The actions on an entity with the module's checkers around them: BEFORE checkers, the action
 * (SAVING and DELETEING checkers run in its transaction), then AFTER checkers. When a checker or
 * the action fails, the ROLLBACK checkers run and the result carries the messages. A save
 * refuses, after its BEFORE checkers, an empty required field and a code that another record of
 * the module already has.
 */
@Stateless
public class CawEntityCurdAction {

    private final SqlEntityEAOLocal eao = new SqlEntityEAO();

    public EntityResult createEntity(SeCreateParam param) {
        EntityResult result = new EntityResult();
        CheckerLib.runChecker(param, CheckType.CREATE, CheckRange.BEFORE);
        if (param.isPass()) {
            SqlEntity entity = eao.newEntity(param);
            if (entity == null) {
                param.appendCheckMsg(CheckMsgLib.createMsg(CawError.INVALID_PARAM, "module " + param.getModule()));
            } else {
                entity.setModuleType(param.getModule());
                param.setSqlEntity(entity);
                CheckerLib.runChecker(param, CheckType.CREATE, CheckRange.AFTER);
                result.setEntity(entity);
            }
        }
        result.appendCheckResult(param);
        return result;
    }

    public EntityResult loadEntity(SeReadParam param) {
        EntityResult result = new EntityResult();
        CheckerLib.runChecker(param, CheckType.READ, CheckRange.BEFORE);
        if (param.isPass()) {
            SqlEntity entity = eao.loadEntity(param);
            if (entity == null) {
                param.appendCheckMsg(CheckMsgLib.createMsg(CawError.EMPTY_RESULT, param.getModule() + " " + param.getEntityId()));
            } else {
                entity.setModuleType(param.getModule());
                param.setSqlEntity(entity);
                CheckerLib.runChecker(param, CheckType.READ, CheckRange.AFTER);
                result.setEntity(entity);
            }
        }
        result.appendCheckResult(param);
        return result;
    }

    public CheckResult updateEntity(SeSaveParam param) {
        // the checkers tell a new record's first save ("newData") from a save of a read record
        param.getJsonParam().putIfAbsent("newData", param.getEntityId() <= 0);
        CheckerLib.runChecker(param, CheckType.SAVE, CheckRange.BEFORE);
        if (param.isPass()) {
            checkFields(param);
        }
        if (param.isPass()) {
            long id = eao.saveEntity(param);
            if (id > 0) {
                param.setEntityId(id);
                CheckerLib.runChecker(param, CheckType.SAVE, CheckRange.AFTER);
            } else if (param.isPass()) {
                param.setPass(false);
            }
        }
        return finish(param, CheckType.SAVE);
    }

    public CheckResult deleteEntity(SeDeleteParam param) {
        CheckerLib.runChecker(param, CheckType.DELETE, CheckRange.BEFORE);
        if (param.isPass()) {
            if (eao.deleteEntity(param)) {
                CheckerLib.runChecker(param, CheckType.DELETE, CheckRange.AFTER);
            } else if (param.isPass()) {
                param.setPass(false);
            }
        }
        return finish(param, CheckType.DELETE);
    }

    /**
     * Refuses an empty required field (the module's code field when the module checks its
     * codes, and the columns that the dictionary marks required) and a code that another record of
     * the module has, within the record's business entity where the main table has beId (in all
     * of them where the module's codeDupLevel is ALL).
     */
    private void checkFields(SeSaveParam param) {
        Module module = param.getModuleInfo();
        SqlEntity entity = param.getSqlEntity();
        if (module == null || entity == null || entity.getMainData() == null || entity.getMainData().size() == 0) {
            return;
        }
        SqlTable main = entity.getMainData();
        String codeField = EntityLib.getCodeField(module);
        boolean checkCode = module.isCheckCodeExist() && main.isFieldExist(codeField);
        CheckMsg required = null;
        for (String name : module.getTable().keySet()) {
            DdTable dd = CawGlobal.getDDTable(name);
            SqlTable table = name.equals(module.getMainTable()) ? main : entity.getData(name);
            if (dd == null || dd.isVirtual() || table == null) {
                continue;
            }
            for (DdColumn col : dd.getColumn().values()) {
                boolean isCode = checkCode && table == main && col.getName().equals(codeField);
                if (!(col.isRequired() || isCode) || !table.isFieldExist(col.getName())) {
                    continue;
                }
                for (int row = 1; row <= table.size(); row++) {
                    if (isEmpty(table.getValue(row, col.getName()))) {
                        required = required != null ? required : CheckMsgLib.createMsg(CawError.REQUIRED_FIELD);
                        required.getLocators().add(table == main ? new MsgLocator(name, col.getName())
                                : new MsgLocator(name, col.getName(), row));
                    }
                }
            }
        }
        if (required != null) {
            param.appendCheckMsg(required);
            return;
        }
        if (checkCode) {
            param.appendCheckMsg(checkDupCode(module, main, codeField));
        }
    }

    private static CheckMsg checkDupCode(Module module, SqlTable main, String codeField) {
        String mainTable = module.getMainTable();
        MacQuery query = new MacQuery("select id from " + mainTable + " where `" + codeField + "` = :code and id <> :id"
                + (main.isFieldExist("beId") && !"ALL".equals(module.getCodeDupLevel()) ? " and beId = :beId" : "")
                + (main.isFieldExist("ce01Module") ? " and ce01Module = :module" : "") + " limit 1");
        query.addParam("code", main.getString(1, codeField));
        query.addParam("id", main.isFieldExist("id") ? main.getLong(1, "id") : 0L);
        query.addParam("beId", main.isFieldExist("beId") ? main.getLong(1, "beId") : 0L);
        query.addParam("module", module.getName());
        SqlTable found = CawDs.getSqlResult(query);
        if (found == null || found.size() == 0) {
            return null;
        }
        CheckMsg msg = CheckMsgLib.createMsg(CawError.DUP_CODE);
        msg.getLocators().add(new MsgLocator(mainTable, codeField));
        return msg;
    }

    /** A blank text, a zero (an id that points at no record) or an empty date. */
    private static boolean isEmpty(Object value) {
        return value == null || value instanceof String && ((String) value).trim().isEmpty()
                || value instanceof Number && ((Number) value).doubleValue() == 0
                || value instanceof Date && DateLib.isEmptyDate((Date) value);
    }

    private CheckResult finish(SeCurdParam param, CheckType type) {
        if (!param.isPass()) {
            CheckerLib.runChecker(param, type, CheckRange.ROLLBACK);
        }
        CheckResult result = new CheckResult();
        result.appendCheckResult(param);
        return result;
    }
}
