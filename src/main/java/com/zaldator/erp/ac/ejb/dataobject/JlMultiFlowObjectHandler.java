/*
 * Exports and installs multi-flow definitions of the jlMultiFlow module, chosen record by record
 * and without business-entity scoping. fillupDto expands the all-records key into one export entry
 * per module record. After the parent fill, it records the lookup default of each jlmultiflowfield
 * row as a dependency keyed by the target column's pattern. install rejects entries whose flow is
 * in use, whose source business entity lacks the multi-flow plugin setting, or whose field
 * defaults cannot be mapped in the target entity. Only entries that pass go to the parent install,
 * and the failure messages are merged into its result.
 */
package com.zaldator.erp.ac.ejb.dataobject;

import com.zaldator.core.ejb.bean.dataobject.handler.ModuleObjectHandler;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.JlMultiFlowLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.core.ejb.dataobject.ErpDataObjectLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JlMultiFlowObjectHandler extends ModuleObjectHandler {

    @Override
    public String getName() {
        return "jlMultiFlow";
    }

    @Override
    public String getMenuCode() {
        return "jlMultiFlow";
    }

    @Override
    public String getModuleName() {
        return "jlMultiFlow";
    }

    @Override
    public String getMess() {
        return "ce01_ac.jlmultiflow";
    }

    @Override
    public List<String> getInfoMessList() {
        return null;
    }
    @Override
    public boolean isUseBe() {
        return false;
    }
    @Override
    public boolean isSelectAll(){
        return false;
    }
    @Override
    public boolean isSelectRecord(){
        return true;
    }


    @Override
    public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {

        // Without module metadata the method returns before the parent fill, so nothing is
        // exported.
        Module curModule = CawGlobal.getModule(getModuleName());
        if (curModule == null) {
            return;
        }

        // Key -1 stands for all records; it is replaced by one DsExportDto per nonzero id in the
        // module's main table whose ce01Module equals the module name, using the code as both code
        // and description.
        if (dto.getKeys().containsKey(-1l)) {

            dto.getKeys().clear();

            SqlTable sourceTable = CawDs.getResult("select a.id, a.code from " + curModule.getMainTable()
                    + " a where a.id != 0  and a.ce01Module = '" + getModuleName() + "'");

            if (sourceTable != null && sourceTable.size() > 0) {
                for (int rec : sourceTable) {
                    StLookupDto idDto = new StLookupDto();

                    idDto.setId(sourceTable.getLong(rec, "id"));
                    idDto.setCode(sourceTable.getValueStr(rec, "code"));
                    idDto.setDesc(sourceTable.getValueStr(rec, "code"));

                    DsExportDto expDto = new DsExportDto(idDto);

                    dto.getKeys().put(idDto.getId(), expDto);
                }
            }

        }

        super.fillupDto(dto, dsDto);

        if (dto.getKeys().isEmpty()) {
            return;
        }

        for (SqlEntity entity : dto.getEntitys().values()) {

            String tableName = "jlmultiflowfield";

            SqlTable footerTable = entity.getData(tableName);

            for (int i: footerTable) {

                // fieldName holds a table and a column separated by the first dot, e.g. a.b splits
                // into table a and column b.
                String fieldName = footerTable.getValueStr(i, "fieldName");
                String tarTableName = fieldName.substring(0, fieldName.indexOf("."));
                String tarFieldName = fieldName.substring(fieldName.indexOf(".") + 1);

                if (tarTableName.isEmpty() || tarFieldName.isEmpty()) {
                    continue;
                }

                DdTable ddTable = CawGlobal.getDDTable(tarTableName);

                DdColumn col = ddTable.getColumn().get(tarFieldName);

                // The column's default pattern is the lookup type, and it is also the dependency
                // key install reads the list back under.
                String patternType = col.getDefPattern();
                long defId = this.getDefValue(footerTable, i);

                // Rows whose default is missing, non-numeric or not positive add no dependency.
                if (defId <= 0) {
                    continue;
                } else {

                    List<StLookupDto> dtoList = dto.getSysAddDependce().get(patternType);
                    if (dtoList == null) {
                        dtoList = new ArrayList<StLookupDto>();
                    }

                    StLookupDto stLookupDto = StLookupLib.getDto(patternType, defId);
                    // The contains check keeps a default shared by several rows or entities in the
                    // list once.
                    if (!dtoList.contains(stLookupDto)) {
                        dtoList.add(stLookupDto);
                    }
                    dto.getSysAddDependce().put(patternType, dtoList);

                }


            }

        }

    }

    @Override
    public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping, Object detail) {
        // Collects the entries that pass every check; only these reach the parent install.
        List<DsInstallDto> newList = new ArrayList<DsInstallDto>();

        Map<Long, CheckMsg> result = new HashMap<Long, CheckMsg>();

        String bePatternType = "beId";

        List<StLookupDto> beIdList = dsDto.getCodeMappingLookupField().get(bePatternType);
        // Maps source business-entity ids to target ids from the exported beId lookups; ids
        // without a mapping are read as 0 below.
        Map<Long, Long> beIdMap = ErpDataObjectLib.getOldNewIdMap(beId, bePatternType, beIdList);


        JlMultiFlowLocal multiFlowEJB = AcEJBLib.getJlMultiFlowEJB();


        for (DsInstallDto dto : insList) {
            SqlEntity entity = dsDto.getEntitys().get(dto.getId());

            // A flow that is already in use fails the whole entry, and the remaining checks are
            // skipped.
            boolean isUsed = multiFlowEJB.chkFLowUsed(dto.getId());
            if (isUsed) {
                String info = CawGlobal.getMess("ce01_core.multiFlowUsed");

                CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                msg.setInfo(info);
                msg.setInfo_desc(info);
                result.put(dto.getId(), msg);

                continue;
            }

            SqlTable jlmultiflowtrans = entity.getData("jlmultiflowtrans");
            // Maps each footerKey to its jlmultiflowtrans row so the field rows below can find the
            // target business entity; a repeated key keeps the last row.
            Map<String, Integer> footerkeyRecMap = new HashMap<String, Integer>();
            if (jlmultiflowtrans != null && jlmultiflowtrans.size() > 0) {
                for (int i: jlmultiflowtrans) {
                    String footerKey = jlmultiflowtrans.getValueStr(i, "footerKey");
                    if (!footerKey.isEmpty()) {
                        footerkeyRecMap.put(footerKey, i);
                    }

                    long oldSrcBeId = jlmultiflowtrans.getLong(i, "srcBeId");
                    long newSrcBeId = 0l;
                    if (beIdMap.containsKey(oldSrcBeId)) {
                        newSrcBeId = beIdMap.get(oldSrcBeId);
                    }

                    // The first trans row whose mapped source entity lacks enableAcMultiFlow
                    // records a failure, and the scan of trans rows stops there.
                    if (!MacUtil.isBePluginSettingEnabled(newSrcBeId,"enableAcMultiFlow")) {

                        StLookupDto stLookupDto = StLookupLib.getDto("beId", newSrcBeId);
                        String info = CawGlobal.getMess("ce01_ac.beNotEnableMultiFlow")
                                .replace("%beCode%", stLookupDto.getCode());

                        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                        msg.setInfo(info);
                        msg.setInfo_desc(info);
                        result.put(dto.getId(), msg);

                        break;
                    }
                }
            }


            SqlTable jlmultiflowfield = entity.getData("jlmultiflowfield");
            if (jlmultiflowfield != null && jlmultiflowfield.size() > 0) {
                for (int i: jlmultiflowfield) {
                    String footerKey = jlmultiflowfield.getValueStr(i, "footerKey");
                    // Field rows with no matching trans row are left unchanged.
                    if (!footerkeyRecMap.containsKey(footerKey)) {
                        continue;
                    }

                    int footerKeyRec = footerkeyRecMap.get(footerKey);
                    // The default is mapped inside the target entity named by the trans row, e.g.
                    // tarBeId 7 mapped to 12 searches entity 12, or entity 0 when unmapped.
                    long oldTarBeId = jlmultiflowtrans.getLong(footerKeyRec, "tarBeId");
                    long newTarBeId = 0l;

                    if (beIdMap.containsKey(oldTarBeId)) {
                        newTarBeId = beIdMap.get(oldTarBeId);
                    }

                    String fieldName = jlmultiflowfield.getValueStr(i, "fieldName");
                    String tarTableName = fieldName.substring(0, fieldName.indexOf("."));
                    String tarFieldName = fieldName.substring(fieldName.indexOf(".") + 1);

                    if (tarTableName.isEmpty() || tarFieldName.isEmpty()) {
                        continue;
                    }

                    long oldDefId = this.getDefValue(jlmultiflowfield, i);
                    if (oldDefId <= 0) {
                        continue;
                    }

                    DdTable ddt = CawGlobal.getDDTable(tarTableName);
                    DdColumn column = ddt.getColumn().get(tarFieldName);
                    String messCode = column.getMess();
                    String lookupType = column.getDefPattern();

                    List<StLookupDto> dtoList = dsDto.getSysAddDependce().get(lookupType);
                    // Narrows the exported lookups of this type to those with the old id, so the
                    // mapping is done by that record's code.
                    List<StLookupDto> myDtoList = this.getDtoList(dtoList, oldDefId);

                    List<FormatCond> appendConds = ListLib.newList();
                    // Account lookup types are searched only within the target entity's
                    // chart-of-accounts set. doctypeId fields switch to the multiFlowDoctype
                    // lookup, limited to doctypes that have a required jl doctypet row.
                    if (MacUtil.isIn(lookupType, "account", "nGroupAcc", "settlemthAccount", "chacc")) {
                        appendConds.add(MacUtil.simpleCond("coaSetId", "=",
                                MacUtil.getCoaSetId(Long.valueOf(newTarBeId)) + ""));

                    } else if (MacUtil.isIn(tarFieldName, "doctypeId")) {
                        lookupType = "multiFlowDoctype";
                        appendConds.add(MacUtil.simpleCond("exists (select 1 from doctypet where " +
                                "doctypet.hId = #doctype#.id and doctypet.module = 'jl' and doctypet.required = 1)"));
                    }

                    Map<Long, Long> defIdMap = ErpDataObjectLib.getOldNewIdMap(newTarBeId, lookupType, myDtoList, appendConds);

                    // A mapped default is rewritten to the target id. Otherwise it is cleared and
                    // a failure naming the code and the column's message text is recorded, which
                    // stops the check of this entry's fields.
                    if (defIdMap.containsKey(oldDefId)) {
                        long newDefId = defIdMap.get(oldDefId);

                        jlmultiflowfield.setValue(i, "defValue", newDefId);

                    } else {
                        jlmultiflowfield.setValue(i, "defValue", 0l);

                        String info = CawGlobal.getMess("ce01_core.cannotFindLookupCode")
                                .replace("%code%", myDtoList.get(0).getCode())
                                .replace("%module%", CawGlobal.getMess(messCode));

                        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                        msg.setInfo(info);
                        msg.setInfo_desc(info);
                        result.put(dto.getId(), msg);

                        break;

                    }
                }
            }

            // Any failure recorded for the entry keeps it out of the install.
            if (!result.containsKey(dto.getId())) {
                newList.add(dto);
            }

        }

        Map<Long, CheckMsg> msgs = super.install(beId, dsDto, newList, depMapping, detail);
        // putAll adds the failure messages to the parent's result map, so the caller gets one
        // message map covering every entry.
        msgs.putAll(result);

        return msgs;
    }


    /**
     * Returns every lookup in dtoList whose id equals id, or an empty list when none does.
     */
    public List<StLookupDto> getDtoList(List<StLookupDto> dtoList, long id) {
        List<StLookupDto> myDtoList = ListLib.newList();

        for (StLookupDto dto : dtoList) {
            if (dto.getId() == id) {
                myDtoList.add(dto);
            }
        }

        return myDtoList;
    }


    /**
     * Parses the row's defValue as a long; any parse failure, such as an empty or text value,
     * yields 0, which callers treat as having no default.
     */
    public long getDefValue(SqlTable fieldTable, int i) {
        String defValueStr = fieldTable.getValueStr(i, "defValue");

        long defValue = 0l;
        try {
            defValue = Long.parseLong(defValueStr);
        } catch (Exception e) {
            // a non-numeric default value is treated as 0
        }

        return defValue;
    }

}
