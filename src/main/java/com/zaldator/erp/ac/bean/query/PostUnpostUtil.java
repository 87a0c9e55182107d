/*
 * Loads vouchers for a post or unpost view. The filter JSON becomes search conditions, and fixed
 * conditions are added for beId, post status, non-reverse entries and the data source. A search
 * chosen by the data source is then run with a fixed list of extra fields. The post-unpost EJB
 * reports which vouchers touch adjustment accounts or deposits, and two added Boolean columns flag
 * those rows before the rows are reordered. The method returns null when filterData is empty, the
 * global setting table is missing or empty, or the search finds no rows.
 */
package com.zaldator.erp.ac.bean.query;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.erp.ac.share.interfaces.local.PostUnpostLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PostUnpostUtil {

  public static SqlTable loadPostUnpost(long beId, long uId, boolean isPosted, String filterData) {
    // Uses "jl" as the default data source.
    return loadPostUnpost(beId, uId, isPosted, filterData, "jl");
  }

  public static SqlTable loadPostUnpost(long beId, long uId, boolean isPosted, String filterData,
                                        String jlDataSource) {
    FilterGroupDto voucherFilterData = null;
    // An empty filter gives null at once, so the filter is required to get any rows.
    if (!StringLib.isEmpty(filterData)) {
      SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
      // The global setting table only gates the search; none of its values are read.
      if (beFile != null && beFile.size() > 0) {
        voucherFilterData = JSON.parseObject(filterData, FilterGroupDto.class);

        List<FormatCond> conds = StLookupLib.filter2Cond(voucherFilterData);
        // filter2Cond may return null. An empty list replaces it so that the fixed conditions
        // below can still be added.
        if (conds == null) {
          conds = new ArrayList<>();
        }
        conds.add(ErpQueryUtil.simpleCond("beId", "=", beId + ""));

        // isPosted true selects "P" and false selects "U".
        conds.add(ErpQueryUtil.simpleCond("postStatus", "=", isPosted ? "P" : "U"));
        // not reverse
        conds.add(ErpQueryUtil.simpleCond("reverse", "=", "0"));
        // not stock voucher if jl, extjl
        if (MacUtil.isIn(jlDataSource, new String[]{"jl", "extjl"})) {
          conds.add(ErpQueryUtil.simpleCond("isStock", "=", "0"));
        }
        //not yearEndVoucher
        if (MacUtil.isIn(jlDataSource, new String[]{"jl"})) {
          conds.add(ErpQueryUtil.simpleCond("voucherType", "!=", "yearEndVoucher"));
        }

        List<String> extraFields = ListLib.newList();
        extraFields.add("code");
        extraFields.add("ce01Module");
        extraFields.add("doctypeId");
        extraFields.add("staffId");
        extraFields.add("postStatus");
        extraFields.add("sTranId");
        extraFields.add("batchNo");
        extraFields.add("accdfId");
        extraFields.add("status");
        extraFields.add("sumJLId");

        // jlDataSource must not be null here, because equals is called on it.
        if (jlDataSource.equals("jl")) {
          extraFields.add("voucher.accdfId.mainaccdf.code");
          extraFields.add("voucher.accdfId.mainaccdf.desc");
        } else if (jlDataSource.equals("extjl")) {
          extraFields.add("extvoucher.accdfId.mainaccdf.code");
          extraFields.add("extvoucher.accdfId.mainaccdf.desc");
        }

        if (conds != null) {
          // Any data source other than extjl or acBudget falls back to voucherWithAccess, which is
          // the same value the jl branch sets.
          String stSearch = "voucherWithAccess";
          if(jlDataSource.equals("jl")) {
            stSearch = "voucherWithAccess";
          } else if(jlDataSource.equals("extjl")) {
            stSearch = "extjlWithAccess";
          }else if(jlDataSource.equals("acBudget")) {
            stSearch = "acBudgetWithAccess";
          }
          SqlTable voucherInfo = ErpQueryUtil
              .searchWsData(beId, stSearch,
                  extraFields, conds);
          if (voucherInfo != null && voucherInfo.size() > 0) {
            // Flags are set true only on matching rows, so rows with no match keep the added
            // field's default.
            voucherInfo.addField(new SqlTableField("incAdjAcc", Boolean.class));
            voucherInfo.addField(new SqlTableField("isDepo", Boolean.class));
            Map<String, List<String>> voucherMap = checkVoucherInfo(voucherInfo, jlDataSource);
            if (voucherMap != null) {
              // The map must hold both keys; a missing key leaves a null list, and contains then
              // throws NullPointerException.
              List<String> adjList = voucherMap.get("adjList");
              List<String> depoList = voucherMap.get("depoList");

              for (int rec = 1; rec <= voucherInfo.size(); rec++) {
                String voucherType = voucherInfo.getValueStr(rec, "ce01Module");
                long voucherId = voucherInfo.getLong(rec, "id");
                long sTranId = voucherInfo.getLong(rec, "sTranId");

                // Adjustment keys use the voucher id and deposit keys use sTranId. A row with
                // ce01Module X, id 42 and sTranId 9 matches "X^v^42" in adjList and "X^v^9" in
                // depoList.
                if (adjList.contains(voucherType + "^v^" + voucherId)) {
                  voucherInfo.setValue(rec, "incAdjAcc", true);
                }
                if (depoList.contains(voucherType + "^v^" + sTranId)) {
                  voucherInfo.setValue(rec, "isDepo", true);
                }
              }
            }

            // Reordering runs after flagging. The flags are set by row index, so this order keeps
            // each flag on its own row.
            MacSqlTableLib.changeOrder(voucherInfo, new String[]{"ce01Module", "tDate"});
            return voucherInfo;
          }
        }
      }
    }
    return null;
  }

  public static Map<String, List<String>> checkVoucherInfo(SqlTable voucherTable) {
    return checkVoucherInfo(voucherTable, "jl");
  }

  /**
   * Returns null when the EJB is unavailable, and loadPostUnpost then skips flagging entirely.
   */
  public static Map<String, List<String>> checkVoucherInfo(SqlTable voucherTable,
                                                           String jlDataSource) {
    Map<String, List<String>> adjList = null;
    PostUnpostLocal instance = AcEJBLib.getPostUnpostEJB();
    if (instance != null) {
      adjList = instance.checkVoucherInfo(voucherTable, jlDataSource);
    }
    return adjList;
  }

}
