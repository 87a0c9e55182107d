/*
 * Exports and imports multi-flow definitions for data sharing. On export, fillupDto expands the
 * all-records key into every record of the module and calls the parent. It then records each flow
 * type and each fixed default value the entities reference, as dependencies grouped by lookup
 * pattern. On import, checkCodeMapping reports flow type codes that cannot be resolved under the
 * target business entities. install remaps flow type and default value ids per target entity and
 * rejects records that are in use, whose entity lacks the multi-flow setting, or whose references
 * cannot be found. Only the remaining records go to the parent install; getDtoList and getDefValue
 * serve both paths.
 */
package com.zaldator.erp.trdg.ejb.dataobject;

import com.zaldator.core.ejb.bean.dataobject.handler.ModuleObjectHandler;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerLib;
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
import com.zaldator.erp.core.ejb.dataobject.ErpDataObjectLib;
import com.zaldator.erp.core.share.interfaces.local.MultiFlowLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoreMultiFlowObjectHandler extends ModuleObjectHandler {

  /**
   * The name, menu code and module name all return the same string; the module name also selects
   * the module and filters the export query on ce01Module.
   */
  public String getName() {
    return "coreMultiFlow";
  }

  public String getMenuCode() {
    return "coreMultiFlow";
  }

  public String getModuleName() {
    return "coreMultiFlow";
  }

  public String getMess() {
    return "ce01_core.multiFlow";
  }

  public List<String> getInfoMessList() {
    return null;
  }

  public boolean isUseBe() {
    return false;
  }

  public boolean isSelectAll() {
    return false;
  }

  public boolean isSelectRecord() {
    return true;
  }

  @Override
  public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {
    // Without a registered module there is no main table to query, so nothing is filled, not even
    // the parent's part.
    Module curModule = CawGlobal.getModule(this.getModuleName());
    if (curModule == null) {
      return;
    }

    // key -1 stands for all records of this module
    if (dto.getKeys().containsKey(-1L)) {
      // Clearing first drops the -1 marker so it never reaches the parent as an id; each record of
      // this module with a non-zero id replaces it.
      dto.getKeys().clear();
      SqlTable sourceTable = CawDs.getResult("select a.id, a.code from "
          + curModule.getMainTable()
          + " a where a.id != 0 "
          + " and a.ce01Module = '" + this.getModuleName() + "'");
      if (sourceTable != null && sourceTable.size() > 0) {
        for (int rec : sourceTable) {
          StLookupDto idDto = new StLookupDto();
          idDto.setId(sourceTable.getLong(rec, "id"));
          idDto.setCode(sourceTable.getValueStr(rec, "code"));
          // The code doubles as the description, since only id and code are selected.
          idDto.setDesc(sourceTable.getValueStr(rec, "code"));

          DsExportDto expDto = new DsExportDto(idDto);
          dto.getKeys().put(idDto.getId(), expDto);
        }
      }
    }

    // Called after the expansion so the parent sees concrete record ids rather than -1.
    super.fillupDto(dto, dsDto);

    // With no records there is nothing to collect dependencies for.
    if (dto.getKeys().isEmpty()) {
      return;
    }

    for (SqlEntity entity : dto.getEntitys().values()) {
      String tableName = "coremultiflowbe";
      DdTable ddTable = CawGlobal.getDDTable(tableName);
      // The flowTypeId column's default pattern is the dependency key; an existing list is reused
      // so flow types from earlier entities accumulate, and the contains check keeps one entry per
      // lookup.
      DdColumn col = ddTable.getColumn().get("flowTypeId");
      String patternType = col.getDefPattern();
      List<StLookupDto> dtoList = dto.getSysAddDependce().get(patternType);
      if (dtoList == null) {
        dtoList = new ArrayList<>();
      }
      SqlTable footerTable = entity.getData(tableName);
      for (int i : footerTable) {
        long flowTypeId = footerTable.getLong(i, "flowTypeId");
        // A flow type id of 0 or below means none is set, so it adds no dependency.
        if (flowTypeId > 0) {
          StLookupDto stLookupDto = StLookupLib.getDto(patternType, flowTypeId);
          if (!dtoList.contains(stLookupDto)) {
            dtoList.add(stLookupDto);
          }
        }
      }
      // Putting the list back is needed when it was created fresh above.
      dto.getSysAddDependce().put(patternType, dtoList);

      tableName = "coremultiflowfield";
      footerTable = entity.getData(tableName);
      // Only field rows that are not auto-mapped carry a fixed default value; its pattern comes
      // from the target table's column, not from this module.
      for (int i : footerTable) {
        boolean autoMapping = footerTable.getBoolean(i, "autoMapping");
        if (!autoMapping) {
          String tarTableName = footerTable.getValueStr(i, "tarTableName");
          String tarFieldName = footerTable.getValueStr(i, "tarFieldName");

          ddTable = CawGlobal.getDDTable(tarTableName);
          col = ddTable.getColumn().get(tarFieldName);
          patternType = col.getDefPattern();

          // The default is stored as text, so "1024" gives 1024 and becomes a dependency, while
          // "abc" gives 0 and is skipped.
          long defId = getDefValue(footerTable, i);
          if (defId > 0) {
            dtoList = dto.getSysAddDependce().get(patternType);
            if (dtoList == null) {
              dtoList = new ArrayList<>();
            }

            StLookupDto stLookupDto = StLookupLib.getDto(patternType, defId);
            if (!dtoList.contains(stLookupDto)) {
              dtoList.add(stLookupDto);
            }

            dto.getSysAddDependce().put(patternType, dtoList);
          }
        }
      }
    }
  }

  @Override
  protected boolean skipCodeMappingLookupCol(DdTable ddTable, DdColumn col) {
    // The flowTypeId column of coremultiflowbe is kept out of the parent's generic code mapping
    // because checkCodeMapping and install below resolve it per target business entity.
    boolean skip = super.skipCodeMappingLookupCol(ddTable, col);
    if (skip) {
      return true;
    }

    if ("coremultiflowbe".equals(ddTable.getName())
        && "flowTypeId".equals(col.getName())) {
      return true;
    }

    return false;
  }

  @Override
  public Map<String, Map<String, Set<String>>> checkCodeMapping(long beId, DataObjectBaseDto importDto, DataShareObjectDto dsDto) {
    // The parent's findings come first; every early return below keeps them unchanged.
    Map<String, Map<String, Set<String>>> tableColumnMap = super.checkCodeMapping(beId, importDto, dsDto);
    if (importDto == null || dsDto == null) {
      return tableColumnMap;
    }

    Module module = CawGlobal.getModule(this.getModuleName());
    if (module == null) {
      return tableColumnMap;
    }

    if (importDto.getCodeMappingLookupField().isEmpty()) {
      return tableColumnMap;
    }

    String bePatternType = "beId";
    List<StLookupDto> beIdList = importDto.getCodeMappingLookupField().get(bePatternType);
    // Maps exported business entity ids to ids in the target; a row whose flowBeId is absent falls
    // back to 0 below.
    Map<Long, Long> beIdMap = ErpDataObjectLib.getOldNewIdMap(beId, bePatternType, beIdList);

    String tableName = "coremultiflowbe";
    DdTable ddTable = CawGlobal.getDDTable(tableName);
    DdColumn col = ddTable.getColumn().get("flowTypeId");
    String patternType = col.getDefPattern();
    List<StLookupDto> idList = importDto.getSysAddDependce().get(patternType);
    if (idList != null) {
      // Starts with every exported flow type code; codes found in the target are removed, and
      // whatever is left gets reported.
      Set<String> codeSet = new HashSet<>();
      for (StLookupDto stLookupDto : idList) {
        codeSet.add(stLookupDto.getCode());
      }

      Map<String, Map<String, Long>> codeIdsCache = new HashMap<>();
      Set<String> missingCodeSet = new HashSet<>();
      for (SqlEntity entity : importDto.getEntitys().values()) {
        SqlTable coremultiflowbe = entity.getData(tableName);
        for (int i : coremultiflowbe) {
          long flowTypeId = coremultiflowbe.getLong(i, "flowTypeId");
          if (flowTypeId <= 0) {
            continue;
          }

          long oldBeId = coremultiflowbe.getLong(i, "flowBeId");
          long newBeId = 0;
          if (beIdMap.containsKey(oldBeId)) {
            newBeId = beIdMap.get(oldBeId);
          }

          Map<String, Long> codeIds = null;
          // The key pairs flow type and target entity, e.g. "12_5", so each pair is looked up once
          // and later rows with the same pair are skipped.
          String cacheKey = flowTypeId + "_" + newBeId;
          if (codeIdsCache.containsKey(cacheKey)) {
            codeIds = codeIdsCache.get(cacheKey);
            continue;
          } else {
            Set<String> myCodeSet = new HashSet<>();
            // Narrows the search to codes exported under this row's flow type id.
            for (StLookupDto stLookupDto : idList) {
              if (stLookupDto.getId() == flowTypeId) {
                myCodeSet.add(stLookupDto.getCode());
              }
            }

            // Found codes are the keys of the returned map, so removing the key set leaves only
            // codes the target entity lacks.
            codeIds = EntityHandlerLib.getIdByCode(
                patternType, this.getModuleName(), myCodeSet, null,
                newBeId, this.getModuleName(), null, null, null, 0);
            if (codeIds != null && codeIds.size() > 0) {
              codeIdsCache.put(cacheKey, codeIds);
              codeSet.removeAll(codeIds.keySet());
              myCodeSet.removeAll(codeIds.keySet());
            }
            // Codes missing for this particular entity are kept apart because the removal above is
            // global.
            missingCodeSet.addAll(myCodeSet);
          }
        }
      }

      // Adding them back matters when a code is found under one entity but not another: code "A"
      // found under entity 5 yet missing under 7 is still reported.
      codeSet.addAll(missingCodeSet);
      // codes still left could not be mapped in the target
      if (codeSet.size() > 0) {
        // The result nests table name, then column name, then unresolved codes.
        Map<String, Set<String>> columnMap = tableColumnMap.get(tableName);
        if (columnMap == null) {
          columnMap = new HashMap<>();
          tableColumnMap.put(tableName, columnMap);
        }

        Set<String> codeValSet = columnMap.get(col.getName());
        if (codeValSet == null) {
          codeValSet = new HashSet<>();
          columnMap.put(col.getName(), codeValSet);
        }
        codeValSet.addAll(codeSet);
      }
    }

    return tableColumnMap;
  }

  @Override
  public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping, Object detail) {
    // newList gathers only records that pass every check; result holds one failure message per
    // rejected record id.
    List<DsInstallDto> newList = new ArrayList<>();
    Map<Long, CheckMsg> result = new HashMap<>();

    String bePatternType = "beId";
    List<StLookupDto> beIdList = dsDto.getCodeMappingLookupField().get(bePatternType);
    Map<Long, Long> beIdMap = ErpDataObjectLib.getOldNewIdMap(beId, bePatternType, beIdList);

    String tableName = "coremultiflowbe";
    DdTable ddTable = CawGlobal.getDDTable(tableName);
    DdColumn col = ddTable.getColumn().get("flowTypeId");
    String patternType = col.getDefPattern();
    List<StLookupDto> flowTypeIdList = dsDto.getSysAddDependce().get(patternType);

    MultiFlowLocal multiFlowEJB = MacEJBLib.getMultiFlowEJB();
    for (DsInstallDto dto : insList) {
      SqlEntity entity = dsDto.getEntitys().get(dto.getId());

      // A flow already in use is rejected outright and none of its rows are remapped.
      boolean isUsed = multiFlowEJB.chkFLowUsed(dto.getId());
      if (isUsed) {
        String info = CawGlobal.getMess("ce01_core.multiFlowUsed");

        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
        msg.setInfo(info);
        msg.setInfo_desc(info);
        result.put(dto.getId(), msg);
        continue;
      }

      SqlTable coremultiflowbe = entity.getData("coremultiflowbe");
      if (coremultiflowbe != null && coremultiflowbe.size() > 0) {
        for (int i : coremultiflowbe) {
          long oldFlowBeId = coremultiflowbe.getLong(i, "flowBeId");
          long newFlowBeId = 0;
          if (beIdMap.containsKey(oldFlowBeId)) {
            newFlowBeId = beIdMap.get(oldFlowBeId);
          }

          // An unmapped entity gives 0 here, and the setting is then checked against entity 0.
          boolean isEnableMultiFlow = MacUtil.isBePluginSettingEnabled(newFlowBeId, "enableMultiFlow");
          if (!isEnableMultiFlow) {
            StLookupDto stLookupDto = StLookupLib.getDto("beId", newFlowBeId);

            String info = CawGlobal.getMess("ce01_trdg.beNotEnableMultiFlow")
                .replace("%beCode%", stLookupDto.getCode());

            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
            msg.setInfo(info);
            msg.setInfo_desc(info);
            result.put(dto.getId(), msg);
            // The break ends only the coremultiflowbe rows; the field section still runs, and a
            // failure there replaces this message because put overwrites by record id.
            break;
          }

          long oldFlowTypeId = coremultiflowbe.getLong(i, "flowTypeId");
          if (oldFlowTypeId > 0) {
            // Only exported lookups with this old id are passed, so the mapping resolves just this
            // flow type within the new entity.
            List<StLookupDto> myDtoList = getDtoList(flowTypeIdList, oldFlowTypeId);
            Map<Long, Long> flowTypeIdMap = ErpDataObjectLib.getOldNewIdMap(newFlowBeId,
                patternType, myDtoList);
            if (flowTypeIdMap.containsKey(oldFlowTypeId)) {
              long newFlowTypeId = flowTypeIdMap.get(oldFlowTypeId);
              coremultiflowbe.setValue(i, "flowTypeId", newFlowTypeId);
            } else {
              // The reference is cleared before the record is marked as failed.
              coremultiflowbe.setValue(i, "flowTypeId", 0L);

              String info = CawGlobal.getMess("ce01_core.cannotFindLookupCode")
                  .replace("%code%", myDtoList.get(0).getCode())
                  .replace("%module%", CawGlobal.getMess("ce01_core.businessProcess"));

              CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
              msg.setInfo(info);
              msg.setInfo_desc(info);
              result.put(dto.getId(), msg);
              break;
            }
          }
        }
      }

      SqlTable coremultiflowtrans = entity.getData("coremultiflowtrans");
      // Maps footerKey to its coremultiflowtrans row; empty keys are skipped and a duplicate key
      // keeps the last row.
      Map<String, Integer> footerkeyRecMap = new HashMap<>();
      if (coremultiflowtrans != null && coremultiflowtrans.size() > 0) {
        for (int i : coremultiflowtrans) {
          String footerKey = coremultiflowtrans.getValueStr(i, "footerKey");
          if (!footerKey.isEmpty()) {
            footerkeyRecMap.put(footerKey, i);
          }
        }
      }

      SqlTable coremultiflowfield = entity.getData("coremultiflowfield");
      if (coremultiflowfield != null && coremultiflowfield.size() > 0) {
        for (int i : coremultiflowfield) {
          String footerKey = coremultiflowfield.getValueStr(i, "footerKey");

          // Field rows whose footerKey has no linked transfer row are not remapped, so their
          // defValue stays as exported.
          if (footerkeyRecMap.containsKey(footerKey)) {
            int footerKeyRec = footerkeyRecMap.get(footerKey);

            // The target entity for a field comes from its linked transfer row, not from the
            // flow's own entities.
            long oldTarBeId = coremultiflowtrans.getLong(footerKeyRec, "tarBeId");
            long newTarBeId = 0;
            if (beIdMap.containsKey(oldTarBeId)) {
              newTarBeId = beIdMap.get(oldTarBeId);
            }

            String tarTableName = coremultiflowfield.getValueStr(i, "tarTableName");
            String tarFieldName = coremultiflowfield.getValueStr(i, "tarFieldName");
            long oldDefId = getDefValue(coremultiflowfield, i);

            // Same rule as on export: only non-auto-mapped fields with a positive default are
            // remapped.
            if (oldDefId > 0 && !coremultiflowfield.getBoolean(i, "autoMapping")) {
              DdTable ddt = CawGlobal.getDDTable(tarTableName);
              DdColumn column = ddt.getColumn().get(tarFieldName);
              String messCode = column.getMess();

              String lookupType = column.getDefPattern();

              List<StLookupDto> dtoList = dsDto.getSysAddDependce().get(lookupType);
              List<StLookupDto> myDtoList = getDtoList(dtoList, oldDefId);

              List<FormatCond> appendConds = ListLib.newList();
              // Account-type lookups are limited to the target entity's chart-of-accounts set; a
              // doctypeId field instead uses the multiFlowDoctype lookup and needs a required
              // doctype line for the transfer's target module.
              if (MacUtil.isIn(lookupType, new String[]{"account", "nGroupAcc", "settlemthAccount", "chacc"})) {
                appendConds.add(MacUtil.simpleCond("coaSetId", "=", MacUtil.getCoaSetId(newTarBeId) + ""));
              } else if (MacUtil.isIn(tarFieldName, new String[]{"doctypeId"})) {
                lookupType = "multiFlowDoctype";
                String tarModule = coremultiflowtrans.getValueStr(footerKeyRec, "tarModule");
                appendConds.add(MacUtil.simpleCond("exists (select 1 from doctypet " +
                    "where doctypet.hId = #doctype#.id and doctypet.module = '" + tarModule + "' and doctypet.required = 1)"));
              }

              Map<Long, Long> defIdMap = ErpDataObjectLib.getOldNewIdMap(newTarBeId, lookupType, myDtoList, appendConds);

              if (defIdMap.containsKey(oldDefId)) {
                long newDefId = defIdMap.get(oldDefId);
                coremultiflowfield.setValue(i, "defValue", newDefId);
              } else {
                coremultiflowfield.setValue(i, "defValue", 0L);

                String info = CawGlobal.getMess("ce01_core.cannotFindLookupCode")
                    .replace("%code%", myDtoList.isEmpty() ? String.valueOf(oldDefId) : myDtoList.get(0).getCode())
                    .replace("%module%", CawGlobal.getMess(messCode));

                CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                msg.setInfo(info);
                msg.setInfo_desc(info);
                result.put(dto.getId(), msg);
                break;
              }
            }
          }
        }
      }

      // A record with any failure message is left out of the parent install.
      if (!result.containsKey(dto.getId())) {
        newList.add(dto);
      }
    }

    // Local failures are merged last, so for the same record id they override the parent's
    // message.
    Map<Long, CheckMsg> msgs = super.install(beId, dsDto, newList, depMapping, detail);
    msgs.putAll(result);

    return msgs;
  }

  /**
   * Returns a new list, possibly empty, of the lookups whose id equals the given one, in their
   * original order.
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
   * Negative numbers parse as they are, e.g. "-3" gives -3, which callers treat like 0 since they
   * only act on values above 0.
   */
  public long getDefValue(SqlTable coremultiflowfield, int i) {
    String defValueStr = coremultiflowfield.getValueStr(i, "defValue");
    long defValue = 0;
    try {
      defValue = Long.parseLong(defValueStr);
    } catch (Exception e) {
      // a non-numeric default value counts as 0
    }
    return defValue;
  }
}
