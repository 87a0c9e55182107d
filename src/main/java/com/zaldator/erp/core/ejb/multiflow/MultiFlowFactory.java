/*
 * Fills exchange rates and default contacts on ERP tables, and trims multi-flow rows by business
 * entity. The run method and resetCurrency follow the same rule. A currency equal to the entity's
 * domestic currency gets rate 1. Any other currency gets the openRate that getRate returns for the
 * transaction date. The fixMultiFlowTable overloads all end in the List version, which deletes
 * rows in place.
 */
package com.zaldator.erp.core.ejb.multiflow;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.share.interfaces.MultiFlowHandler;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MultiFlowFactory implements MultiFlowHandler {

  @Override
  public CheckMsg run(SqlEntity sourceEntity, SqlEntity tarEntity) {
    // need set rate in EJB
    SqlTable mainTable = tarEntity.getMainData();
    // Both fields must exist, otherwise the target is left untouched. Only row 1 of the main table
    // is read and written.
    if(mainTable.isFieldExist("curId") && mainTable.isFieldExist("rate")){
      // The current date is the fallback when the table has no tDate field.
      Date tDate = DateLib.getCurDate();
      if(mainTable.isFieldExist("tDate")){
        tDate = (Date)mainTable.getValue(1, "tDate");
      }
      long beId = mainTable.getLong(1, "beId");
      long curId = mainTable.getLong(1, "curId");

      if(MacUtil.getDomCurId(beId) == curId){
        mainTable.setValue(1, "rate", 1);
      } else{
        // The lookup converts from the record's currency into the domestic currency of beId, using
        // the date formatted as a string.
        SqlTable rateInfo =
            MacEJBLib.getQueryEJB().getRate(CawContext.getUser().getUid(), curId,
                MacUtil.getDomCurId(beId), DateLib.dateToString(tDate));

        // When no rate is found, rate keeps whatever value it already had.
        if(rateInfo != null && rateInfo.size() > 0 ){
          mainTable.setValue(1, "rate", rateInfo.getValue(1, "openRate"));
        }
      }
    }
    // The method returns null in every case, so it never reports a check message.
    return null;
  }

  /**
   * Does nothing unless refField, manId and position all exist and the referenced id on row 1 is
   * nonzero. The query picks the table by isCus and takes the row with matching hId and `default`
   * = 1. If no such row exists, manId is reset to 0 and position to "".
   */
  public static void assignContact(boolean isCus, SqlTable mainTable, String refField){
    if(mainTable.isFieldExist(refField) && mainTable.isFieldExist("manId") && mainTable.isFieldExist("position")){
      long refId = mainTable.getLong(1, refField);
      if(refId != 0){
        String tableName = isCus ? "cust" : "vent";
        StringBuilder sb = new StringBuilder();
        sb.append(" select id, man, position");
        sb.append(" from " + tableName);
        sb.append(" where hId = "+refId);
        sb.append(" and `default` = 1");

        SqlTable myTable = CawDs.getResult(sb.toString());
        if(myTable != null && myTable.size() > 0){
          mainTable.setValue(1, "manId", myTable.getValue(1, "id"));
          mainTable.setValue(1, "position", myTable.getValue(1, "position"));
        } else{
          mainTable.setValue(1, "manId", 0);
          mainTable.setValue(1, "position", "");
        }
      }
    }
  }

  public static Map<Long, Double> resetCurrency(SqlTable myTable, long beId, Date tDate, Map<Long, Double> rateMap){
    return resetCurrency(myTable, beId, tDate, "curId", "rate",rateMap);
  }

  /**
   * rateMap works as a cache across rows and calls, and it is returned so callers can pass it to
   * the next call. For example, two rows in currency 3 query the rate once, and the second row is
   * served from the map. A currency with no rate found is not cached, so it is looked up again for
   * each row.
   */
  public static Map<Long, Double> resetCurrency(SqlTable myTable, long beId, Date tDate, String curField, String rateField, Map<Long, Double> rateMap){
    for(int rec = 1; rec<=myTable.size(); rec++){
      long curId = myTable.getLong(rec, curField);
      if(rateMap.containsKey(curId)){
        myTable.setValue(rec, rateField, rateMap.get(curId));
      } else if( MacUtil.getDomCurId(beId) == curId ){
        myTable.setValue(rec, rateField, 1);
        rateMap.put(curId, 1.0);
      } else {
        SqlTable rateInfo = MacEJBLib.getQueryEJB().getRate(CawContext.getUser().getUid(),
            curId, MacUtil.getDomCurId(beId), DateLib.dateToString(tDate));

        if (rateInfo != null && rateInfo.size() > 0) {
          myTable.setValue(rec, rateField, rateInfo.getValue(1, "openRate"));
          rateMap.put(curId, rateInfo.getDouble(1,"openRate"));
        }
      }
    }
    return rateMap;
  }

  public static void fixMultiFlowTable(long beId, SqlTable multiFlowTable){
    List<Long> beIds = new ArrayList<>();
    beIds.add(beId);
    fixMultiFlowTable(beIds, multiFlowTable);
  }

  public static void fixMultiFlowTable(SqlTable flowBeTable, SqlTable multiFlowTable){
    fixMultiFlowTable(flowBeTable, "multiFlowSrcBeId", multiFlowTable);
  }

  /**
   * Collects the distinct nonzero values of beField. For example, the values 5, 0, 5 and 7 give
   * [5, 7].
   */
  public static void fixMultiFlowTable(SqlTable flowBeTable, String beField,  SqlTable multiFlowTable){
    List<Long> beIds = new ArrayList<>();
    for(int rec = 1; rec<=flowBeTable.size(); rec++){
      long beId = flowBeTable.getLong(rec, beField);
      if(beId == 0 || beIds.contains(beId)){
        continue;
      }
      beIds.add(beId);
    }

    fixMultiFlowTable(beIds, multiFlowTable);
  }

  public static void fixMultiFlowTable(List<Long> beIds, SqlTable multiFlowTable){
    // An empty list returns early, so no rows are removed at all rather than every row.
    if(beIds == null || beIds.size() == 0 )
      return;

    if(multiFlowTable == null || multiFlowTable.size() == 0)
      return;

    // drop rows whose target business entity is not among the given ones
    ITableDelete delete = new TableDeleteAdapter(multiFlowTable) {
      @Override
      public boolean condition() {
        // With beIds [5, 7], a row whose tarBeId is 9 meets the condition and is dropped, while a
        // row with 5 stays.
        return !beIds.contains(multiFlowTable.getLong(srcRow, "tarBeId"));
      }
    };
    delete.action();
  }
}
