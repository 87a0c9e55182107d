/*
 * Runs one batch of SQL that fills origin fields on trade line tables, either by copying a line's
 * own source fields or by joining to the line it was made from. Each join matches sourceId to the
 * source line's hId, proId to proId, and sourceLot to lot. The statements run in order, so lines
 * filled earlier in the batch feed later joins. A trailing row_count() select supplies the result.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

/**
 * Fills the so, po and asn id and lot fields of trade lines
 * from their source id and source lot.
 */
public class SourceIdLotDataFix extends DataFixAdapter {

	@Override
	public int run() {
		
		int count = 0;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" update asot set soId = sourceId, soLot = sourceLot  where sourceType = 'oldso';");
			sb.append(" update asot a, dnt b");
			sb.append(" set a.soId = b.soId, a.soLot = b.soLot");
			sb.append(" where a.sourceType = 'dn'");
			sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
			sb.append(";");
			
			sb.append(" update asit set poId = sourceId, poLot = sourceLot  where sourceType = 'po';");
			sb.append(" update qct set poId = sourceId, poLot = sourceLot  where sourceType = 'po';");
			
			// qct's so fields are set only after asot has been filled above, because the 'aso'
			// join copies asot's soId and soLot.
			sb.append(" update qct set soId = sourceId, soLot = sourceLot  where sourceType = 'oldso';");
			sb.append(" update qct a, asot b");
			sb.append(" set a.soId = b.soId, a.soLot = b.soLot");
			sb.append(" where a.sourceType = 'aso'");
			sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
			sb.append(";");
			sb.append(" update qct a, asit b");
			sb.append(" set a.poId = b.poId, a.poLot = b.poLot");
			sb.append(" where a.sourceType = 'asi'");
			sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
			sb.append(";");
			
			sb.append(" update srett a, dnt b");
			sb.append(" set a.soId = b.soId, a.soLot = b.soLot, a.asnId = b.asnId, a.asnLot = b.asnLot");
			sb.append(" where a.sourceType = 'dn'");
			sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
			sb.append(";");
			sb.append(" update srett a, art b");
			sb.append(" set a.soId = b.soId, a.soLot = b.soLot, a.asnId = b.asnId, a.asnLot = b.asnLot");
			sb.append(" where a.sourceType = 'siso'");
			sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
			sb.append(";");
			// These run after the qct updates, so srett lines sourced from a qc take the so values
			// that qct has just received.
			sb.append(" update srett a, qct b");
			sb.append(" set a.soId = b.soId, a.soLot = b.soLot");
			sb.append(" where a.sourceType = 'qc'");
			sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
			sb.append(";");
			// For qc-sourced srett lines whose qct line came from an aso, the asn fields become
			// the qct line's own sourceId and sourceLot.
			sb.append(" update srett a, qct b");
			sb.append(" set a.asnId = b.sourceId, a.asnLot = b.sourceLot");
			sb.append(" where a.sourceType = 'qc' and b.sourceType = 'aso'");
			sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
			sb.append(";");
			// When an srett line comes straight from an asot line, that line's own hId and lot
			// become asnId and asnLot.
			sb.append(" update srett a, asot b");
			sb.append(" set a.soId = b.soId, a.soLot = b.soLot, a.asnId = b.hId, a.asnLot = b.lot");
			sb.append(" where a.sourceType = 'aso'");
			sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
			sb.append(";");
			sb.append(" update prett a, ant b");
			sb.append(" set a.poId = b.poId, a.poLot = b.poLot, a.asnId = b.asnId, a.asnLot = b.asnLot");
			sb.append(" where a.sourceType = 'an'");
			sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
			sb.append(";");
			sb.append(" update prett a, apt b");
			sb.append(" set a.poId = b.poId, a.poLot = b.poLot, a.asnId = b.asnId, a.asnLot = b.asnLot");
			sb.append(" where a.sourceType = 'pi'");
			sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
			sb.append(";");
			
			// row_count() reports the rows changed by the statement just before it, so the count
			// reflects the last prett update and not the batch total.
			sb.append(" select row_count() as ctn");
			SqlTable chkTable = CawDs.getSqlResult(sb.toString());
			if(chkTable != null && chkTable.size() > 0) {
				// The single row of the final select is read at index 1.
				count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
			}
		} catch (Exception e) {
			CawLog.error(e);
			// -1 marks a failed run, keeping it apart from a run that changed 0 rows.
			count = -1;
		}
		
		return count;
	}
}
