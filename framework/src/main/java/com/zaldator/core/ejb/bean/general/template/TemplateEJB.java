package com.zaldator.core.ejb.bean.general.template;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.restful.TemplateRestful;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The record templates: a template (tpCode, tpCesc) keeps a record of a module (moduleName) as
 * the JSON of its entity, from which new records of the module start.
 */
@Stateless(name = "TemplateEJB")
@Local(TemplateRestful.class)
public class TemplateEJB implements TemplateRestful {

    /** OK with {"entity": the template's entity as JSON}, or EMPTY_RESULT when there is no such template. */
    @Override
    public Response getTemplate(long templateId) {
        MacQuery query = new MacQuery("select * from template where id = :id");
        query.addParam("id", templateId);
        SqlTable table = CawDs.getSqlResult(query);
        if (table == null || table.size() == 0 || table.getString(1, "entity") == null
                || table.getString(1, "entity").isEmpty()) {
            return CheckMsgLib.createErrorResp(CawError.EMPTY_RESULT, "");
        }
        JSONObject json = new JSONObject();
        json.put("id", templateId);
        json.put("moduleName", table.getString(1, "moduleName"));
        json.put("entity", table.getString(1, "entity"));
        return Response.ok(json.toJSONString(), MediaType.APPLICATION_JSON).build();
    }
}
