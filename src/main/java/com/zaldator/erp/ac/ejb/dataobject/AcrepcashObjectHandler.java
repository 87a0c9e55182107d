/*
 * Carries a report definition between business entities: on export it records the lookups its rows
 * depend on, on import it reports profit codes the target lacks, and on install it rewrites source
 * ids into target ids before the base install runs. fillupDto files lookup DTOs by search type
 * into getSysAddDependce. checkCodeMapping and install later read those same lists back. install
 * maps the coaSet id first, then cash nature ids within that target set, then rewrites footer ids,
 * title positions, UDF formulas and UDF positions. It stops at the first row it cannot map.
 */
package com.zaldator.erp.ac.ejb.dataobject;

import com.zaldator.core.ejb.bean.dataobject.handler.ModuleObjectHandler;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataobject.DataObjectLib;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.dataobject.ErpDataObjectLib;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AcrepcashObjectHandler extends ModuleObjectHandler {

  public String getName() {
    return "acRepcash";
  }

  public String getMenuCode() {
    return "acRepcash";
  }

  public String getModuleName() {
    return "acRepcash";
  }

  public String getMess() {
    return "ce01_ac.acrepcash";
  }

  public List<String> getInfoMessList() {
    return null;
  }

  /**
   * Keeps coaSetId on acmainrepcash and cashNatureId on acrepcasht out of the generic code-mapping
   * lookup, because install remaps both itself: coaSet through codeMatchCode and cash natures
   * through reGenNatureMap.
   */
  @Override
  protected boolean skipCodeMappingLookupCol(DdTable ddTable, DdColumn col) {
    boolean skip = super.skipCodeMappingLookupCol(ddTable, col);
    if (skip) {
      return true;
    }

    if ("acmainrepcash".equals(ddTable.getName()) && "coaSetId".equals(col.getName())) {
      return true;
    }
    if ("acrepcasht".equals(ddTable.getName()) && "cashNatureId".equals(col.getName())) {
      return true;
    }

    return false;
  }

  /**
   * For every entity it adds three kinds of lookup DTOs: the main row's coaSetId when non-zero,
   * every footer cashNatureId with no zero filter, and every UDF reptemProfitId above zero. Each
   * list is read from the dependency map, so entities add to one shared list per search type, and
   * contains() skips duplicates.
   */
  @Override
  public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {
    super.fillupDto(dto, dsDto);
    // With no keys the dependency map is left as the base fill produced it.
    if (dto.getKeys().isEmpty()) {
      return;
    }
    for (SqlEntity entity : dto.getEntitys().values()) {
      // MST
      String searchType = "coaSet";
      List<StLookupDto> dtoList = dto.getSysAddDependce().get(searchType);
      if (dtoList == null) {
        dtoList = new ArrayList<>();
      }
      SqlTable mainTable = entity.getMainData();
      long coaSetId = mainTable.getLong(1, "coaSetId");
      if (coaSetId != 0) {
        StLookupDto stLookupDto = StLookupLib.getDto(searchType, coaSetId);
        if (!dtoList.contains(stLookupDto)) {
          dtoList.add(stLookupDto);
        }
      }
      // The put is needed because a list created above is not yet in the map.
      dto.getSysAddDependce().put(searchType, dtoList);

      // Footer
      String natureSearchType = "npCashNature";
      List<StLookupDto> natureList = dto.getSysAddDependce().get(natureSearchType);
      if (natureList == null) {
        natureList = new ArrayList<>();
      }
      SqlTable footerTable = entity.getData("acrepcasht");
      for (int i : footerTable) {
        StLookupDto stLookupDto = StLookupLib.getDto(natureSearchType,
            footerTable.getLong(i, "cashNatureId"));
        if (!natureList.contains(stLookupDto)) {
          natureList.add(stLookupDto);
        }
      }
      dto.getSysAddDependce().put(natureSearchType, natureList);

      // udf
      String profitSearchType = "acReptemProfit";
      List<StLookupDto> profitList = dto.getSysAddDependce().get(profitSearchType);
      if (profitList == null) {
        profitList = new ArrayList<>();
      }
      SqlTable acrepcashudf = entity.getData("acrepcashudf");
      for (Integer rec : acrepcashudf) {
        long reptemProfitId = acrepcashudf.getLong(rec, "reptemProfitId");
        if (reptemProfitId <= 0) {
          continue;
        }
        StLookupDto stLookupDto = StLookupLib.getDto(profitSearchType,
            acrepcashudf.getLong(rec, "reptemProfitId"));
        if (!profitList.contains(stLookupDto)) {
          profitList.add(stLookupDto);
        }
      }
      dto.getSysAddDependce().put(profitSearchType, profitList);
    }
  }

  /**
   * Adds to the base result the acReptemProfit codes that no target row matched, filed under
   * acrepcashudf and the reptemId column's name. It returns the base result unchanged when either
   * DTO is null, the module is unknown, no code-mapping lookups exist, or no acReptemProfit
   * dependencies were exported.
   */
  @Override
  public Map<String, Map<String, Set<String>>> checkCodeMapping(long beId, DataObjectBaseDto importDto,
      DataShareObjectDto dsDto) {
    Map<String, Map<String, Set<String>>> tableColumnMap = super.checkCodeMapping(beId, importDto, dsDto);
    if (importDto == null || dsDto == null) {
      return tableColumnMap;
    }
    Module module = CawGlobal.getModule(getModuleName());
    if (module == null) {
      return tableColumnMap;
    }
    if (importDto.getCodeMappingLookupField().isEmpty()) {
      return tableColumnMap;
    }

    // Check Profit
    String tableName = "acrepcashudf";
    DdTable ddTable = CawGlobal.getDDTable(tableName);
    DdColumn col = ddTable.getColumn().get("reptemId");
    String reptemPatternType = col.getDefPattern();
    List<StLookupDto> reptemIdList = importDto.getCodeMappingLookupField().get(reptemPatternType);
    // Maps each source reptemId to its target id. A profit row's target parent is looked up
    // through this map.
    Map<Long, Long> reptemIdMap = ErpDataObjectLib.getOldNewIdMap(beId, reptemPatternType, reptemIdList);

    String patternType = "acReptemProfit";
    List<StLookupDto> idList = importDto.getSysAddDependce().get(patternType);
    if (idList == null) {
      return tableColumnMap;
    }

    // Starts with every exported profit code. Codes found in the target are removed below, so
    // whatever is left is reported as missing.
    Set<String> codeSet = new HashSet<>();
    for (StLookupDto stLookupDto : idList) {
      codeSet.add(stLookupDto.getCode());
    }

    // Caches query results per reptemProfitId. Only non-empty results are cached, so a profit id
    // that matches nothing is queried again for each row that uses it.
    Map<Long, Map<String, Long>> codeIdsCache = new HashMap<>();
    for (SqlEntity entity : importDto.getEntitys().values()) {
      SqlTable acrepcashudf = entity.getData(tableName);
      for (Integer rec : acrepcashudf) {
        long reptemProfitId = acrepcashudf.getLong(rec, "reptemProfitId");
        if (reptemProfitId <= 0) {
          continue;
        }
        long oldAcreptempId = acrepcashudf.getLong(rec, "reptemId");
        // A reptemId with no mapping leaves 0, so the query filters on hId = 0.
        long newAcreptempId = 0L;
        if (reptemIdMap.containsKey(oldAcreptempId)) {
          newAcreptempId = reptemIdMap.get(oldAcreptempId);
        }
        Map<String, Long> codeIds = null;
        if (codeIdsCache.containsKey(reptemProfitId)) {
          codeIds = codeIdsCache.get(reptemProfitId);
        } else {
          // 取出正确 code
          Set<String> myCodeSet = new HashSet<>();
          for (StLookupDto stLookupDto : idList) {
            if (stLookupDto.getId() == reptemProfitId) {
              myCodeSet.add(stLookupDto.getCode());
            }
          }
          String codeVal = "";
          for (String curCode : myCodeSet) {
            // Builds an SQL literal list by doubling quotes. For example, codes A and O'B become
            // 'A','O''B'.
            String quotedCode = curCode == null ? "" : curCode.replace("'", "''");
            codeVal += StringLib.isEmpty(codeVal) ? ("'" + quotedCode + "'") : (",'" + quotedCode + "'");
          }
          List<FormatCond> appendConds = new ArrayList<>();
          appendConds.add(MacUtil.simpleCond("code", "in", codeVal));
          appendConds.add(MacUtil.simpleCond("hId", "=", newAcreptempId + ""));
          codeIds = new HashMap<>();
          // Searches the target for profit rows under the mapped parent whose code is among the
          // exported codes for this profit id. The result becomes a code-to-id map.
          SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, patternType, (List) null, appendConds);
          if (myTable != null && myTable.size() > 0) {
            for (int myTableRec = 1; myTableRec <= myTable.size(); myTableRec++) {
              codeIds.put(myTable.getString(myTableRec, "code"), ConvertLib.toLong(myTable.getValue(myTableRec, "id")));
            }
          }
          if (codeIds != null && codeIds.size() > 0) {
            codeIdsCache.put(reptemProfitId, codeIds);
            codeSet.removeAll(codeIds.keySet());
          }
        }
      }
    }
    // The column sets are created on demand, so existing base entries for the same table and
    // column are kept and extended.
    if (codeSet.size() > 0) {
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
    return tableColumnMap;
  }

  /**
   * Rewrites each entity in place and then delegates to the base install. When a coaSet or footer
   * cash nature has no target match, it returns the not-set message straight away. In that case
   * the base install is skipped, but entities handled earlier stay rewritten.
   */
  @Override
  public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto, List<DsInstallDto> insList,
      Map<String, Map<Long, Long>> depMapping, Object detail) {
    // check coa
    Map<String, Map<Long, String>> stSearchIdCodeMap = new HashMap<>();
    Map<String, List<StLookupDto>> dtoMap = dsDto.getSysAddDependce();
    Map<String, Map<Long, Long>> stSearchIdIdMap = new HashMap<>();
    if (dtoMap != null && !dtoMap.isEmpty()) {
      stSearchIdIdMap = DataObjectLib.codeMatchCode(dtoMap, stSearchIdCodeMap);
    }
    // When dtoMap is null or empty, stSearchIdIdMap stays an empty map and this is null.
    Map<Long, Long> coaSetMap = stSearchIdIdMap.get("coaSet");
    for (Long key : dsDto.getEntitys().keySet()) {
      SqlEntity entity = dsDto.getEntitys().get(key);
      long coaSetId = entity.getMainData().getLong(1, "coaSetId");
      // If dtoMap carried no "coaSet" entries, coaSetMap is null and the missing setting is
      // reported.
      if (coaSetMap == null || !coaSetMap.containsKey(coaSetId)) {
        return DataShareUtil.msgConfNotSet(insList, CawGlobal.getMess("ce01_ac.diffFound")
            .replace("%setting%", CawGlobal.getMess("ce01_core.coaSet")));
      }
      coaSetId = coaSetMap.get(coaSetId);
      entity.getMainData().setValue(1, "coaSetId", coaSetId);
      // Footer
      SqlTable footerTable = entity.getData("acrepcasht");
      // Only footer natures whose exported code exists under the target coaSet get an entry here.
      // Any footer row outside the map aborts the install below.
      Map<Long, Long> natureMap = reGenNatureMap(coaSetId, footerTable, dtoMap.get("npCashNature"));
      MacSqlTableLib.changeOrder(footerTable, "itemNo");
      for (Integer rec : footerTable) {
        long cashNatureId = footerTable.getLong(rec, "cashNatureId");
        if (!natureMap.containsKey(cashNatureId)) {
          return DataShareUtil.msgConfNotSet(insList, CawGlobal.getMess("ce01_ac.diffFound")
              .replace("%setting%", CawGlobal.getMess("ce01_ac.cashNature")));
        }
        cashNatureId = natureMap.get(cashNatureId);
        footerTable.setValue(rec, "cashNatureId", cashNatureId);
      }

      // 处理标题内容
      SqlTable acrepcashtitle = entity.getData("acrepcashtitle");
      List<String> tilteCodes = ListLib.newList();
      MacSqlTableLib.changeOrder(acrepcashtitle, "itemNo");
      for (Integer rec : acrepcashtitle) {

        // A title position holds a source nature id as text. Text that is not numeric parses to 0.
        // The position is changed only when the map has an entry for it; other values stay as they
        // are.
        String position = acrepcashtitle.getValueStr(rec, "position");
        long positionLong = 0L;
        try {
          positionLong = Long.parseLong(position);
        } catch (Exception e) {
          positionLong = 0L;
        }
        if (!StringLib.isEmpty(position) && natureMap.get(positionLong) != null) {
          long newNatureId = natureMap.get(positionLong);
          // Mapped ids come from target table ids, so non-positive values are cleared rather than
          // written.
          if (newNatureId > 0) {
            acrepcashtitle.setValue(rec, "position", newNatureId + "");
          } else {
            acrepcashtitle.setValue(rec, "position", "");
          }
        }
        // The title codes collected here decide, further down, whether a UDF title position is
        // kept or cleared.
        tilteCodes.add(acrepcashtitle.getValueStr(rec, "code"));
      }

      // 处理 UDF： formula / position
      SqlTable acrepcashudf = entity.getData("acrepcashudf");
      MacSqlTableLib.changeOrder(acrepcashudf, "itemNo");
      for (Integer rec : acrepcashudf) {
        String formula = acrepcashudf.getValueStr(rec, "formula");
        if (!StringLib.isEmpty(formula)) {
          // Rewrites every [cashNatureN] token from source id to target id in a single pass, so
          // each token is rewritten at most once.
          Matcher matcher = Pattern.compile("\\[cashNature(-?\\d+)\\]").matcher(formula);
          StringBuffer sb = new StringBuffer();
          while (matcher.find()) {
            String replacement = matcher.group();
            // The whole id must match; e.g. id 12 matches [cashNature12] but not [cashNature123].
            for (long accNatureId : natureMap.keySet()) {
              if (String.valueOf(accNatureId).equals(matcher.group(1))) {
                replacement = "[cashNature" + natureMap.get(accNatureId) + "]";
              }
            }
            // Tokens with no mapped id keep their text. For example, with map {7→42},
            // "[cashNature7]+[cashNature9]" becomes "[cashNature42]+[cashNature9]".
            // quoteReplacement makes any $ or \ in the replacement literal.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
          }
          matcher.appendTail(sb);
          formula = sb.toString();
          acrepcashudf.setValue(rec, "formula", formula);
        }
        String position = acrepcashudf.getValueStr(rec, "position");
        // A position prefixed with acrepcasht. refers to a nature id and goes through the nature
        // map. Any other position is treated as a title code.
        if (position.startsWith("acrepcasht.")) {
          String cashNatureIdStr = position.replace("acrepcasht.", "");
          long cashNatureIdLong = 0L;
          try {
            cashNatureIdLong = Long.parseLong(cashNatureIdStr);
          } catch (Exception e) {
            cashNatureIdLong = 0L;
          }
          // As with titles, a nature id that is unmapped or not numeric leaves the position
          // unchanged.
          if (!StringLib.isEmpty(cashNatureIdStr) && natureMap.get(cashNatureIdLong) != null) {
            long newNatureId = natureMap.get(cashNatureIdLong);
            if (newNatureId > 0) {
              acrepcashudf.setValue(rec, "position", FinanceUtil.getCashNaturePositionType(newNatureId + ""));
            } else {
              acrepcashudf.setValue(rec, "position", "");
            }
          }
        } else {
          // The acrepcashtitle. prefix is stripped and the rest must match a title code of the
          // same entity. Anything else, including an empty position, is cleared.
          String titleCode = position.replace("acrepcashtitle.", "");
          if (tilteCodes.contains(titleCode)) {
            acrepcashudf.setValue(rec, "position", FinanceUtil.getCashTitlePositionType(titleCode));
          } else {
            acrepcashudf.setValue(rec, "position", "");
          }
        }
      }
    }
    // The base install receives the entities with target ids and positions already written in.
    return super.install(beId, dsDto, insList, depMapping, detail);
  }

  /**
   * Builds a map from source cash nature id to target id. It takes the source code from the
   * exported npCashNature lookups and the target id from cashnatureconfigt rows whose cashset
   * header belongs to the target coaSetId and has the same code; the first row's id is used. A
   * later lookup with the same id overwrites the earlier code. Only distinct footer nature ids are
   * tried. Ids without a code or without a target row are left out.
   */
  private Map<Long, Long> reGenNatureMap(long coaSetId, SqlTable footerTable, List<StLookupDto> dtoList) {
    Map<Long, Long> retMap = new HashMap<>();
    Map<Long, String> dtoMap = new HashMap<>();
    for (StLookupDto dto : dtoList) {
      dtoMap.put(dto.getId(), dto.getCode());
    }
    SqlTable natureTable = MacSqlTableLib.selectDistinctTable(footerTable, "cashNatureId");
    for (Integer rec : natureTable) {
      long cashNatureId = natureTable.getLong(rec, "cashNatureId");
      String accNatureCode = "";
      if (dtoMap.containsKey(cashNatureId)) {
        accNatureCode = dtoMap.get(cashNatureId);
      }
      if (StringLib.isEmpty(accNatureCode)) {
        continue;
      } else {
        SqlTable chkTable = CawDs.getResult("select a.* from cashnatureconfigt a, cashset b where a.hId = b.id and b.coaSetId = " + coaSetId
            + " and a.code = '" + accNatureCode.replaceAll("'", "''")  + "';");
        if (chkTable != null && chkTable.size() > 0) {
          retMap.put(cashNatureId, chkTable.getLong(1, "id"));
        }
      }
    }
    return retMap;
  }
}
