/*
 * Copies the origin links of each trade line into the record tables sorecord, porecord, asorecord
 * and asirecord, using one insert...select per pairing of line table and record table. Every
 * select joins the line (a) to its header (b) on a.hId = b.id. tranType comes from the header's
 * ce01Module and tranId from the header id, while proId, lot and the source fields come from the
 * line. The so, po and asn values are copied as the lines hold them, including those that
 * SourceIdLotDataFix writes. All inserts go out as one batch, followed by a row_count() select for
 * the result.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class SourceIdLotDataFix2 extends DataFixAdapter {

	@Override
	public int run() {
		
		int count = 0;
		try {
			// No insert checks whether a record table already holds the row, so each run adds the
			// joined rows again.
			StringBuilder sb = new StringBuilder();
			// asot lines feed only sorecord, and asit lines feed only porecord; every line that
			// joins to its header is copied.
			sb.append(" insert into sorecord(tranType, tranId, proId, lot, soId, soLot, sourceType, sourceId, sourceLot)");
			sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.soId, a.soLot, a.sourceType, a.sourceId, a.sourceLot");
			sb.append(" from asot a, mainaso b");
			sb.append(" where a.hId = b.id");
			sb.append(";");
			sb.append(" insert into porecord(tranType, tranId, proId, lot, poId, poLot, sourceType, sourceId, sourceLot)");
			sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.poId, a.poLot, a.sourceType, a.sourceId, a.sourceLot");
			sb.append(" from asit a, mainasi b");
			sb.append(" where a.hId = b.id");
			sb.append(";");
			
			// qct lines go into both sorecord and porecord with no source filter, so every joined
			// qct line appears in each.
			sb.append(" insert into sorecord(tranType, tranId, proId, lot, soId, soLot, sourceType, sourceId, sourceLot)");
			sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.soId, a.soLot, a.sourceType, a.sourceId, a.sourceLot");
			sb.append(" from qct a, mainqc b");
			sb.append(" where a.hId = b.id");
			sb.append(";");
			sb.append(" insert into porecord(tranType, tranId, proId, lot, poId, poLot, sourceType, sourceId, sourceLot)");
			sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.poId, a.poLot, a.sourceType, a.sourceId, a.sourceLot");
			sb.append(" from qct a, mainqc b");
			sb.append(" where a.hId = b.id");
			sb.append(";");
			// Only 'aso'-sourced qct lines enter asorecord, with sourceId and sourceLot filling
			// both the asn columns and the source columns.
			sb.append(" insert into asorecord(tranType, tranId, proId, lot, asnId, asnLot, sourceType, sourceId, sourceLot)");
			sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.sourceId, a.sourceLot, a.sourceType, a.sourceId, a.sourceLot");
			sb.append(" from qct a, mainqc b");
			sb.append(" where a.sourceType = 'aso' and a.hId = b.id");
			sb.append(";");
			// Likewise, only 'asi'-sourced qct lines enter asirecord, and the asn columns again
			// come from sourceId and sourceLot.
			sb.append(" insert into asirecord(tranType, tranId, proId, lot, asnId, asnLot, sourceType, sourceId, sourceLot)");
			sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.sourceId, a.sourceLot, a.sourceType, a.sourceId, a.sourceLot");
			sb.append(" from qct a, mainqc b");
			sb.append(" where a.sourceType = 'asi' and a.hId = b.id");
			sb.append(";");
			
			// From here on, each line table writes its so or po fields to one record table and its
			// own asnId and asnLot to asorecord or asirecord.
			sb.append(" insert into sorecord(tranType, tranId, proId, lot, soId, soLot, sourceType, sourceId, sourceLot)");
			sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.soId, a.soLot, a.sourceType, a.sourceId, a.sourceLot");
			sb.append(" from dnt a, maindn b");
			sb.append(" where a.hId = b.id");
			sb.append(";");
			sb.append(" insert into asorecord(tranType, tranId, proId, lot, asnId, asnLot, sourceType, sourceId, sourceLot)");
			sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.asnId, a.asnLot, a.sourceType, a.sourceId, a.sourceLot");
			sb.append(" from dnt a, maindn b");
			sb.append(" where a.hId = b.id");
			sb.append(";");
			
			sb.append(" insert into sorecord(tranType, tranId, proId, lot, soId, soLot, sourceType, sourceId, sourceLot)");
			sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.soId, a.soLot, a.sourceType, a.sourceId, a.sourceLot");
			sb.append(" from srett a, mainsret b");
			sb.append(" where a.hId = b.id");
			sb.append(";");
			sb.append(" insert into asorecord(tranType, tranId, proId, lot, asnId, asnLot, sourceType, sourceId, sourceLot)");
			sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.asnId, a.asnLot, a.sourceType, a.sourceId, a.sourceLot");
			sb.append(" from srett a, mainsret b");
			sb.append(" where a.hId = b.id");
			sb.append(";");
			
			sb.append(" insert into sorecord(tranType, tranId, proId, lot, soId, soLot, sourceType, sourceId, sourceLot)");
			sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.soId, a.soLot, a.sourceType, a.sourceId, a.sourceLot");
			sb.append(" from art a, maintar b");
			sb.append(" where a.hId = b.id");
			sb.append(";");
			sb.append(" insert into asorecord(tranType, tranId, proId, lot, asnId, asnLot, sourceType, sourceId, sourceLot)");
			sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.asnId, a.asnLot, a.sourceType, a.sourceId, a.sourceLot");
			sb.append(" from art a, maintar b");
			sb.append(" where a.hId = b.id");
			sb.append(";");
			
			// ant, prett and apt lines go to porecord and asirecord, whereas dnt, srett and art
			// went to sorecord and asorecord.
			sb.append(" insert into porecord(tranType, tranId, proId, lot, poId, poLot, sourceType, sourceId, sourceLot)");
			sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.poId, a.poLot, a.sourceType, a.sourceId, a.sourceLot");
			sb.append(" from ant a, mainan b");
			sb.append(" where a.hId = b.id");
			sb.append(";");
			sb.append(" insert into asirecord(tranType, tranId, proId, lot, asnId, asnLot, sourceType, sourceId, sourceLot)");
			sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.asnId, a.asnLot, a.sourceType, a.sourceId, a.sourceLot");
			sb.append(" from ant a, mainan b");
			sb.append(" where a.hId = b.id");
			sb.append(";");
			
			sb.append(" insert into porecord(tranType, tranId, proId, lot, poId, poLot, sourceType, sourceId, sourceLot)");
			sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.poId, a.poLot, a.sourceType, a.sourceId, a.sourceLot");
			sb.append(" from prett a, mainpret b");
			sb.append(" where a.hId = b.id");
			sb.append(";");
			sb.append(" insert into asirecord(tranType, tranId, proId, lot, asnId, asnLot, sourceType, sourceId, sourceLot)");
			sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.asnId, a.asnLot, a.sourceType, a.sourceId, a.sourceLot");
			sb.append(" from prett a, mainpret b");
			sb.append(" where a.hId = b.id");
			sb.append(";");
			
			sb.append(" insert into porecord(tranType, tranId, proId, lot, poId, poLot, sourceType, sourceId, sourceLot)");
			sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.poId, a.poLot, a.sourceType, a.sourceId, a.sourceLot");
			sb.append(" from apt a, maintap b");
			sb.append(" where a.hId = b.id");
			sb.append(";");
			sb.append(" insert into asirecord(tranType, tranId, proId, lot, asnId, asnLot, sourceType, sourceId, sourceLot)");
			sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.asnId, a.asnLot, a.sourceType, a.sourceId, a.sourceLot");
			sb.append(" from apt a, maintap b");
			sb.append(" where a.hId = b.id");
			sb.append(";");
			
			// row_count() gives the rows inserted by the statement just before it, so the count
			// comes from the final apt insert into asirecord.
			sb.append(" select row_count() as ctn");
			SqlTable chkTable = CawDs.getSqlResult(sb.toString());
			if(chkTable != null && chkTable.size() > 0) {
				// The one result row is read at index 1; if there is no row, the count stays 0.
				count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
			}
		} catch (Exception e) {
			CawLog.error(e);
			// -1 signals an exception, keeping it apart from 0 rows inserted.
			count = -1;
		}
		
		return count;
	}
}
