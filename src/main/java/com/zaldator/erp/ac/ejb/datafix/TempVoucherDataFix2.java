/*
 * Moves reversed POS vouchers generated in batch (maint rows with batchGen 1, reverse 1,
 * ce01Module 'pos' and isStock 0), together with their detailt rows, into actempvoucher and
 * actempvoucheracc. The rows are first snapshotted into suffixed tables. The details are then
 * copied and deleted, the headers are copied, the new detail rows are pointed at the new headers,
 * and headers with no t rows are deleted. Everything goes to runUpdate as one batch; an exception
 * is logged and 0 returned.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.Set;

public class TempVoucherDataFix2 extends DataFixAdapter {

	@Override
	public DataFix.RangeType getRange() {
		return DataFix.RangeType.After_Jboss_Sync;
	}

	@Override
	public int run() {
		int count = 0;
		try {
    		DdTable voucherDTable = CawGlobal.getDDTable("actempvoucher");
    		DdTable accDTable = CawGlobal.getDDTable("actempvoucheracc");
			StringBuilder sb = new StringBuilder();
			//POS rev Data
			//maint
			sb.append(" create table if not exists maint_219970 (index i_id(id))");
			sb.append(" as ");
			sb.append(" select * ");
			sb.append(" from maint ");
			sb.append(" where batchGen = 1 and reverse = 1 and ce01Module = 'pos' and isStock = 0;");
			//detailt
			sb.append(" create table if not exists detailt_219970");
			sb.append(" as ");
			sb.append(" select a.* ");
			sb.append(" from detailt a, maint_219970 b");
			sb.append(" where a.hId = b.id;");
			//update actempvoucheracc
			appendAccSql(sb, accDTable, "detailt");
			//update actempvoucher
			appendVoucherSql(sb, voucherDTable, "maint", "t", "accDF");
			count = CawDs.runUpdate(sb.toString());
		} catch (Exception e) {
			CawLog.error(e.getMessage());
		}
		return count;
	}

	/**
	 * Builds the column list from the actempvoucheracc dictionary minus id, accDFModule and
	 * postStatus, plus three footer columns for extdetailt or stkt. It then copies the snapshot
	 * rows with those columns and deletes the same ids from the live detail table.
	 */
	private void appendAccSql(StringBuilder sb, DdTable accDTable, String detailTableName) {
		//update actempvoucheracc
		String fieldStr = "";
		Set<String> fields = accDTable.getColumn().keySet();
		for (String fieldName : fields) {
			if (MacUtil.isIn(fieldName, new String[] { "id", "accDFModule", "postStatus" })
					|| (MacUtil.isIn(detailTableName, new String[] { "extdetailt", "stkt" })
							&& MacUtil.isIn(fieldName, new String[] { "faFooterId", "faFooterType", "reverse" }))) {
				continue;
			} else {
				if (!StringLib.isEmpty(fieldStr)) {
					fieldStr += ",";
				}
				fieldStr += fieldName;
			}
		}
		// @maxAccId marks the last acc id before this insert. The relinking update in
		// appendVoucherSql touches only ids above it, so this method must be appended first.
		sb.append(" set @maxAccId = (select ifnull(max(id), 0) from actempvoucheracc);");
		sb.append(" insert into actempvoucheracc(" + fieldStr + ")");
		sb.append(" select " + fieldStr);
		sb.append(" from " + detailTableName + "_219970");
		sb.append(";");
		sb.append(" delete from " + detailTableName);
		sb.append(" where id in (select a.id from " + detailTableName + "_219970 a)");
		sb.append(";");
	}

	/**
	 * The header insert keeps the source id in orgJLId and writes the given module constant into
	 * accDFModule. For a header with sumJLId 0 and rows in the footer table, sumJLId takes the
	 * source id, so header 42 gets 42.
	 */
	private void appendVoucherSql(StringBuilder sb, DdTable voucherDTable, String mainTableName, String footerTableName, String accDFModule) {
		//update actempvoucher
		String fieldStr = "";
		String valueStr = "";
		Set<String> fields = voucherDTable.getColumn().keySet();
		for (String fieldName : fields) {
			if (MacUtil.isIn(fieldName, new String[] { "id" })
					|| (MacUtil.isIn(mainTableName, new String[] { "extmaint", "mainstk" })
							&& MacUtil.isIn(fieldName, new String[] { "faFooterId", "faFooterType", "reverse", "postDate", "postUid" }))) {
				continue;
			} else {
				if (!StringLib.isEmpty(fieldStr)) {
					fieldStr += ",";
					valueStr += ",";
				}
				fieldStr += fieldName;
				if ("sumJLId".equals(fieldName)) {
					valueStr += "case when sumJLId = 0 and exists (select 1 from " + footerTableName;
					valueStr += " t where t.hId = " + mainTableName + "_219970.id) then id else sumJLId end";
				} else if ("accDFModule".equals(fieldName)) {
					valueStr += "'" + accDFModule + "'";
				} else if ("orgJLId".equals(fieldName)) {
					valueStr += "id";
				} else {
					valueStr += fieldName;
				}
			}
		}
		sb.append(" insert into actempvoucher(" + fieldStr + ")");
		sb.append(" select " + valueStr);
		sb.append(" from " + mainTableName + "_219970");
		sb.append(";");
		// Relinks each detail copied above from its old header id to the new actempvoucher id, and
		// copies that row's module and post status.
		sb.append(" update actempvoucheracc a, actempvoucher b");
		sb.append(" set a.hId = b.id, a.accDFModule = b.accDFModule, a.postStatus = b.postStatus");
		sb.append(" where a.hId = b.orgJLId and b.accDFModule = '" + accDFModule + "' and a.id > @maxAccId");
		sb.append(";");
		sb.append(" delete from " + mainTableName);
		sb.append(" where id in (select a.id from " + mainTableName + "_219970 a)");
		sb.append(" and not exists (select 1 from " + footerTableName + " t where t.hId = " + mainTableName + ".id)");
		sb.append(";");
	}

}
