/*
 * Moves batch-generated vouchers out of the live ledger tables into actempvoucher and
 * actempvoucheracc in three groups: ordinary (maint, detailt), stock (mainstk, stkt) and extended
 * (extmaint, extdetailt). Each group is first snapshotted into suffixed tables. Then appendAccSql
 * copies and deletes the details, and appendVoucherSql copies the headers, relinks the new details
 * and deletes headers that have no footer rows. All statements go to runUpdate as one batch; an
 * exception is logged and 0 returned.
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

public class TempVoucherDataFix extends DataFixAdapter {

	@Override
	public DataFix.RangeType getRange() {
		return DataFix.RangeType.After_Jboss_Sync;
	}

	@Override
	public int run() {
		int count = 0;
		try {
    		// These dictionaries supply the column lists for the inserts, so each listed column
    		// must also exist in the snapshot tables being copied.
    		DdTable voucherDTable = CawGlobal.getDDTable("actempvoucher");
    		DdTable accDTable = CawGlobal.getDDTable("actempvoucheracc");
			StringBuilder sb = new StringBuilder();
			//maint
			// This index speeds up the detail joins and the "id in" deletes against the snapshot.
			sb.append(" create table if not exists maint_201293 (index i_id(id))");
			sb.append(" as ");
			sb.append(" select * ");
			sb.append(" from maint ");
			sb.append(" where batchGen = 1 and reverse = 0 and isStock = 0;");
			//detailt
			sb.append(" create table if not exists detailt_201293");
			sb.append(" as ");
			sb.append(" select a.* ");
			sb.append(" from detailt a, maint_201293 b");
			sb.append(" where a.hId = b.id;");
			//update actempvoucheracc
			appendAccSql(sb, accDTable, "detailt");
			//update actempvoucher
			appendVoucherSql(sb, voucherDTable, "maint", "t", "accDF");
			//Inventory Data
			//mainstk
			sb.append(" create table if not exists mainstk_201293 (index i_id(id))");
			sb.append(" as ");
			sb.append(" select * ");
			sb.append(" from mainstk ");
			sb.append(" where sumJLId != 0;");
			//stkt
			sb.append(" create table if not exists stkt_201293");
			sb.append(" as ");
			sb.append(" select a.* ");
			sb.append(" from stkt a, mainstk_201293 b");
			sb.append(" where a.hId = b.id;");
			//update actempvoucheracc
			appendAccSql(sb, accDTable, "stkt");
			//update actempvoucher
			appendVoucherSql(sb, voucherDTable, "mainstk", "stkt", "accDFS");
			//Extended Data
			//extmaint
			sb.append(" create table if not exists extmaint_201293 (index i_id(id))");
			sb.append(" as ");
			sb.append(" select * ");
			sb.append(" from extmaint ");
			sb.append(" where batchGen = 1;");
			//extdetailt
			sb.append(" create table if not exists extdetailt_201293");
			sb.append(" as ");
			sb.append(" select a.* ");
			sb.append(" from extdetailt a, extmaint_201293 b");
			sb.append(" where a.hId = b.id;");
			//update actempvoucheracc
			appendAccSql(sb, accDTable, "extdetailt");
			//update actempvoucher
			appendVoucherSql(sb, voucherDTable, "extmaint", "extt", "accDFE");
			// Statements run in append order, so every snapshot is taken before any delete in its
			// group.
			count = CawDs.runUpdate(sb.toString());
		} catch (Exception e) {
			CawLog.error(e.getMessage());
		}
		return count;
	}

	/**
	 * Copies all detail snapshot rows into actempvoucheracc and deletes the same ids from the live
	 * detail table. id is left to the target table. accDFModule and postStatus are filled later by
	 * the relink in appendVoucherSql, and hId still holds the old header id.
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
		// Taken before the insert so that the relink in appendVoucherSql can limit itself to rows
		// above it; this method must therefore be appended first for each group.
		sb.append(" set @accMaxId = (select ifnull(max(id), 0) from actempvoucheracc);");
		sb.append(" insert into actempvoucheracc(" + fieldStr + ")");
		sb.append(" select " + fieldStr);
		sb.append(" from " + detailTableName + "_201293");
		sb.append(";");
		sb.append(" delete from " + detailTableName);
		sb.append(" where id in (select a.id from " + detailTableName + "_201293 a)");
		sb.append(";");
	}

	/**
	 * Copies header snapshot rows into actempvoucher, with orgJLId set to the source id and
	 * accDFModule set to the group constant. sumJLId becomes the source id when it was 0 and the
	 * footer table has rows for that header; for example, header 42 with sumJLId 0 and t rows gets
	 * 42. An unqualified id refers to the snapshot's column.
	 */
	private void appendVoucherSql(StringBuilder sb, DdTable voucherDTable, String mainTableName, String footerTableName, String accDFModule) {
		//update actempvoucher
		String fieldStr = "";
		String valueStr = "";
		Set<String> fields = voucherDTable.getColumn().keySet();
		for (String fieldName : fields) {
			if (MacUtil.isIn(fieldName, new String[] { "id" })
					|| (MacUtil.isIn(mainTableName, new String[] { "extmaint", "mainstk" })
							&& MacUtil.isIn(fieldName, new String[] { "faFooterId", "faFooterType", "reverse", "postDate", "postUid" }))
					|| ("mainstk".equals(mainTableName) && "cpDate".equals(fieldName))) {
				continue;
			} else {
				if (!StringLib.isEmpty(fieldStr)) {
					fieldStr += ",";
					valueStr += ",";
				}
				fieldStr += fieldName;
				if ("sumJLId".equals(fieldName)) {
					valueStr += "case when sumJLId = 0 and exists (select 1 from " + footerTableName;
					valueStr += " t where t.hId = " + mainTableName + "_201293.id) then id else sumJLId end";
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
		sb.append(" from " + mainTableName + "_201293");
		sb.append(";");
		// Points each detail inserted in this pass at its new header by matching its old hId to
		// orgJLId within the same accDFModule.
		sb.append(" update actempvoucheracc a, actempvoucher b");
		sb.append(" set a.hId = b.id, a.accDFModule = b.accDFModule, a.postStatus = b.postStatus");
		sb.append(" where a.hId = b.orgJLId and b.accDFModule = '" + accDFModule + "' and a.id > @accMaxId");
		sb.append(";");
		// Headers that still have footer rows stay in place.
		sb.append(" delete from " + mainTableName);
		sb.append(" where id in (select a.id from " + mainTableName + "_201293 a)");
		sb.append(" and not exists (select 1 from " + footerTableName + " t where t.hId = " + mainTableName + ".id)");
		sb.append(";");
	}

}
