/*
 * Exports and installs the single AI code configuration record, together with its AI message
 * labels. On export, fillupDto registers the first aicodeconfig row as the only key, lets the base
 * handler build the entity, and attaches the matching mymess rows as the messTable sub-data. On
 * install, the incoming main row takes the local id, revision and creator. For each AI code
 * setting, the handler either keeps the local source (when the code already holds data),
 * substitutes an analysis source, or copies the imported labels into the local message table.
 * After the base install, that local message table is saved back to mymess once for every entry
 * that passed.
 */
package com.zaldator.erp.ac.ejb.datashare;

import com.zaldator.core.ejb.bean.datashare.DsBaseHandler;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.datashare.DataShareDto;
import com.zaldator.core.share.datashare.DsBaseDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsExportDto;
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
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.share.datashare.AiCodeConfigShareDto;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AiCodeConfigHandler extends DsBaseHandler {
    protected SqlTableCurdEAO sqlTableEao;

    public Class<?> getDtoClass() {
        return AiCodeConfigShareDto.class;
    }

    /**
     * A failed lookup is only logged, and install later calls save on this field.
     */
    private void initSqlTableEJB() {
        try {
            sqlTableEao = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
        } catch (Exception ex) {
            CawLog.logException(ex);
        }
    }

    @Override
    public void fillupDto(DsBaseDto dto, DataShareDto dsDto) {
        // check if dto is AI code config
        if (!(dto instanceof AiCodeConfigShareDto)) {
            return;
        }
        // Nothing is added unless the user selected this data type.
        if (! dto.isUserSelectd()) {
            return;
        }
        // The -1 key is dropped so that only the real configuration id is exported.
        dto.getKeys().remove(-1L);
        /** Add Maindata **/
        String sql = "select * from aicodeconfig where id <> 0 ";
        SqlTable configTable = CawDs.getSqlResult(sql);
        if (configTable != null && configTable.size() > 0) {
            StLookupDto idDto = StLookupLib.getDto("acAiCodeConfig", configTable.getLong(1, "id"));
            idDto.setCode("AiCodeConfig");
            idDto.setDesc("AiCodeConfig");
            DsExportDto expDto = new DsExportDto(idDto);
            // The key has to be in place before super.fillupDto, because the entity read back
            // afterwards is fetched under this same id.
            dto.getKeys().put(idDto.getId(), expDto);
        }

        super.fillupDto(dto, dsDto);

        /** Add subData to entity **/
        if (configTable != null && configTable.size() > 0) {
            SqlEntity configEntity = dto.getEntitys().get(configTable.getLong(1, "id"));
            // Only messages whose code starts with ce01_core.AI travel with the entity, under the
            // sub-data name messTable.
            sql = "select * from mymess where code like 'ce01_core.AI%'";
            SqlTable messTable = CawDs.getSqlResult(sql);
            configEntity.getSubDatas().put("messTable", messTable);
        }
    }

    @Override
    public DsBaseDto restoreDsDto(long beId, DsEntryObject entryObj) {
        return super.restoreDsDto(beId, entryObj);
    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DsBaseDto dsDto, List<DsInstallDto> insList,
                                       Map<String, Map<Long, Long>> depMapping) {
        SqlTable messTable = null;
        if (dsDto == null || !(dsDto instanceof AiCodeConfigShareDto)) {
            return super.install(beId, dsDto, insList, depMapping);
        }
        initSqlTableEJB();
        String sql = "select * from aicodeconfig where id <> 0 ";
        SqlTable oldMainTable = CawDs.getSqlResult(sql);

        sql = "select * from aicodesetting where id <> 0 ";
        SqlTable oldAicodesetting = CawDs.getSqlResult(sql);
        sql = "select * from mymess where code like 'ce01_core.AI%'";
        messTable = CawDs.getSqlResult(sql);

        // Each language key is used as a column name for the label copy below.
        List<String> messFields = new ArrayList<>();
        MessInfo info = MessLib.getMessInfo();
        for (MyMessLang lang : info.getI18nLangList()) {
            messFields.add(lang.getKey());
        }
        for (SqlEntity entity : dsDto.getEntitys().values()) {
            // Copy original field
            if (oldMainTable != null && oldMainTable.size() > 0) {
                SqlTable newMainTable = entity.getMainData();
                // Copying the local id, iRev, createUid and createDate makes the incoming row
                // carry the identity and revision of the existing local record.
                newMainTable.setLong(1, "id", oldMainTable.getLong(1, "id"));
                newMainTable.setInteger(1, "iRev", oldMainTable.getInteger(1, "iRev"));
                newMainTable.setLong(1, "createUid", oldMainTable.getLong(1, "createUid"));
                newMainTable.setObject(1, "createDate", oldMainTable.getObject(1, "createDate"));
            }

            // Check source
            SqlTable aicodesetting = entity.getData("aicodesetting");
            SqlTable aiMessTable = entity.getData("messTable");
            for (int i = 1; i <= aicodesetting.size(); ++i) {
                String source = aicodesetting.getValueStr(i, "source");
                long aiCode = aicodesetting.getLong(i, "aiCode");
                // Checks whether any table of the AI-code modules already holds a non-zero value
                // in this code's column.
                boolean aiCodeUsed = checkAICodeUsed(ConvertLib.toInteger(aiCode));

                boolean updateMess = true;
                if (aiCodeUsed) {
                    // For a used code, the local source and selectCols win, and labels are left
                    // alone, but only when a local setting with the same aiCode exists. Otherwise
                    // updateMess stays true.
                    if (oldAicodesetting != null) {
                        for (int oldRec = 1; oldRec <= oldAicodesetting.size(); ++oldRec) {
                            if (oldAicodesetting.getLong(oldRec, "aiCode") == aiCode) {
                                aicodesetting.setValue(i, "source", oldAicodesetting.getValue(oldRec, "source"));
                                aicodesetting.setValue(i, "selectCols", oldAicodesetting.getValue(oldRec, "selectCols"));
                                updateMess = false;
                            }
                        }
                    }
                } else {
                    // An unused code whose source names no known module falls back to "analy" plus
                    // the code with selectCols "code". For example, code 5 gets source analy5, and
                    // its labels are not copied.
                    if (!source.isEmpty() && CawGlobal.getModule(source) == null) {
                        aicodesetting.setValue(i, "source", "analy" + aiCode);
                        aicodesetting.setValue(i, "selectCols", "code");
                        updateMess = false;
                    }
                }

                if (updateMess) {
                    int index1 = -1; int index2 = -1;
                    // Each index stays at -1 when no row has the code ce01_core.AI plus aiCode.
                    for (int k = 1; k <= aiMessTable.size(); ++k) {
                        if (aiMessTable.getValueStr(k, "code").equals("ce01_core.AI" + aiCode)) {
                            index2 = k;
                            break;
                        }
                    }
                    for (int k = 1; k <= messTable.size(); ++k) {
                        if (messTable.getValueStr(k, "code").equals("ce01_core.AI" + aiCode)) {
                            index1 = k;
                            break;
                        }
                    }
                    // Copies the language columns of the imported label row onto the local row
                    // with the same code.
                    SqlTableLib.copyRow(index2, aiMessTable, messFields, index1, messTable, messFields);
                }
            }
        }

        Map<Long, CheckMsg> msgs = super.install(beId, dsDto, insList, depMapping);

        for (CheckMsg msg : msgs.values()) {
            // messTable holds local labels overwritten by imported ones. It is saved once for each
            // passing entry, and save errors are only logged, so msgs is returned unchanged.
            if (msg.isPass() && messTable != null) {
                StUpdateParam param = new StUpdateParam();
                param.setData(messTable);
                param.setTableName("mymess");
                try {
                    sqlTableEao.save(param);
                } catch (Exception ex) {
                    CawLog.logException(ex);
                }
            }
        }

        return msgs;
    }

    private boolean checkAICodeUsed(int aiCode) {
        // Returns true at the first module table whose AI column is in use. Without modules, or
        // with none in use, the result is false.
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
        // The query runs only when the cached table definition has the column. For example, aiCode
        // 3 checks column AI3 with "select 1 from <table> where id != 0 AND AI3 <> 0 limit 1", so
        // a single row is enough to answer.
        DdTable table = (DdTable) CawCache.getObject("ddCache", tableName);
        if (table != null && table.getColumn().get("AI" + aiCode) != null) {
            SqlTable temp = CawDs.getResult("select 1 from " + tableName + " where id != 0 AND AI" + aiCode + " <> 0 limit 1");
            if (temp != null && temp.size() > 0) {
                return true;
            }
        }
        return false;
    }
}
