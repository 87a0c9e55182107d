/*
 * Fills in customer details on quotation search rows that have only a prospect. beforeDatalookup
 * asks the search to also fetch the prospect id, and for "qufooter" also the header's customer and
 * prospect ids, so that afterDatalookup can read them. After the lookup, each row with no customer
 * but with a prospect gets getCusTable's first unexpired linked customer, and that customer's id,
 * code and description are written into the row. The description comes from the i18n JSON when
 * customer descriptions are translated, and from the plain desc column otherwise.
 */
package com.zaldator.erp.crmtrdg.ejb.bean.search.slave;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.share.util.MacUtil;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_crmtrdg/MultiQuSearchSlave")
@Local(SearchSlave.class)
public class MultiQuSearchSlave extends SearchSlaveAdapter {

  /**
   * Only the "multiqu" and "qufooter" search ids are handled; any other id leaves the result
   * unchanged.
   */
  @Override
  public void afterDatalookup(SearchResult result, StParameter parameter) {

    String stSearch = parameter.getStSearch();
    if ("multiqu".equals(stSearch)) {
      SqlTable searchTable = result.getResultTable();
      if (searchTable != null) {

        for (int rec : searchTable) {

          long cusId = searchTable.getLong(rec, "cusId");
          long prospectId = searchTable.getLong(rec, "prospectId");
          // Only a row with cusId 0 and a non-zero prospectId, such as 0 and 57, triggers a
          // lookup; all other rows are left alone.
          if (cusId != 0 || prospectId == 0)
            continue;

          SqlTable cusTable = getCusTable(prospectId);
          // A prospect with no linked unexpired customer keeps its empty customer fields.
          if (cusTable == null || cusTable.size() <= 0)
            continue;

          // Row 1 is the single row that the query's limit allows.
          searchTable.setValue(rec, "cusId", cusTable.getValue(1, "id"));
          searchTable.setValue(rec, "multiqu.cusId.cus.code", cusTable.getValue(1, "code"));
          if (MessLib.isUseI18n("cus", "desc")) {
            JSONObject i18nObject = JSONObject.parseObject(cusTable.getString(1, "i18nField"));
            // When parsing gives null, the row keeps the id and code it was just given but gets no
            // description.
            if (i18nObject == null)
              continue;

            // The key is "desc_" plus the cached language, so "en" reads "desc_en"; a missing key
            // leaves the __lang column untouched.
            String srcFieldName = "desc_" + MacUtil.getCacheLang();
            if (i18nObject.containsKey(srcFieldName)) {
              searchTable.setValue(rec, "multiqu.cusId.cus.desc__lang",
                  i18nObject.getString(srcFieldName));
            }
          } else {
            searchTable.setValue(rec, "multiqu.cusId.cus.desc",
                cusTable.getValue(1, "desc"));
          }
        }
      }
    } else if ("qufooter".equals(stSearch)) {
      SqlTable searchTable = result.getResultTable();
      if (searchTable != null) {

        for (int rec : searchTable) {

          // Same steps as the "multiqu" branch, but the ids are read through the quotation header
          // (hId) and written to header-prefixed columns.
          long cusId = searchTable.getLong(rec, "qufooter.hId.multiqu.cusId");
          long prospectId =
              searchTable.getLong(rec, "qufooter.hId.multiqu.prospectId");
          if (cusId != 0 || prospectId == 0)
            continue;

          SqlTable cusTable = getCusTable(prospectId);
          if (cusTable == null || cusTable.size() <= 0)
            continue;

          searchTable.setValue(rec, "qufooter.hId.multiqu.cusId",
              cusTable.getValue(1, "id"));
          searchTable.setValue(rec,
              "qufooter.hId.multiqu.cusId.cus.code",
              cusTable.getValue(1, "code"));
          if (MessLib.isUseI18n("cus", "desc")) {
            JSONObject i18nObject = JSONObject.parseObject(cusTable.getString(1, "i18nField"));
            if (i18nObject == null)
              continue;

            String srcFieldName = "desc_" + MacUtil.getCacheLang();
            if (i18nObject.containsKey(srcFieldName)) {
              searchTable.setValue(rec,
                  "qufooter.hId.multiqu.cusId.cus.desc__lang",
                  i18nObject.getString(srcFieldName));
            }
          } else {
            searchTable.setValue(rec,
                "qufooter.hId.multiqu.cusId.cus.desc",
                cusTable.getValue(1, "desc"));
          }
        }
      }
    }
  }

  /**
   * The names added here must match the columns that afterDatalookup reads, so those values are
   * present even if the search layout does not show them.
   */
  @Override
  public void beforeDatalookup(StParameter parameter) {
    String stSearch = parameter.getStSearch();
    if ("multiqu".equals(stSearch))
      parameter.addExtraField("prospectId");
    else if ("qufooter".equals(stSearch)) {
      parameter.addExtraField("qufooter.hId.multiqu.cusId");
      parameter.addExtraField("qufooter.hId.multiqu.prospectId");
    }
  }

  /**
   * Picks the customer linked to the prospect with the lowest itemNo whose expired flag is 0, and
   * returns its id, code, desc and i18nField.
   */
  private SqlTable getCusTable(long prospectId) {
    StringBuilder sb = new StringBuilder();
    sb.append(" select b.id, b.code, b.desc, b.i18nField");
    sb.append(" from prospectlinkcus a, cus b");
    sb.append(" where a.cusId = b.id");
    sb.append(" and b.expired = 0");
    sb.append(" and a.hId =" + prospectId);
    sb.append(" order by a.itemNo");
    sb.append(" limit 1");
    return CawDs.getResult(sb.toString());
  }
}
