package com.zaldator.core.ejb.bean.general.entity;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.restful.EntityRestful;
import com.zaldator.core.share.server.CawGlobal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * The entities of the modules at the REST root (EntityRestful): each operation runs through
 * CawEntityCurdAction with the module's checkers; a failed one answers with its messages.
 */
@Stateless(name = "EntityEJB")
@Local(EntityRestful.class)
public class EntityEJB implements EntityRestful {

    private final CawEntityCurdAction curd = new CawEntityCurdAction();

    /**
     * {"id": the record of the module whose code field holds code (in the business entity beId
     * when the module's records belong to one), 0 for none, "withRight": whether the user may open
     * it on the screen menuCode}.
     */
    @Override
    public Response wsGetIdByCode(String module, String menuCode, String code, long beId) {
        Module info = CawGlobal.getModule(module);
        if (info == null) {
            return CheckMsgLib.createErrorResp(CawError.INVALID_PARAM, "module " + module);
        }
        MacQuery query = new MacQuery("select id, createUid from " + info.getMainTable() + " where `"
                + EntityLib.getCodeField(info) + "` = :code" + (info.isUseBe() ? " and beId = :beId" : ""));
        query.addParam("code", code == null ? "" : code);
        query.addParam("beId", beId);
        SqlTable found = CawDs.getSqlResult(query);
        JSONObject result = new JSONObject();
        result.put("id", found == null || found.size() == 0 ? 0L : found.getLong(1, "id"));
        boolean withRight = false;
        if (found != null && found.size() > 0) {
            UserDto user = CawContext.getUser();
            long uid = user == null || user.getUid() == null ? 0 : user.getUid();
            FrameRight right = UserLib.getRight(uid).getFrameRight(menuCode == null || menuCode.isEmpty() ? module : menuCode, beId);
            withRight = right.isVisit() && (right.isOpen_other() || found.getLong(1, "createUid") == uid);
        }
        result.put("withRight", withRight);
        return CheckMsgLib.returnObject(result);
    }

    /** A new, unsaved entity of the module. */
    @Override
    public Response wsCreate(String module, String menuCode, String param) {
        EntityResult result = curd.createEntity(init(new SeCreateParam(module), menuCode, param));
        return result.isPass() ? CheckMsgLib.returnObject(result.getEntity()) : fail(result);
    }

    /** The entity of the id (its revision iRev when not 0). */
    @Override
    public Response wsRead(String module, String menuCode, long id, int iRev, String param) {
        SeReadParam read = init(new SeReadParam(module), menuCode, param);
        read.setEntityId(id);
        read.setIrev(iRev);
        EntityResult result = curd.loadEntity(read);
        return result.isPass() ? CheckMsgLib.returnObject(result.getEntity()) : fail(result);
    }

    /** Saves the entity (its JSON); answers its id. */
    @Override
    public Response wsSave(String module, String menuCode, String entity, String param) {
        SeSaveParam save = init(new SeSaveParam(module), menuCode, param);
        save.setSqlEntity(JSON.parseObject(entity, SqlEntity.class));
        CheckResult result = curd.updateEntity(save);
        return result.isPass() ? CheckMsgLib.returnObject(result.getEntityId()) : fail(result);
    }

    @Override
    public Response wsDelete(String module, String menuCode, long id) {
        SeDeleteParam delete = init(new SeDeleteParam(module), menuCode, "");
        delete.setEntityId(id);
        CheckResult result = curd.deleteEntity(delete);
        return result.isPass() ? CheckMsgLib.returnObject(id) : fail(result);
    }

    private static <T extends SeCurdParam> T init(T param, String menuCode, String json) {
        if (menuCode != null && !menuCode.isEmpty()) {
            param.setMenuCode(menuCode);
        }
        if (json != null && !json.trim().isEmpty()) {
            param.setJsonParam(JSONObject.parseObject(json));
        }
        return param;
    }

    /** The failed answer with the result's messages (a failure without any says FAILED). */
    private static Response fail(CheckResult result) {
        if (result.getMsgs().isEmpty()) {
            result.appendCheckMsg(CheckMsgLib.createMsg(CawError.FAILED));
        }
        return CheckMsgLib.createCheckResultRespBuilder(result).build();
    }
}
