/*
 * Moves the AI code setup together with its ce01_core.AI* message texts. Export attaches the
 * exporting system's AI messages to each entity as sub data "messTable". Install ties the record
 * to the target BE and reuses the identity of the existing main row. It then checks each
 * aicodesetting row: a code already holding data keeps its current source, and a source naming a
 * missing module falls back to an "analy" source. Otherwise the imported message row is copied
 * over the local one, and after the parent install the edited mymess table is saved, but only when
 * every check passed.
 */
package com.zaldator.erp.ac.ejb.dataobject;

import com.zaldator.core.ejb.bean.dataobject.handler.ModuleObjectHandler;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AiCodeConfigObjectHandler extends ModuleObjectHandler {

  public String getName() {
    return "aiCodeConfig";
  }

  public String getMenuCode() {
    return "aiCodeConfig";
  }

  public String getModuleName() {
    return "aiCodeConfig";
  }

  public String getSearchType() {
    return "acAiCodeConfig";
  }

  public String getMess() {
    return "ce01_ac.aiCodeSetup";
  }

  public List<String> getInfoMessList() {
    return null;
  }

  @Override
  public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {
    super.fillupDto(dto, dsDto);
    if (dto.getKeys().isEmpty()) {
      return;
    }

    for (SqlEntity entity : dto.getEntitys().values()) {
      // Every entity receives the same full set of AI message rows, which install reads back
      // through getData("messTable").
      String sql = "select * from mymess where code like 'ce01_core.AI%'";
      SqlTable messTable = CawDs.getSqlResult(sql);
      entity.getSubDatas().put("messTable", messTable);
    }
  }

  @Override
  public Map<Long, CheckMsg> install(final long beId, final DataObjectBaseDto dsDto,
                                     final List<DsInstallDto> insList,
                                     final Map<String, Map<Long, Long>> depMapping, final Object detail) {
    // Install needs the BE global setting to exist first.
    SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
    if (beFile == null || beFile.size() == 0) {
      return DataShareUtil.msgConfNotSet(insList);
    }

    String sql = "select * from aicodesetting where id <> 0 ";
    SqlTable oldAicodesetting = CawDs.getSqlResult(sql);

    // The target's current AI messages are edited in place by copyRow below and saved as one table
    // after the parent install.
    sql = "select * from mymess where code like 'ce01_core.AI%'";
    SqlTable messTable = CawDs.getSqlResult(sql);
    // The language keys of the message info are the columns copied between the imported and local
    // message rows.
    List<String> messFields = new ArrayList<String>();
    MessInfo info = MessLib.getMessInfo();
    for (MyMessLang lang : info.getI18nLangList()) {
      messFields.add(lang.getKey());
    }

    for (Long key : dsDto.getEntitys().keySet()) {
      SqlEntity entity = dsDto.getEntitys().get(key);
      entity.getMainData().setValue(1, "beId", beId);

      setOldBeRecordField(beId, getModuleName(), entity);
      SqlTable aiMessTable = entity.getData("messTable");

      SqlTable aicodesetting = entity.getData("aicodesetting");
      for (int i : aicodesetting) {
        String souece = aicodesetting.getValueStr(i, "source");
        long aiCode = aicodesetting.getLong(i, "aiCode");
        // An AI code counts as used when any table of an AI-code module holds a non-zero value in
        // its AI<n> column.
        boolean aiCodeUsed = checkAICodeUsed(ConvertLib.toInteger(aiCode));

        boolean updateMess = true;
        // If the target has a row with the same aiCode, its source and selectCols replace the
        // imported ones and its message is not overwritten. With no such row, updateMess stays
        // true.
        if (aiCodeUsed) {
          // code already in use: keep the existing source settings
          if (oldAicodesetting != null) {
            for (int j = 1; j <= oldAicodesetting.size(); j++) {
              long oldAiCode = oldAicodesetting.getLong(j, "aiCode");
              if (oldAiCode == aiCode) {
                aicodesetting.setValue(i, "source", oldAicodesetting.getValue(j, "source"));
                aicodesetting.setValue(i, "selectCols", oldAicodesetting.getValue(j, "selectCols"));
                updateMess = false;
              }
            }
          }

        } else {

          // An empty source is kept. A source naming a module this system lacks becomes "analy"
          // plus the code, for example aiCode 3 gives source "analy3" selecting "code", and its
          // message is not copied.
          if (!souece.isEmpty() && CawGlobal.getModule(souece) == null) {
            aicodesetting.setValue(i, "source", "analy" + aiCode);
            aicodesetting.setValue(i, "selectCols", "code");
            updateMess = false;
          }
        }

        int index1 = -1;

        // The message rows are found by code "ce01_core.AI" plus aiCode, taking the first match in
        // each table. An index stays -1 when no row matches.
        if (updateMess) {
          int index2 = -1;
          for (int j = 1; j <= aiMessTable.size(); j++) {
            if (aiMessTable.getValueStr(j, "code").equals("ce01_core.AI" + aiCode)) {
              index2 = j;
              break;
            }
          }

          for (int j = 1; j <= messTable.size(); j++) {
            if (messTable.getValueStr(j, "code").equals("ce01_core.AI" + aiCode)) {
              index1 = j;
              break;
            }
          }

          SqlTableLib.copyRow(index2, aiMessTable, messFields, index1, messTable, messFields);
        }
      }
    }

    Map<Long, CheckMsg> msgs = super.install(beId, dsDto, insList, depMapping, detail);

    boolean updateMess = true;

    // A single failing check result keeps the message table from being saved.
    for (CheckMsg msg : msgs.values()) {
      if (!msg.isPass()) {
        updateMess = false;
      }
    }

    if (updateMess) {
      SqlTableCurdEAO sqlTableEao = null;

      // A failed EJB lookup is only logged; then no messages are saved and the install results are
      // returned as they are.
      try {
        sqlTableEao = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
      } catch (Exception e) {
        CawLog.logException(e);
      }

      if (sqlTableEao != null) {
        StUpdateParam param = new StUpdateParam();
        param.setData(messTable);
        param.setTableName("mymess");

        try {
          // Save errors are logged and do not change the returned results.
          sqlTableEao.save(param);
        } catch (Exception e) {
          CawLog.logException(e);
        }
      }
    }


    return msgs;
  }

  /**
   * Copies id, iRev, createUid and createDate from the first non-zero main row already stored for
   * this BE onto the incoming main row. The new data then carries that record's identity and
   * revision. If the BE has no such row, nothing is changed.
   */
  private void setOldBeRecordField(final long beId,
                                   final String moduleName, final SqlEntity newEntity) {
    Module module = CawGlobal.getModule(moduleName);
    String mainTableName = module.getMainTable();
    SqlTable oldMainTable = CawDs.getSqlResult("select * from " + mainTableName + " where beId = " + beId + " and id != 0");

    if (oldMainTable != null && oldMainTable.size() > 0) {
      SqlTable newMainTable = newEntity.getMainData();
      newMainTable.setLong(1, "id", oldMainTable.getLong(1, "id"));
      newMainTable.setInteger(1, "iRev", oldMainTable.getInteger(1, "iRev"));
      newMainTable.setLong(1, "createUid", oldMainTable.getLong(1, "createUid"));
      newMainTable.setObject(1, "createDate", oldMainTable.getObject(1, "createDate"));
    }
  }

  /**
   * Scans each table of every AI-code module and stops at the first table where the code is found
   * in use.
   */
  private boolean checkAICodeUsed(int aiCode) {

    List<Module> moduleList = FinanceUtil.getAICodeModuleList();
    if (moduleList != null && moduleList.size() > 0) {
      for (Module module : moduleList) {
        if (module != null && module.getTable() != null) {
          for (String tableCode : module.getTable().keySet()) {
            if (checkAICodeUsed(tableCode, aiCode)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  private boolean checkAICodeUsed(String tableName, int aiCode) {
    DdTable table = (DdTable) CawCache.getObject("ddCache", tableName);
    // A table absent from ddCache, or lacking an AI<n> column, is skipped without querying.
    if (table == null || table.getColumn().get("AI" + aiCode) == null) {
      return false;
    } else {
      SqlTable temp = CawDs.getResult("select 1 from " + tableName + " where id != 0 AND AI" + aiCode + " <> 0 limit 1");
      if (temp != null && temp.size() > 0) {
        return true;
      }
    }
    return false;
  }
}
