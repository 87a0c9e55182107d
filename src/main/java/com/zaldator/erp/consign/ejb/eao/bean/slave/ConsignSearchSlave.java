/*
 * Shapes the consignment lookups around the generic search, keyed by the lookup type from
 * param.getStSearch(). beforeDatalookup adds the extra columns each type needs, and
 * afterDatalookup reshapes the rows that come back. The two methods share only the type string and
 * the column paths built from it. The customer's group company column is copied under a plain name
 * after the lookup, so beforeDatalookup must request it first.
 */
package com.zaldator.erp.consign.ejb.eao.bean.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_consign/ConsignSearchSlave")
@Local(SearchSlave.class)
public class ConsignSearchSlave extends SearchSlaveAdapter {

  @Override
  public void afterDatalookup(SearchResult result, StParameter param) {
    String stSearch = param.getStSearch();
    String[] fields = null;
    // stSearch must not be null, since equals is called on it. Only the note and order
    // reference-code lookups set fields; every other type leaves it null and skips the distinct
    // step.
    if (stSearch.equals("consignCdnRefCode") || stSearch.equals("consignCoRefCode"))
      fields = new String[] {"hId", "refCode", "proId"};

    // An empty result table leaves the result as it is, so totalRows keeps the lookup's own count.
    if (!ListLib.isEmptyArray(fields) && !MacSqlTableLib.isEmptyTable(result.getResultTable())) {
      // Rows are cut to one per distinct hId, refCode and proId combination, and ids are
      // renumbered from 1: three distinct rows get ids 1, 2 and 3, and the total follows that
      // reduced size.
      SqlTable data = MacSqlTableLib.selectDistinctTable(result.getResultTable(), fields, true);
      for (int rec = 1; rec <= data.size(); rec++)
        data.setValue(rec, "id", rec);
      result.setResultTable(data);
      result.setTotalRows(data.size());
    }

    if (MacUtil.isIn(stSearch,
        new String[] {"consignMultico", "consignMulticdn", "consignMulticsr"})) {
      // This needs the path that beforeDatalookup requested for the same type; for
      // "consignMultico", the column "consignMultico.cusId.cus.groupCoId" is also offered as
      // groupCoId.
      result.getResultTable().addDupCol(stSearch + ".cusId.cus.groupCoId", "groupCoId");
    }
  }

  @Override
  public void beforeDatalookup(StParameter param) {
    String stSearch = param.getStSearch();
    if (MacUtil.isIn(stSearch,
        new String[] {"consignMultico", "consignMulticdn", "consignMulticsr"})) {
      param.addExtraField("viewCode");
      param.addExtraField("cusId");
      param.addExtraField("curId");
      param.addExtraField("code");
      param.addExtraField("rate");
      param.addExtraField("flowTypeId");
      param.addExtraField("completed");
      param.addExtraField("staffId");
      param.addExtraField("cnDeptId");
      param.addExtraField("manId");
      param.addExtraField("position");
      param.addExtraField("virDeptId");

      // Joined columns are addressed as lookup type, then the header field, then the joined table
      // and column, so every path carries the current lookup name.
      param.addExtraField(stSearch + ".cusId.cus.id");
      param.addExtraField(stSearch + ".cusId.cus.code");
      param.addExtraField(stSearch + ".cusId.cus.groupCoId");

      param.addExtraField(stSearch + ".curId.cur.id");
      param.addExtraField(stSearch + ".curId.cur.code");
      param.addExtraField(stSearch + ".curId.cur.desc");

      param.addExtraField(stSearch + ".flowTypeId.bsFLowType.id");
      param.addExtraField(stSearch + ".flowTypeId.bsFLowType.code");
      param.addExtraField(stSearch + ".flowTypeId.bsFLowType.desc");

      param.addExtraField(stSearch + ".staffId.staff.id");
      param.addExtraField(stSearch + ".staffId.staff.code");
      param.addExtraField(stSearch + ".staffId.staff.desc");

      param.addExtraField(stSearch + ".cnDeptId.dept.id");
      param.addExtraField(stSearch + ".cnDeptId.dept.code");
      param.addExtraField(stSearch + ".cnDeptId.dept.desc");

      param.addExtraField(stSearch + ".virDeptId.virdept.id");
      param.addExtraField(stSearch + ".virDeptId.virdept.code");
      param.addExtraField(stSearch + ".virDeptId.virdept.desc");

      param.addExtraField(stSearch + ".manId.cust.man");

      // Packing and shipping mark are requested for order and note headers but not return headers;
      // the footer branch keeps the same split.
      if (MacUtil.isIn(stSearch, new String[] {"consignMultico", "consignMulticdn"})) {
        param.addExtraField("packing");
        param.addExtraField("shipMark");
      }
    } else if (MacUtil.isIn(stSearch,
        new String[] {"consignCofooter", "consignCdnfooter", "consignCsrfooter"})) {
      param.addExtraField("proId");
      param.addExtraField("lot");
      param.addExtraField("hId");
      param.addExtraField("unitId");
      param.addExtraField("completed");

      param.addExtraField(stSearch + ".unitId.price.id");
      param.addExtraField(stSearch + ".unitId.price.unitId.unit.code");

      // The type minus its "footer" suffix names the header. "consignCdnfooter" gives
      // "consignCdn", so the path reads "consignCdnfooter.hId.multiconsignCdn.id". Only names
      // containing "footer" reach this line, so indexOf never gives -1 here.
      String multiStr = stSearch.substring(0, stSearch.indexOf("footer"));
      param.addExtraField(stSearch + ".hId.multi" + multiStr + ".id");
      param.addExtraField(stSearch + ".hId.multi" + multiStr + ".flowTypeId");
      param.addExtraField(stSearch + ".hId.multi" + multiStr + ".virDeptId");

      if (MacUtil.isIn(stSearch, new String[] {"consignCofooter", "consignCdnfooter"})) {
        param.addExtraField("packing");
        param.addExtraField("shipMark");
      }

      if (MacUtil.isIn(stSearch, new String[] {"consignCdnfooter"})) {
        param.addExtraField(stSearch + ".proId.proco.inventoryItem");
      }
    } else if ("consignCoRefCode".equals(param.getStSearch())) {
      param.addExtraField("proId");
      param.addExtraField("lot");
      param.addExtraField("consignCofooter.proId.pro.id");
      param.addExtraField("hId");
      param.addExtraField("consignCofooter.hId.consignMultico.id");
    } else if ("consignCdnRefCode".equals(param.getStSearch())) {
      param.addExtraField("proId");
      param.addExtraField("lot");
      param.addExtraField("consignCdnfooter.proId.pro.id");
      param.addExtraField("hId");
      param.addExtraField("consignCdnfooter.hId.consignMulticdn.id");
    } else if ("consignCsrRefCode".equals(param.getStSearch())) {
      param.addExtraField("proId");
      param.addExtraField("lot");
      param.addExtraField("consignCsrfooter.proId.pro.id");
      param.addExtraField("hId");
      param.addExtraField("consignCsrfooter.hId.consignMulticsr.id");
    }
  }

}
