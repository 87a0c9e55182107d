/*
 * Fills selected lines of a consignment document from their source documents, following the
 * business-flow rule for the target and source types. For consignment footer sources, it builds a
 * product table from the selected lines. It then loads source lines, remarks, headers and lot
 * numbers through the consignment EJB and hands them to the trading helper to copy, before
 * finishing consignment-only fields. Any other source lookup goes to the trading module's own
 * fillinSourceInfo. Nothing happens unless the first header row has a non-zero beId after
 * resetBeId.
 */
package com.zaldator.erp.consign.ejb.util;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.consign.share.interfaces.local.ConsignLocal;
import com.zaldator.erp.consign.share.lib.ConsignEJBLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ejb.util.bsflow.TrdgGenBsFlowRecoredUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.LotnoUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsignGenBsFlowRecoredUtil {

  public static void fillinSourceInfo(SqlEntity myEntity, String remTableName,
      SqlTable remTable, String mainFooterName, SqlTable mainFooter, String sourceType,
      List<Integer> recList, JSONObject jsonParam) {

    String tranType = myEntity.getModuleType();
    SqlTable mainTable = myEntity.getMainData();

    TrdgGenBsFlowRecoredUtil.resetBeId(mainTable, mainFooter, tranType, sourceType, recList);
    long beId = mainTable.getLong(1, "beId");
    // A zero business entity leaves the document untouched, remarks included.
    if (beId == 0)
      return;

    List<SqlTable> results = null;
    SqlTable sourceTable = null;
    SqlTable sourceMainTable = null;
    SqlTable sourceRemTable = null;
    SqlTable sourceLotnoTable = null;

    BsFlowItem bsItem = BsFlowUtil.getBsFlowItem(tranType, sourceType);
    if (bsItem != null) {
      String lookupType = bsItem.getKeyLookupType();
      if (MacUtil.isIn(lookupType,
          new String[] {"consignCofooter", "consignCdnfooter", "consignCsrfooter"})) {
        SqlTable proTable = TrdgGenBsFlowRecoredUtil.genProSourceTable(mainFooter, recList);
        // With no product rows there is nothing to look up, and the method returns before remarks
        // are copied.
        if (proTable == null || proTable.size() == 0)
          return;
        // The flag is inverted from the rule: loading outstanding quantities sends loadAll 0, and
        // otherwise 1.
        int loadAll = bsItem.isLoadOutstanding() ? 0 : 1;

        int loadGpCoData = MacUtil.isDefaultLoadGroupCo(beId) ? 1 : 0;
        long uId = 0;
        UserDto user = CawContext.getUser();
        if (user != null)
          uId = user.getUid();
        long tranId = mainTable.getLong(1, "id");
        long curId = mainTable.getLong(1, "curId");
        String tDate = DateLib.dateToString((Date) mainTable.getValue(1, "tDate"));

        ConsignLocal salesEJB = ConsignEJBLib.getConsignEJB();
        if (salesEJB != null) {
          long cusId = mainTable.getLong(1, "cusId");
          results = salesEJB.getConsFooter(beId, uId, lookupType, proTable, cusId, curId, tDate,
              tranId, tranType, loadAll, loadGpCoData);
          // The list is read by position and needs at least five tables once non-empty. They are 0
          // source lines, 2 remarks, 3 source headers and 4 lot numbers, which are recalculated to
          // the entity's quantity decimals.
          if (results != null && results.size() > 0) {
            sourceTable = results.get(0);
            sourceRemTable = results.get(2);
            sourceMainTable = results.get(3);

            sourceLotnoTable = LotnoUtil.reCalcLotnoInfo(results.get(4),
                TradeUtil.getQtyDecimal(beId));
          }
        }

        if (sourceTable != null && sourceTable.size() > 0) {
          // A return takes its delivery's locations the other way round, as its screen does: an
          // empty header's from the delivery's header, a line's where the type of the location it
          // takes is allowed ("0" allows every type), else the header's.
          if ("consignCsr".equals(tranType)) {
            for (int rec : sourceMainTable) {
              Object locId = sourceMainTable.getValue(rec, "locId");
              sourceMainTable.setValue(rec, "locId", sourceMainTable.getValue(rec, "alocId"));
              sourceMainTable.setValue(rec, "alocId", locId);
            }
            TrdgGenBsFlowRecoredUtil.assignBasicField(mainTable, 1, sourceMainTable, 1,
                List.of("locId", "alocId"));
            String locTypeList = TradeUtil.getLocTypeIdList(beId, tranType);
            // locTypeList loses its spaces and is wrapped in commas so the test matches whole ids.
            // For "1, 3", the text ",1,3," contains ",3," but not ",13,", so a location of type 13
            // falls back to the header's.
            for (int rec : sourceTable) {
              // The new locId comes from the original alocId and is kept aside until alocId is
              // overwritten; reading it afterwards would pick up the replaced value.
              Object locId = sourceTable.getLong(rec, "alocId") != 0 && (locTypeList.equals("0")
                  || ("," + locTypeList.replace(" ", "") + ",").contains("," + sourceTable.getLong(rec, "alocTypeId") + ","))
                      ? sourceTable.getValue(rec, "alocId") : mainTable.getValue(1, "locId");
              sourceTable.setValue(rec, "alocId", sourceTable.getLong(rec, "locId") != 0 && (locTypeList.equals("0")
                  || ("," + locTypeList.replace(" ", "") + ",").contains("," + sourceTable.getLong(rec, "locTypeId") + ","))
                      ? sourceTable.getValue(rec, "locId") : mainTable.getValue(1, "alocId"));
              sourceTable.setValue(rec, "locId", locId);
            }
          }
          TrdgGenBsFlowRecoredUtil.assignedData(bsItem, results, sourceMainTable, sourceTable,
              sourceLotnoTable, myEntity, mainTable, mainFooter, recList, mainFooterName, tranType,
              sourceType);
          // A consignment document's lines get their amounts and their order here, as the
          // screens' line lookups give them (a trading document's in assignModuleField).
          if (MacUtil.matchAppModuleItself(tranType, "ce01_consign")) {
            // Source rows are keyed by reference key, and footer rows are found by source key;
            // when two source rows share a key, the later one wins.
            Map<String, Integer> sourceRecs = new HashMap<>();
            for (int sourceRec : sourceTable)
              sourceRecs.put(TrdgGenBsFlowRecoredUtil.getRefKey(sourceTable, sourceRec), sourceRec);
            // An order source keeps its id and lot as orderId and lot, while other sources use
            // coId and coLot.
            boolean fromOrder = "consignCo".equals(sourceType);
            for (int rec : recList) {
              // Every selected line is recalculated even without a matching source row; only coId
              // and coLot need a match.
              TrdgGenBsFlowRecoredUtil.efe_calc_a_mainfooter_up(beId, tranType, mainFooter, rec);
              Integer sourceRec = sourceRecs.get(TrdgGenBsFlowRecoredUtil.getSourceKey(mainFooter, rec));
              if (sourceRec != null) {
                TrdgGenBsFlowRecoredUtil.assignField(mainFooter, rec, "coId", sourceTable, sourceRec,
                    fromOrder ? "orderId" : "coId");
                TrdgGenBsFlowRecoredUtil.assignField(mainFooter, rec, "coLot", sourceTable, sourceRec,
                    fromOrder ? "lot" : "coLot");
              }
            }
          }
        }
        // Remarks are copied whenever both tables exist, even when no source lines came back.
        if (remTable != null && sourceRemTable != null) {
          TrdgGenBsFlowRecoredUtil.assignRemarks(remTableName, remTable, sourceRemTable);
        }
      } else {
        TrdgGenBsFlowRecoredUtil.fillinSourceInfo(myEntity, remTableName, remTable, mainFooterName,
            mainFooter, sourceType, recList, jsonParam);
      }
    }

  }
}
