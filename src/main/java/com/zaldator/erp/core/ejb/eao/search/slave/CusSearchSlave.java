/*
 * Shapes customer lookups. For salesCus and approvedSalesCus, beforeDatalookup requests cusacc
 * terms, currency, staff with dept and virdept, remcus terms, smth and ship code. afterDatalookup
 * then blanks the staff block on rows whose staff is expired and copies the remcus i18nField to a
 * plain column. The clearing step addresses the staff, dept and virdept columns by the same name
 * strings used in the request, so the two lists must stay in step. The cushp, cusConsLoc and
 * salesMan searches only gain extra columns.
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

@Stateless(name = "ce01_core/CusSearchSlave")
@Local(SearchSlave.class)
public class CusSearchSlave extends SearchSlaveAdapter {

	@Override
	public void afterDatalookup(SearchResult result, StParameter param) {
		String searchName = param.getStSearch();

		if (MacUtil.isIn(searchName, "salesCus", "approvedSalesCus")) {
			String staffName = "salesCus.staffId.staff.";
			String deptName = staffName + "dept.dept.";
			String virDeptName = staffName + "virDeptId.virdept.";

			SqlTable myTable = result.getResultTable();

			for (int rec = 1; rec <= myTable.size(); rec++) {
				// A row is cleared only when it has a non-zero staff id and that staff is flagged
				// expired; rows without staff are left alone. For example, staff id 42 with
				// expired true nulls ten columns: four staff, three dept and three virdept.
				if (myTable.getLong(rec, staffName + "id") != 0l && myTable.getBoolean(rec, staffName + "expired")) {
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

					// desc__lang is nulled only when the result carries that column.
					if (myTable.isFieldExist(staffName + "desc__lang")) {
						myTable.setValue(rec, staffName + "desc__lang", null);
					}
				}
			}

			// Copies the remcus i18nField under the plain name i18nField. This column is requested
			// in beforeDatalookup, under salesCus for both searches.
			myTable.addDupCol("salesCus.id.remcus.i18nField","i18nField");

		}
	}

	@Override
	public void beforeDatalookup(StParameter param) {
		if (MacUtil.isIn(param.getStSearch(), "salesCus", "approvedSalesCus")) {
			param.addExtraField("salesCus.qcRequired");
			// These columns come from cusacc, reached through salesCus.id.
			String acc = "salesCus.id.cusacc.";
			param.addExtraField(acc + "cp");
			param.addExtraField(acc + "method");
			param.addExtraField(acc + "monthlyOption");
			param.addExtraField(acc + "hpSetting");
			param.addExtraField(acc + "aInvMonth");
			param.addExtraField(acc + "installNo");
			param.addExtraField(acc + "dayOfMonth");
			param.addExtraField(acc + "monthlyEnd");

			String curName = "salesCus.id.cusacc.curId.cur.";
			param.addExtraField(curName + "id");
			param.addExtraField(curName + "code");
			param.addExtraField(curName + "desc");
			param.addExtraField(curName + "sym");

			// These staff, dept and virdept names must match the ones cleared in afterDatalookup,
			// because that step finds the columns by the same strings.
			String staffName = "salesCus.staffId.staff.";
			param.addExtraField(staffName + "id");
			param.addExtraField(staffName + "code");
			param.addExtraField(staffName + "desc");
			param.addExtraField(staffName + "expired");

			String deptName = staffName + "dept.dept.";
			param.addExtraField(deptName + "id");
			param.addExtraField(deptName + "code");
			param.addExtraField(deptName + "desc");

			String virDeptName = staffName + "virDeptId.virdept.";
			param.addExtraField(virDeptName + "id");
			param.addExtraField(virDeptName + "code");
			param.addExtraField(virDeptName + "desc");

			String remName = "salesCus.id.remcus.";
			param.addExtraField(remName + "tradeTerm");
			param.addExtraField(remName + "payTerm");
			param.addExtraField(remName + "packing");
			param.addExtraField(remName + "shipMark");
			param.addExtraField(remName + "i18nField");

			String smthName = "salesCus.id.remcus.smthId.smth.";
			param.addExtraField(smthName + "id");
			param.addExtraField(smthName + "code");
			param.addExtraField(smthName + "desc");

			param.addExtraField("salesCus.id.cusship.shipCode");

		} else if (param.getStSearch().equals("cushp")) {
			param.addExtraField("cushp.itemNo");

		} else if (param.getStSearch().equals("cusConsLoc")) {
			param.addExtraField("cusConsLoc.locId");
			param.addExtraField("cusConsLoc.locId.loc.i18nField");

		} else if (param.getStSearch().equals("salesMan")) {
			param.addExtraField("salesMan.hId");

		}

	}

}
