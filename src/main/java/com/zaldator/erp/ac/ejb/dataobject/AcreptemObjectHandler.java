/*
 * Carries report templates between systems by chart-of-accounts set and account-nature lookups
 * instead of raw ids. On export, fillupDto records the coaSet of each main row and the nature of
 * each acreptemt row under sysAddDependce. On install, those lookups are matched by code to target
 * ids. The coaSetId, the footer accNatureId values, and the [accNatureN] tokens and numeric
 * positions in acreptemudf are then rewritten before the parent install runs. Both methods rely on
 * the same search-type keys, "coaSet" and "npAccNature".
 */
package com.zaldator.erp.ac.ejb.dataobject;

import com.zaldator.core.ejb.bean.dataobject.handler.ModuleObjectHandler;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataobject.DataObjectLib;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AcreptemObjectHandler extends ModuleObjectHandler {


  public String getName() {
    return "acreptem";
  }

  public String getMenuCode() {
    return "acreptem";
  }

  public String getModuleName() {
    return "acreptem";
  }

  public String getMess() {
    return "ce01_ac.acreptem";
  }

  public List<String> getInfoMessList() {
    return null;
  }

  /**
   * Both columns are remapped by hand in install, so they are kept out of the generic
   * lookup-column mapping. Anything the parent already skips stays skipped.
   */
  @Override
  protected boolean skipCodeMappingLookupCol(final DdTable ddTable, final DdColumn col) {
    boolean skip = super.skipCodeMappingLookupCol(ddTable, col);
    if (!skip) {
      if (("acmainreptem".equals(ddTable.getName()) && "coaSetId".equals(col.getName()))
              || ("acreptemt".equals(ddTable.getName()) && "accNatureId".equals(col.getName()))) {
        skip = true;
      }
    }
    return skip;
  }

  @Override
  public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {
    super.fillupDto(dto, dsDto);
    // With no keys there are no records to describe, so only the parent's fill-up applies.
    if (dto.getKeys().isEmpty()) {
      return;
    }
    for (SqlEntity entity : dto.getEntitys().values()) {

      String searchType = "coaSet";
      // The lists are shared by all entities of the DTO, so each entity appends to what earlier
      // ones added, and contains keeps each lookup only once.
      List<StLookupDto> dtoList = dto.getSysAddDependce().get(searchType);
      if (dtoList == null) {
        dtoList = new ArrayList<StLookupDto>();
      }

      SqlTable mainTable = entity.getMainData();
      long coaSetId = mainTable.getLong(1, "coaSetId");
      // A zero coaSetId adds no coaSet lookup.
      if (coaSetId != 0) {
        StLookupDto stLookupDto = StLookupLib.getDto(searchType, coaSetId);
        if (!dtoList.contains(stLookupDto)) {
          dtoList.add(stLookupDto);
        }
      }
      dto.getSysAddDependce().put(searchType, dtoList);

      searchType = "npAccNature";
      dtoList = dto.getSysAddDependce().get(searchType);
      if (dtoList == null) {
        dtoList = new ArrayList<StLookupDto>();
      }
      SqlTable footerTable = entity.getData("acreptemt");
      // Every footer row contributes its nature lookup, so the install side can resolve each
      // accNatureId found in acreptemt.
      for (int i : footerTable) {
        StLookupDto stLookupDto = StLookupLib.getDto(searchType, footerTable.getLong(i, "accNatureId"));
        if (!dtoList.contains(stLookupDto)) {
          dtoList.add(stLookupDto);
        }
      }
      dto.getSysAddDependce().put(searchType, dtoList);
    }
  }

  @Override
  public Map<Long, CheckMsg> install(final long beId, final DataObjectBaseDto dsDto, final List<DsInstallDto> insList,
                          final Map<String, Map<Long, Long>> depMapping, final Object detail) {

    Map<String, Map<Long, String>> stSearchIdCodeMap = new HashMap<String , Map<Long, String>>();
    Map<String, List<StLookupDto>> dtoMap = dsDto.getSysAddDependce();
    // The empty default makes the get below yield null when the export carried no lookups.
    Map<String, Map<Long, Long>> stSearchIdIdMap = new HashMap<String, Map<Long, Long>>();
    if (dtoMap != null && !dtoMap.isEmpty()) {
      stSearchIdIdMap = DataObjectLib.codeMatchCode(dtoMap, stSearchIdCodeMap);
    }
    // If the export carried no coaSet lookups this map is null, and the check below reports the
    // missing setting.
    Map<Long, Long> coaSetMap = stSearchIdIdMap.get("coaSet");

    for (Long key : dsDto.getEntitys().keySet()) {
      SqlEntity entity = dsDto.getEntitys().get(key);

      long coaSetId = entity.getMainData().getLong(1, "coaSetId");
      // One unmapped coaSet aborts the whole install, but entities handled earlier in this loop
      // have already been rewritten in place.
      if (coaSetMap == null || !coaSetMap.containsKey(coaSetId)) {
        return DataShareUtil.msgConfNotSet(insList, CawGlobal.getMess("ce01_ac.diffFound").replace("%setting%", CawGlobal.getMess("ce01_core.coaSet")));
      }

      coaSetId = coaSetMap.get(coaSetId);
      entity.getMainData().setValue(1, "coaSetId", coaSetId);

      SqlTable footerTable = entity.getData("acreptemt");
      MacSqlTableLib.changeOrder(footerTable, "itemNo");
      // Natures are resolved under the target coaSet id just written, not the source one.
      Map<Long, Long> natureMap = this.reGenNatureMap(coaSetId, footerTable, dtoMap.get("npAccNature"));
      for (int i : footerTable) {
        long accNatureId = footerTable.getLong(i, "accNatureId");
        // Any footer nature without a target match stops the install with a nature-not-set
        // message.
        if (!natureMap.containsKey(accNatureId)) {
          return DataShareUtil.msgConfNotSet(insList, CawGlobal.getMess("ce01_ac.diffFound").replace("%setting%", CawGlobal.getMess("ce01_core.accNature")));
        }
        accNatureId = natureMap.get(accNatureId);
        footerTable.setValue(i, "accNatureId", accNatureId);
      }

      SqlTable acreptemudf = entity.getData("acreptemudf");
      MacSqlTableLib.changeOrder(acreptemudf, "itemNo");
      for (int i : acreptemudf) {
        String formula = acreptemudf.getValueStr(i, "formula");
        if (!StringLib.isEmpty(formula)) {

          // remap [accNatureN] references in the formula to the target nature ids
          Matcher natMatcher = Pattern.compile("\\[accNature(-?\\d+)\\]").matcher(formula);
          StringBuffer natBuf = new StringBuffer();
          // Worked case: with natureMap {12→57}, the formula "[accNature12]+[accNature9]" becomes
          // "[accNature57]+[accNature9]". A token with no mapping is written back unchanged
          // through quoteReplacement, so appendReplacement does not read $ or \ in it as group
          // references.
          while (natMatcher.find()) {
            Long newNatureId = null;
            // The match is done on the decimal text of each key, so "-3" matches key -3 but "007"
            // never matches 7.
            for (Long natureKey : natureMap.keySet()) {
              if (natMatcher.group(1).equals(String.valueOf(natureKey))) {
                newNatureId = natureMap.get(natureKey);
              }
            }
            natMatcher.appendReplacement(natBuf, newNatureId == null
                    ? Matcher.quoteReplacement(natMatcher.group()) : "[accNature" + newNatureId + "]");
          }
          natMatcher.appendTail(natBuf);
          formula = natBuf.toString();
          acreptemudf.setValue(i, "formula", formula);
        }
        String position = acreptemudf.getValueStr(i, "position");
        long positionLong = 0;
        // An empty or non-numeric position parses to 0.
        try {
          positionLong = Long.parseLong(position);
        } catch (Exception e) {
          positionLong = 0;
        }

        // A numeric position is treated as a nature id. If it maps to a positive id it is
        // replaced, if it maps to zero or less it is blanked, and if it has no mapping it is left
        // as is.
        if (!StringLib.isEmpty(position) && natureMap.get(positionLong) != null) {

          long newNatureId = natureMap.get(positionLong);
          if (newNatureId > 0) {
            acreptemudf.setValue(i, "position", newNatureId + "");
          } else {
            acreptemudf.setValue(i, "position", "");
          }
        }
      }

    }
    // The parent install sees the DTO only after every entity has been remapped.
    return super.install(beId, dsDto, insList, depMapping, detail);
  }

  /**
   * Builds a map from source nature id to target nature id. It takes the code exported for each
   * nature and looks for a row with that code under coaSetId in accnatureconfigt. Ids with no
   * exported code, or with no matching row, are left out of the map.
   */
  private Map<Long, Long> reGenNatureMap(long coaSetId, SqlTable footerTable, List<StLookupDto> dtoList) {
    Map<Long, Long> retMap = new HashMap<Long, Long>();
    Map<Long, String> dtoMap = new HashMap<Long, String>();
    for (StLookupDto dto : dtoList) {
      dtoMap.put(dto.getId(), dto.getCode());
    }

    // Distinct ids mean each nature is queried once, however many rows use it.
    SqlTable natureTable = MacSqlTableLib.selectDistinctTable(footerTable, "accNatureId");
    for (int i : natureTable) {
      long accNatureId = natureTable.getLong(i, "accNatureId");
      String accNatureCode = "";
      if (dtoMap.containsKey(accNatureId)) {
        accNatureCode = dtoMap.get(accNatureId);
      }
      if (!StringLib.isEmpty(accNatureCode)) {
        // Single quotes in the code are doubled for the SQL literal, so O'Hare becomes O''Hare.
        String cond = " hId = " + coaSetId + " and code = '" + accNatureCode.replaceAll("'", "''") + "'";
        SqlTable chkTable = MacEJBLib.getMacSearchEJB().searchDataByCond("accnatureconfigt", cond);
        if (chkTable != null && chkTable.size() > 0) {
          // If several rows match, the id of the first row returned is used.
          retMap.put(accNatureId, chkTable.getLong(1, "id"));
        }

      }
    }
    return retMap;
  }
}
