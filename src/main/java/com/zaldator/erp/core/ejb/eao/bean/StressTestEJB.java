/*
 * Exposes a REST module save and an EBI report load, both keyed by record code. Each goes through
 * loadModule, which resolves an optional business-entity code to its dept id. loadModule then
 * requires exactly one main-table record with the code and loads the full entity; any failure
 * comes back as a JSON error object. saveModule saves the loaded entity in place ("save") or with
 * id, code and revisions reset ("saveAs") through CawEntityCurdAction. wsModuleSave rejects
 * missing parameters or an unknown action with HTTP 400.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.query.CombSetLocal;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.local.StressTestLocal;
import com.zaldator.erp.core.share.interfaces.restful.ModuleSaveRestful;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_core/StressTestEJB")
@Local({StressTestLocal.class, ModuleSaveRestful.class})
public class StressTestEJB implements StressTestLocal, ModuleSaveRestful {

  @EJB
  SqlEntityEAOLocal entityEao;
  @EJB
  protected SqlTableCurdEAO curdEAO;
  // Obtained from MacCheckerUtil when the instance is created, not injected like the other fields.
  MacSearchLocal search = MacCheckerUtil.getMacSearchEJB();
  @EJB
  CawEntityCurdAction curdEJB;
  @EJB
  protected CombSetLocal combSet;


  public Response wsModuleSave(String module, String beCode, String code, String action) {
    Object result = null;
    // beCode may be empty; module, code and action are required.
    if (!StringLib.isEmpty(module) && !StringLib.isEmpty(code) && !StringLib.isEmpty(action)) {
      if (action.equals("save") || action.equals("saveAs")) {
        result = saveModule(module, beCode, code, action);
      } else {
        JSONObject obj = new JSONObject();
        obj.put("error", "invalid_request");
        obj.put("error_description", "Incorrect parameter: action");

        return Response.status(400).entity(JSON.toJSONString(obj)).build();
      }
    } else {
      JSONObject obj = new JSONObject();
      obj.put("error", "invalid_request");
      obj.put("error_description", "Missing the required parameters");

      return Response.status(400).entity(JSON.toJSONString(obj)).build();
    }

    // Both success objects and error objects from saveModule are sent with HTTP 200.
    return Response.ok().entity(JSON.toJSONString(result)).build();
  }

  /**
   * Loads the EBI report (an ebiBuilder record) of the code in the business entity of beCode, as a
   * save finds its record: its id, or what was wrong.
   */
  public Response wsEbiLoad(String beCode, String reportCode) {
    // Only reportCode is required; a blank beCode searches without an entity filter.
    if (StringLib.isEmpty(reportCode)) {
      JSONObject obj = new JSONObject();
      obj.put("error", "invalid_request");
      obj.put("error_description", "Missing the required parameters");

      return Response.status(400).entity(JSON.toJSONString(obj)).build();
    }
    Object result = loadModule(new SeReadParam("ebiBuilder"), beCode, reportCode);
    // A loaded entity is reduced to status, code and id; an error object passes through unchanged.
    if (result instanceof SqlEntity) {
      JSONObject obj = new JSONObject();
      obj.put("status", "Success");
      obj.put("code", reportCode);
      obj.put("id", ((SqlEntity) result).getMainData().getLong(1, "id"));
      result = obj;
    }
    return Response.ok().entity(JSON.toJSONString(result)).build();
  }

  public Object saveModule(String module, String beCode, String code, String action) {
    SeReadParam param = new SeReadParam(module);
    Object loaded = loadModule(param, beCode, code);
    // An error object from loadModule is returned as the result.
    if (!(loaded instanceof SqlEntity)) {
      return loaded;
    }
    SqlEntity moduleEntity = (SqlEntity) loaded;
    // saveAs sets id to 0, clears code, and resets iRev or rev to 1 where those fields exist, so
    // the copy does not keep the source's identity.
    if (action.equals("saveAs")) {
      SqlTable mainTable = moduleEntity.getMainData();
      mainTable.setValue(1, "id", 0);
      mainTable.setValue(1, "code", "");
      if (mainTable.isFieldExist("iRev")) {
        mainTable.setValue(1, "iRev", 1);
      }
      if (mainTable.isFieldExist("rev")) {
        mainTable.setValue(1, "rev", 1);
      }
    }
    SeSaveParam saveParam = new SeSaveParam(module);
    saveParam.setMenuCode(module);
    saveParam.setSqlEntity(moduleEntity);
    saveParam.setInsertMir(true);
    CheckResult saveResult = curdEJB.updateEntity(saveParam);

    // A null result or a failed check gives "Save fail". The check messages are serialized as JSON
    // when present, otherwise "Unknown error." is used.
    if (saveResult != null) {
      if (saveResult.isPass()) {
        JSONObject obj = new JSONObject();
        obj.put("status", "Success");
        obj.put("code", code);
        obj.put("id", saveResult.getEntityId());
        return obj;
      } else {
        String desc = "Unknown error.";
        List<CheckMsg> msgs = saveResult.getMsgs();
        if (msgs != null && !msgs.isEmpty()) {
          desc = JSON.toJSONString(saveResult.getMsgs());
        }

        JSONObject obj = new JSONObject();
        obj.put("error", "Save fail");
        obj.put("error_description", desc);
        obj.put("code", code);
        return obj;
      }
    } else {
      JSONObject obj = new JSONObject();
      obj.put("error", "Save fail");
      obj.put("error_description", "Unknown error.");
      obj.put("code", code);
      return obj;
    }


  }

  /** The record of the code (in the business entity of beCode), loaded; or the error to answer. */
  private Object loadModule(SeReadParam param, String beCode, String code) {
    long id = 0L;
    Long beId = 0L;

    Module moduleInfo = param.getModuleInfo();
    String searchCond = "code = '" + escapeSqlString(code) + "'";
    // Restricts the dept search to rows with beDept = 1 and the given code.
    String deptCond = "beDept = 1 and code = '" + escapeSqlString(beCode) + "'";

    if (!StringLib.isEmpty(beCode)) {
      SqlTable beTable = search.searchDataByCond("dept", deptCond);
      if (beTable == null || beTable.size() <= 0) {
        JSONObject obj = new JSONObject();
        obj.put("error", "Save fail");
        obj.put("error_description", "wrong beCode");
        obj.put("code", code);
        return obj;
      } else {
        beId = beTable.getLong(1, "id");
      }
      // With a beCode the search is narrowed to that entity's id; without one, the code is matched
      // in every entity.
      searchCond += " and beId = " + beId;
    }


    SqlTable moduleMainTable = search.searchDataByCond(moduleInfo.getMainTable(), searchCond);
    // The id is read from the first row, and an id of 0 is treated as no match.
    id = moduleMainTable.getLong(1, "id");

    if (id == 0) {
      JSONObject obj = new JSONObject();
      obj.put("error", "Save fail");
      obj.put("error_description", "wrong code");
      obj.put("code", code);
      return obj;
    }
    // Checked after the id test, so more than one matching row is rejected even when the first row
    // is valid.
    if (moduleMainTable.size() > 1) {
      JSONObject obj = new JSONObject();
      obj.put("error", "Save fail");
      obj.put("error_description", "duplicate records");
      obj.put("code", code);
      return obj;
    }


    SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
    param.setEntityId(id);
    UserDto user = new UserDto();
    // A new, empty UserDto is set as the context user before the entity is loaded.
    CawContext.setUser(user);
    SqlEntity moduleEntity = curdEao.loadEntity(param);

    // A null entity from the EAO is answered as "Internal Error."
    if (moduleEntity == null) {
      JSONObject obj = new JSONObject();
      obj.put("error", "Save fail");
      obj.put("error_description", "Internal Error.");
      obj.put("code", code);
      return obj;
    }
    return moduleEntity;
  }

  private static String escapeSqlString(String value) {
    return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
  }
}
