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
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.dto.ge.AccessControl;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.AccessLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;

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
        checkAccess(param);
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
        checkAccess(param);
        CheckerLib.runChecker(param, CheckType.SAVE, CheckRange.BEFORE);
        if (param.isPass()) {
            long id = eao.saveEntity(param);
            if (id > 0) {
                param.setEntityId(id);
                if ("accessControl".equals(param.getModule())) {
                    // the saved setting holds for the next record: its module's cached row is read again
                    CawCache.remove(AccessControl.CACHE_KEY, param.getSqlEntity().getMainData().getString(1, "moduleName"));
                }
                CheckerLib.runChecker(param, CheckType.SAVE, CheckRange.AFTER);
            } else if (param.isPass()) {
                param.setPass(false);
            }
        }
        return finish(param, CheckType.SAVE);
    }

    public CheckResult deleteEntity(SeDeleteParam param) {
        checkAccess(param);
        CheckerLib.runChecker(param, CheckType.DELETE, CheckRange.BEFORE);
        if (param.isPass()) {
            if (eao.deleteEntity(param)) {
                Object deleted = param.getJsonParam().get("sqlEntity");
                if ("accessControl".equals(param.getModule()) && deleted instanceof SqlEntity) {
                    // a deleted setting stops at once: its module's cached row is read again
                    CawCache.remove(AccessControl.CACHE_KEY, ((SqlEntity) deleted).getMainData().getString(1, "moduleName"));
                }
                CheckerLib.runChecker(param, CheckType.DELETE, CheckRange.AFTER);
            } else if (param.isPass()) {
                param.setPass(false);
            }
        }
        return finish(param, CheckType.DELETE);
    }

    /** A stored record whose access lists close it to the user (AccessLib.isAccessible) is not read, saved or deleted. */
    private static void checkAccess(SeCurdParam param) {
        if (!AccessLib.isAccessible(param.getModule(), param.getEntityId())) {
            param.appendCheckMsg(CheckMsgLib.createMsg(CawError.FAILED, "msg.noRight"));
        }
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
