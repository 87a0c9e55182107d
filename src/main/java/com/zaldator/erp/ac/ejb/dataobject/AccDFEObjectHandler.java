/*
 * Exports and installs data-share records of the accDFE module, where each record has one main row
 * with a target module name and a condition formula, plus an "accdfrule" table of rows that carry
 * an account id and their own formula. On export, fillupDto resolves the selected keys and walks
 * every formula and account id. It collects the referenced lookup ids per search type and stores
 * the matching lookup DTOs as system dependencies, along with the source business entity's global
 * settings in the JSON payload. On install, the sources are mapped to target ids by code, and
 * records whose settings conflict or whose references cannot be mapped are rejected. The survivors
 * are rewritten for the target and passed to the parent install, whose messages are merged with
 * the rejections.
 */
package com.zaldator.erp.ac.ejb.dataobject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.bean.dataobject.handler.ModuleObjectHandler;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.dataobject.dto.ObjectImportDto;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.dataobject.ErpDataObjectLib;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccDFEObjectHandler extends ModuleObjectHandler {

    @Override
    public String getName() {
        return "accDFE";
    }

    @Override
    public String getMenuCode() {
        return "accDFE";
    }

    /**
     * Not an override; the value both looks up the module definition and filters the ce01Module
     * column in the select-all query.
     */
    public String getModuleName() {
        return "accDFE";
    }

    @Override
    public String getMess() {
        return "ce01_ac.voucherGenerationEXT";
    }

    @Override
    public List<String> getInfoMessList() {
        List<String> infoList = new ArrayList<>();
        infoList.add("ce01_ac.accDFEObjectInfo");
        return infoList;
    }

    @Override
    public boolean isUseBe() {
        return true;
    }

    @Override
    public boolean isSelectAll() {
        return false;
    }

    @Override
    public boolean isSelectRecord() {
        return true;
    }

    /**
     * When the parent reports failure and the detail is a SqlTable, each row's non-empty "info"
     * text is passed to importDto in row order, so the install result can carry that text.
     */
    @Override
    public boolean handlerInstallMsg(Map<Long, CheckMsg> insInfo, ObjectImportDto importDto, Object detail){
        boolean ins_ok = super.handlerInstallMsg(insInfo, importDto, detail);
        if (!ins_ok && detail instanceof SqlTable) {
            SqlTable sqlTable = (SqlTable) detail;
            for (int rec : sqlTable) {
                if (!StringLib.isEmpty(sqlTable.getValueStr(rec, "info")))
                    importDto.setInstallInfo(sqlTable.getValueStr(rec, "info"));
            }
        }

        return ins_ok;
    }

    /**
     * beId on every table and accId/modifyUid on accdfrule are kept out of generic code mapping.
     * install sets beId and modifyUid itself and remaps accId through reGenAccMap by account code.
     */
    @Override
    protected boolean skipCodeMappingLookupCol(DdTable ddTable, DdColumn col){
        boolean skip = super.skipCodeMappingLookupCol(ddTable,col);
        if (!skip && (col.getName().equals("beId")
        || ("accdfrule".equals(ddTable.getName())  && MacUtil.isIn(col.getName(), "accId", "modifyUid")))) {
            return true;
        }
        return skip;
    }

    @Override
    public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {

        super.fillupDto(dto, dsDto);

        Module curModule = CawGlobal.getModule(this.getModuleName());
        if (null == curModule)
            return;

        // Key -1 in the selection is replaced by every record of the module's main table for this
        // business entity (id 0 excluded). For example, keys {-1} become {12, 15} if those two
        // rows match, and each uses its code as both code and description.
        if (dto.getKeys().containsKey(-1L)) {
            dto.getKeys().clear();
            SqlTable sourceTable = CawDs.getResult("select a.id, a.code from "
                    + curModule.getMainTable() + " a where a.id != 0 and a.beId = " + dsDto.getBeId()
                    + " and a.ce01Module = '" + getModuleName() + "'");
            if (null != sourceTable && 0 < sourceTable.size()) {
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

        // The parent fill runs a second time so it works on the rebuilt key set rather than the -1
        // entry.
        super.fillupDto(dto, dsDto);

        if (dto.getKeys().isEmpty())
            return;

        // Search type mapped to the set of lookup ids referenced by any formula in any exported
        // entity, filled by handlerFilterGroupLookupId across both the main formula and every rule
        // formula.
        Map<String, Set<Long>> condSetMap = new HashMap<>();
        String condFormula;
        FilterGroupDto filterData;
        for (SqlEntity entity : dto.getEntitys().values()) {
            // Row 1 of the main data is the record's single header row.
            condFormula = entity.getMainData().getString(1, "condFormula");
            String moduleName = entity.getMainData().getString(1, "module");

            Module module = CawGlobal.getModule(moduleName);
            if (null == module)
                continue;

            filterData = null;
            if (!StringLib.isEmpty(condFormula)) {
                filterData = JSON.parseObject(condFormula, FilterGroupDto.class);
                if (filterData != null) {
                    //Span条件文件, 收集所有引用LookupId，组织出名称映射表
                    ErpDataObjectLib.handlerFilterGroupLookupId(filterData, module, condSetMap);
                    // The re-serialised group replaces the stored text, so the exported formula
                    // matches the object that was scanned.
                    entity.getMainData().setValue(1, "condFormula", JSON.toJSONString(filterData));
                }
            }
            // Account ids in rule rows are not part of any formula, so they are gathered
            // separately under "nGroupAcc". On install they are matched by code in reGenAccMap
            // instead of through codeMatchCode.
            String searchType = "nGroupAcc";
            List<StLookupDto> dtoList = dto.getSysAddDependce().get(searchType);
            if (null == dtoList)
                dtoList = new ArrayList<>();

            SqlTable ruleTable = entity.getData("accdfrule");
            for (int i : ruleTable) {
                long accId = ruleTable.getLong(i, "accId");
                //Span分录中科目，收集名称
                if (accId != 0L) {
                    StLookupDto stLookupDto = StLookupLib.getDto(searchType, accId);
                    // The contains check keeps one DTO per account even when many rows or entities
                    // share it, relying on StLookupDto equality.
                    if (!dtoList.contains(stLookupDto))
                        dtoList.add(stLookupDto);
                }

                //Span分录条件文件, 收集所有引用LookupId，组织出名称映射表
                condFormula = ruleTable.getString(i, "condFormula");
                if (!StringLib.isEmpty(condFormula)) {
                    filterData = JSON.parseObject(condFormula, FilterGroupDto.class);
                    if (filterData != null) {
                        ErpDataObjectLib.handlerFilterGroupLookupId(filterData, module, condSetMap);
                        ruleTable.setValue(i, "condFormula", JSON.toJSONString(filterData));
                    }
                }
            }
            // The list is stored back even when it was created here, so the key exists afterwards,
            // possibly with an empty list.
            dto.getSysAddDependce().put(searchType, dtoList);
        }
        for (Map.Entry<String, Set<Long>> entry : condSetMap.entrySet())
            StLookupLib.fillCacheDto(entry.getKey(), entry.getValue());
        //必须两段方式执行，先收集所有的LookupId，再捞所有的相关资料
        for (Map.Entry<String, Set<Long>> entry : condSetMap.entrySet()) {
            String key = entry.getKey();
            for (Long id : entry.getValue()) {
                StLookupDto stLookupDto = StLookupLib.getDto(key, id);
                // Ids that resolve to no lookup DTO are left out of the dependencies and therefore
                // cannot be matched by code on install.
                if (null != stLookupDto) {
                    List<StLookupDto> dtoList = dto.getSysAddDependce().get(key);
                    if (null == dtoList)
                        dtoList = new ArrayList<>();
                    if (!dtoList.contains(stLookupDto)) {
                        dtoList.add(stLookupDto);
                    }
                    dto.getSysAddDependce().put(key, dtoList);
                }
            }
        }

        // Any JSON already in the dto is kept, and "beFile" is added to it rather than replacing
        // it.
        JSONObject json = null;
        if (dto.getJsonStr() != null && !dto.getJsonStr().isEmpty()) {
            json = JSON.parseObject(dto.getJsonStr());
        }
        if (null == json)
            json = new JSONObject();

        // The serialised global settings let install compare the source's plugin flags with the
        // target's in beforeCopyCheck.
        SqlTable beFile = MacUtil.getBeGlobalSetting(dsDto.getBeId());
        if (null != beFile) {
            String beFileJsonStr = MacJSONUtil.objectToJson(beFile);
            json.put("beFile", beFileJsonStr);
        }

        dto.setJsonStr(json.toJSONString());
    }


    @Override
    public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping,
                                    Object detail) {
        // Without global settings on the target, nothing is installed and every requested item
        // gets the not-configured message.
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        if (null == beFile || beFile.size() == 0)
            return DataShareUtil.msgConfNotSet(insList);

        Map<Long, CheckMsg> result = new HashMap<>();
        Map<String, Map<Long, String>> stSearchIdCodeMap = new HashMap<>();
        Map<String, List<StLookupDto>> dtoMap = dsDto.getSysAddDependce();// 取回DataShareOjbDto的系统预设数据

        // 把copy的来源code转成id
        Map<String, Map<Long, Long>> stSearchIdIdMap = new HashMap<>();
        if (null != dtoMap && !dtoMap.isEmpty()) {
            // codeMatchCode gives, per search type, source id to target id matched by code, and
            // fills stSearchIdCodeMap for the later formula rewrite.
            stSearchIdIdMap = ErpDataObjectLib.codeMatchCode(beId, dtoMap, stSearchIdCodeMap);
        }
        //单独处理
        Map<Long, Long> accMap = reGenAccMap(MacUtil.getCoaSetId(beId), null == dtoMap ? null : dtoMap.get("nGroupAcc"));
        stSearchIdIdMap.put("nGroupAcc", accMap);

        JSONObject json = null;
        if (dsDto.getJsonStr() != null && !dsDto.getJsonStr().isEmpty())
            json = JSON.parseObject(dsDto.getJsonStr());
        SqlTable fromBeFile = null;
        // If the payload has no "beFile", fromBeFile stays null, beforeCopyCheck skips the setting
        // comparison, and only the posting-module check remains.
        if (null != json && json.containsKey("beFile"))
            fromBeFile = MacJSONUtil.jsonToObject(json.getString("beFile"), SqlTable.class);

        CheckMsg myMsg;
        List<DsInstallDto> newList = new ArrayList<>();
        for (DsInstallDto dto : insList) {
            SqlEntity entity = dsDto.getEntitys().get(dto.getId());
            String moduleName = entity.getMainData().getValueStr(1, "module");
            Module module = CawGlobal.getModule(moduleName);
            // An item whose module is unknown gets neither a message nor an install, so it is
            // absent from the returned map.
            if (null == module)
                continue;

            myMsg = beforeCopyCheck(moduleName, dto.getId(), beId, fromBeFile);
            if (null != myMsg) {
                result.put(dto.getId(), myMsg);
                continue;
            }

            // The main row is bound to the target business entity before any parent install.
            entity.getMainData().setValue(1, "beId", beId);

            String condRule = entity.getMainData().getString(1, "condFormula");
            FilterGroupDto filterData = null;
            if (!StringLib.isEmpty(condRule)) {
                filterData = JSON.parseObject(condRule, FilterGroupDto.class);
                //把条件中引用的LookupId转换为目标的ID
                if (filterData != null) {
                    CheckMsg msg = ErpDataObjectLib.handlerFilterGroupLookupString(filterData, module, stSearchIdIdMap, stSearchIdCodeMap);
                    if (null != msg) {
                        result.put(dto.getId(), msg);
                        continue;
                    }
                    entity.getMainData().setValue(1, "condFormula", JSON.toJSONString(filterData));
                }
            }

            // With no user in the context, rules are stamped with uid 0.
            long curUId = 0L;
            if (null != CawContext.getUser())
                curUId = CawContext.getUser().getUid();

            long uId = curUId;
            // One timestamp is shared by all rule rows of this record.
            Date dateTime = new Date();
            SqlTable accdfrule = entity.getData("accdfrule");
            for (int i : accdfrule) {
                accdfrule.setValue(i, "beId", beId);
                accdfrule.setValue(i, "modifyDate", dateTime);
                accdfrule.setValue(i, "modifyUid", uId);

                long accId = accdfrule.getLong(i, "accId");
                if (accId != 0L) {
                    // An account with no code match in the target clears the row's account and
                    // formula and records a REQUIRED_FIELD message naming the record code and row.
                    // For example, if row 3 refers to source account 501 and accMap has no 501,
                    // the message ends "…:3" and row processing for this record stops.
                    if (!accMap.containsKey(accId)) {
                        accdfrule.setValue(i, "accId", 0L);
                        accdfrule.setValue(i, "accFormula", "");

                        String info = CawGlobal.getMess("ce01_core.tranCode") + ":" + dto.getCode() + "; "
                                + CawGlobal.getMess("msg.requiredFieldMiss") + ":" + CawGlobal.getMess("ce01_core.account") + "; "
                                + CawGlobal.getMess("ce01_core.rowno") + ":" + i;
                        CheckMsg msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "");
                        msg.setInfo(info);
                        msg.setInfo_desc(info);
                        result.put(dto.getId(), msg);
                        break;
                    }
                    accId = accMap.get(accId);
                    accdfrule.setValue(i, "accId", accId);
                    // accFormula receives the mapped target account id itself.
                    accdfrule.setValue(i, "accFormula", accId);
                }

                // Rows without a formula keep their value and move to the next row.
                condRule = accdfrule.getString(i, "condFormula");
                if (StringLib.isEmpty(condRule))
                    continue;
                filterData = JSON.parseObject(condRule, FilterGroupDto.class);
                if (null == filterData)
                    continue;
                CheckMsg msg = ErpDataObjectLib.handlerFilterGroupLookupString(filterData, module, stSearchIdIdMap, stSearchIdCodeMap);
                if (null != msg) {
                    result.put(dto.getId(), msg);
                    break;
                }
                accdfrule.setValue(i, "condFormula", JSON.toJSONString(filterData));
            }

            // Only records that collected no message reach the parent install.
            if (!result.containsKey(dto.getId()))
                newList.add(dto);
        }

        Map<Long, CheckMsg> msgs = super.install(beId, dsDto, newList, depMapping, detail);
        // Local rejections are added after the parent's results; their ids were never passed to
        // the parent, so the two sets of entries do not overlap.
        msgs.putAll(result);

        return msgs;
    }

    /**
     * Maps each exported account's source id to the id of the "chacc" record with the same code in
     * coaSetId, taking the first result row. Quotes in the code are doubled for the SQL literal.
     * Codes with no match are left out, which makes install reject rows that use them. For
     * example, source 501 with code "1001" found as 877 gives {501=877}.
     */
    private Map<Long, Long> reGenAccMap(long coaSetId, List<StLookupDto> dtoList) {
        Map<Long, Long> retMap = new HashMap<>();
        if (null == dtoList)
            return retMap;
        for (StLookupDto dto : dtoList) {
            String cond = " coaSetId = " + coaSetId +
                    " and code = '" + dto.getCode().replaceAll("'", "''") + "'";
            SqlTable chkTable = MacEJBLib.getMacSearchEJB().searchDataByCond("chacc", cond);
            if (null != chkTable && chkTable.size() > 0)
                retMap.put(dto.getId(), chkTable.getLong(1, "id"));
        }
        return retMap;
    }

    /**
     * One INVALID_PARAM error message is prepared up front and returned filled with the first
     * conflict found, or null when none. The order is: VAT flag, then buy-X-get-Y only for modules
     * siso and pi, then the posting-module check.
     */
    public CheckMsg beforeCopyCheck(String moduleName, long accdfId, long toBeId, SqlTable fromBeFile) {
        CheckMsg msg = CheckMsgLib.createMsg(CawError.INVALID_PARAM);
        msg.setType(MsgType.Error);

        if (null != fromBeFile && fromBeFile.size() > 0) {
            boolean fromUseVat = isBePluginSettingEnabled(fromBeFile, "useVat");
            boolean toUseVat = MacUtil.isBePluginSettingEnabled(toBeId, "useVat");
            if (fromUseVat != toUseVat) {
                String info = CawGlobal.getMess("ce01_ac.diffFound").replace("%setting%",
                        CawGlobal.getMess("ce01_vat.enableVat"));
                msg.setInfo(info);
                msg.setInfo_desc(info);
                return msg;
            }
            if (MacUtil.isIn(moduleName, "siso", "pi")) {
                boolean fromUseBuyXGetY = isBePluginSettingEnabled(fromBeFile, "enableBuyXGetY");
                boolean toUseBuyXGetY = MacUtil.isBePluginSettingEnabled(toBeId, "enableBuyXGetY");
                if (fromUseBuyXGetY != toUseBuyXGetY) {
                    String info = CawGlobal.getMess("ce01_ac.diffFound").replace("%setting%",
                            CawGlobal.getMess("ce01_bxgy.enableBuyXGetY"));
                    msg.setInfo(info);
                    msg.setInfo_desc(info);
                    return msg;
                }
            }
        }


        // The module is looked up again without a null check; install calls this only after
        // confirming the module exists.
        if (isCheckPostingModule() && !FinanceUtil.isExtJlModule(toBeId, moduleName)) {
            String info = CawGlobal.getMess("ce01_ac.notGenExtVoucher").replace("%module%",
                    CawGlobal.getMess(CawGlobal.getModule(moduleName).getMess()));
            msg.setInfo(info);
            msg.setInfo_desc(info);
            return msg;
        }

        return null;
    }

    /**
     * Public and non-final, so a subclass can return false to skip the posting-module check.
     */
    public boolean isCheckPostingModule() {
        return true;
    }

    /**
     * Reads row 1 of the exported settings; a missing field counts as disabled.
     */
    public boolean isBePluginSettingEnabled(SqlTable beFile, String key) {
        if (null != beFile && beFile.isFieldExist(key))
            return beFile.getBoolean(1, key);
        return false;
    }
}
