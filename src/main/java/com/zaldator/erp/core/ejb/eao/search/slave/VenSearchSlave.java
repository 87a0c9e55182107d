/*
 * Adjusts vendor searches: salesVen and approvedSalesVen on both sides of the lookup, and venhp
 * and venContact only before it. For the two salesVen searches, beforeDatalookup requests extra
 * columns under salesVen: account, currency, staff with its dept and virDeptId groups, and remark
 * fields. afterDatalookup then blanks the staff and both department groups on every row whose
 * staff is marked expired. The column prefixes in the two methods must stay in step, since
 * afterDatalookup reads columns that only beforeDatalookup asks for.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.share.util.MacUtil;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_core/VenSearchSlave")
@Local(SearchSlave.class)
public class VenSearchSlave extends SearchSlaveAdapter {

  @Override
  public void afterDatalookup(SearchResult result, StParameter param) {
    String searchName = param.getStSearch();

    // Only the two salesVen searches get after-lookup work. venhp and venContact are returned
    // unchanged.
    if (MacUtil.isIn(searchName, new String[]{"salesVen", "approvedSalesVen"})) {
      String staffName = "salesVen.staffId.staff.";
      String deptName = staffName + "dept.dept.";
      String virDeptName = staffName + "virDeptId.virdept.";
      SqlTable myTable = result.getResultTable();
      for (int rec = 1; rec <= myTable.size(); rec++) {
        // Only rows with a nonzero staff id and expired set are cleared. A row with staff id 0 is
        // left as is, even if expired reads true.
        if (myTable.getLong(rec, staffName + "id") != 0 && myTable.getBoolean(rec, staffName + "expired")) {
          // The whole group is nulled, including the dept and virDeptId columns, so no partial
          // staff reference stays on the row.
          myTable.setValue(rec, staffName + "id", null);
          myTable.setValue(rec, staffName + "code", null);
          myTable.setValue(rec, staffName + "desc", null);
          myTable.setValue(rec, staffName + "expired", null);
          myTable.setValue(rec, deptName + "id", null);
          myTable.setValue(rec, deptName + "code", null);
          myTable.setValue(rec, deptName + "desc", null);
          myTable.setValue(rec, virDeptName + "id", null);
          myTable.setValue(rec, virDeptName + "code", null);
          myTable.setValue(rec, virDeptName + "desc", null);
          // desc__lang is cleared only when present, since it is not among the fields
          // beforeDatalookup adds and may be absent from the table.
          if (myTable.isFieldExist(staffName + "desc__lang")) {
            myTable.setValue(rec, staffName + "desc__lang", null);
          }
        }
      }
      // The remark's i18n field is copied into a plain i18nField column, from the column that
      // beforeDatalookup requests under salesVen for both searches.
      myTable.addDupCol("salesVen.id.remven.i18nField", "i18nField");
    }
  }

  @Override
  public void beforeDatalookup(StParameter param) {
    if (MacUtil.isIn(param.getStSearch(), new String[]{"salesVen", "approvedSalesVen"})) {
      param.addExtraField("salesVen.qcRequired");
      String acc = "salesVen.id.venacc.";
      param.addExtraField(acc + "cp");
      param.addExtraField(acc + "method");
      param.addExtraField(acc + "monthlyOption");
      param.addExtraField(acc + "hpSetting");
      param.addExtraField(acc + "aInvMonth");
      param.addExtraField(acc + "installNo");
      param.addExtraField(acc + "dayOfMonth");
      param.addExtraField(acc + "monthlyEnd");
      // Currency columns are reached through the account's curId, so they share the venacc path.
      String curName = "salesVen.id.venacc.curId.cur.";
      param.addExtraField(curName + "id");
      param.addExtraField(curName + "code");
      param.addExtraField(curName + "desc");
      param.addExtraField(curName + "sym");

      String staffName = "salesVen.staffId.staff.";
      param.addExtraField(staffName + "id");
      param.addExtraField(staffName + "code");
      param.addExtraField(staffName + "desc");
      // expired is what afterDatalookup checks to decide which rows to clear, so it must be
      // requested here.
      param.addExtraField(staffName + "expired");

      String cnDeptName = staffName + "dept.dept.";
      param.addExtraField(cnDeptName + "id");
      param.addExtraField(cnDeptName + "code");
      param.addExtraField(cnDeptName + "desc");

      String virDeptName = staffName + "virDeptId.virdept.";
      param.addExtraField(virDeptName + "id");
      param.addExtraField(virDeptName + "code");
      param.addExtraField(virDeptName + "desc");

      String remName = "salesVen.id.remven.";
      param.addExtraField(remName + "tradeTerm");
      param.addExtraField(remName + "payTerm");
      param.addExtraField(remName + "packing");
      param.addExtraField(remName + "shipMark");
      param.addExtraField(remName + "i18nField");
      // The smth columns hang off the remark's smthId.
      String smthName = remName + "smthId.smth.";
      param.addExtraField(smthName + "id");
      param.addExtraField(smthName + "code");
      param.addExtraField(smthName + "desc");

    } else if(param.getStSearch().equals("venhp")) {
      // venhp and venContact each need only one extra column.
      param.addExtraField("venhp.itemNo");
    } else if(param.getStSearch().equals("venContact")) {
      param.addExtraField("vent.hId");
    }
  }
}
