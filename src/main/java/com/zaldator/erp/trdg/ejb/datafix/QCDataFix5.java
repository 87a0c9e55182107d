/*
 * Backfills the sales order, purchase order and shipping notice id and lot columns on the dnt,
 * art, ant and apt line tables from each line's own source reference. Lines whose sourceType names
 * the document directly copy sourceId and sourceLot as they are. Lines sourced from asot, asit or
 * qct rows take the ids one step back by joining to that row. QC lines sourced from a shipping
 * notice line take them two steps back. All statements are sent as one batch, and a trailing row
 * count query gives the return value.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class QCDataFix5 extends DataFixAdapter{

  @Override
  public int run()
  {
    // Stays 0 when the batch returns no rows, and is set to -1 when any statement throws.
    int count = 0;
    try
    {
      StringBuilder sb = new StringBuilder();

      // Direct case: a dnt line with sourceType 'oldso', sourceId 7 and sourceLot 3 gets soId 7
      // and soLot 3. Only rows of the named type are touched.
      sb.append(" update dnt set soId = sourceId, soLot = sourceLot  where sourceType = 'oldso';");
      sb.append(" update art set soId = sourceId, soLot = sourceLot  where sourceType = 'oldso';");
      sb.append(" update ant set poId = sourceId, poLot = sourceLot  where sourceType = 'po';");
      sb.append(" update apt set poId = sourceId, poLot = sourceLot  where sourceType = 'po';");
      sb.append(" update dnt set asnId = sourceId, asnLot = sourceLot  where sourceType = 'aso';");
      sb.append(" update art set asnId = sourceId, asnLot = sourceLot  where sourceType = 'aso';");
      sb.append(" update ant set asnId = sourceId, asnLot = sourceLot  where sourceType = 'asi';");
      sb.append(" update apt set asnId = sourceId, asnLot = sourceLot  where sourceType = 'asi';");

      // One-step case: a line with sourceType 'aso' is matched to the asot row whose hId equals
      // its sourceId, with the same proId and a lot equal to its sourceLot. It takes that row's
      // own sourceId and sourceLot only when the asot row came from 'oldso'. Lines with no such
      // row keep their previous soId and soLot.
      sb.append(" update dnt a, asot b");
      sb.append(" set a.soId = b.sourceId, a.soLot = b.sourceLot");
      sb.append(" where a.sourceType = 'aso' and b.sourceType = 'oldso'");
      sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
      sb.append(";");

      sb.append(" update art a, asot b");
      sb.append(" set a.soId = b.sourceId, a.soLot = b.sourceLot");
      sb.append(" where a.sourceType = 'aso' and b.sourceType = 'oldso'");
      sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
      sb.append(";");

      sb.append(" update ant a, asit b");
      sb.append(" set a.poId = b.sourceId, a.poLot = b.sourceLot");
      sb.append(" where a.sourceType = 'asi' and b.sourceType = 'po'");
      sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
      sb.append(";");

      sb.append(" update apt a, asit b");
      sb.append(" set a.poId = b.sourceId, a.poLot = b.sourceLot");
      sb.append(" where a.sourceType = 'asi' and b.sourceType = 'po'");
      sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
      sb.append(";");

      // QC lines are resolved the same way through qct, and b.sourceType picks the target: 'oldso'
      // fills soId and 'po' fills poId here, while 'aso' or 'asi' fill asnId below.
      sb.append(" update dnt a, qct b");
      sb.append(" set a.soId = b.sourceId, a.soLot = b.sourceLot");
      sb.append(" where a.sourceType = 'qc' and b.sourceType = 'oldso'");
      sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
      sb.append(";");

      sb.append(" update art a, qct b");
      sb.append(" set a.soId = b.sourceId, a.soLot = b.sourceLot");
      sb.append(" where a.sourceType = 'qc' and b.sourceType = 'oldso'");
      sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
      sb.append(";");

      sb.append(" update ant a, qct b");
      sb.append(" set a.poId = b.sourceId, a.poLot = b.sourceLot");
      sb.append(" where a.sourceType = 'qc' and b.sourceType = 'po'");
      sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
      sb.append(";");

      sb.append(" update apt a, qct b");
      sb.append(" set a.poId = b.sourceId, a.poLot = b.sourceLot");
      sb.append(" where a.sourceType = 'qc' and b.sourceType = 'po'");
      sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
      sb.append(";");


      sb.append(" update dnt a, qct b");
      sb.append(" set a.asnId = b.sourceId, a.asnLot = b.sourceLot");
      sb.append(" where a.sourceType = 'qc' and b.sourceType = 'aso'");
      sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
      sb.append(";");

      sb.append(" update art a, qct b");
      sb.append(" set a.asnId = b.sourceId, a.asnLot = b.sourceLot");
      sb.append(" where a.sourceType = 'qc' and b.sourceType = 'aso'");
      sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
      sb.append(";");

      sb.append(" update ant a, qct b");
      sb.append(" set a.asnId = b.sourceId, a.asnLot = b.sourceLot");
      sb.append(" where a.sourceType = 'qc' and b.sourceType = 'asi'");
      sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
      sb.append(";");

      sb.append(" update apt a, qct b");
      sb.append(" set a.asnId = b.sourceId, a.asnLot = b.sourceLot");
      sb.append(" where a.sourceType = 'qc' and b.sourceType = 'asi'");
      sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
      sb.append(";");

      // Two-step case: a QC line is followed to its qct row, and that row to the asot row it came
      // from, each join on header id, proId and lot. For example, dnt(sourceId 5, lot 1) matches
      // qct(hId 5, lot 1, sourceId 9, sourceLot 2), which matches asot(hId 9, lot 2), and that
      // asot row's sourceId and sourceLot become soId and soLot.
      sb.append(" update dnt a, qct b, asot c");
      sb.append(" set a.soId = c.sourceId, a.soLot = c.sourceLot");
      sb.append(" where a.sourceType = 'qc' and b.sourceType = 'aso' and c.sourceType = 'oldso'");
      sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
      sb.append(" and b.sourceId = c.hId and b.proId = c.proId and b.sourceLot = c.lot");
      sb.append(";");

      sb.append(" update art a, qct b, asot c");
      sb.append(" set a.soId = c.sourceId, a.soLot = c.sourceLot");
      sb.append(" where a.sourceType = 'qc' and b.sourceType = 'aso' and c.sourceType = 'oldso'");
      sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
      sb.append(" and b.sourceId = c.hId and b.proId = c.proId and b.sourceLot = c.lot");
      sb.append(";");

      // b.sourceType is 'asi' here while c is joined from asit; this matches 'asi'-sourced QC
      // lines.
      sb.append(" update ant a, qct b, asit c");
      sb.append(" set a.poId = c.sourceId, a.poLot = c.sourceLot");
      sb.append(" where a.sourceType = 'qc' and b.sourceType = 'asi' and c.sourceType = 'po'");
      sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
      sb.append(" and b.sourceId = c.hId and b.proId = c.proId and b.sourceLot = c.lot");
      sb.append(";");

      sb.append(" update apt a, qct b, asit c");
      sb.append(" set a.poId = c.sourceId, a.poLot = c.sourceLot");
      sb.append(" where a.sourceType = 'qc' and b.sourceType = 'asi' and c.sourceType = 'po'");
      sb.append(" and a.sourceId = b.hId and a.proId = b.proId and a.sourceLot = b.lot");
      sb.append(" and b.sourceId = c.hId and b.proId = c.proId and b.sourceLot = c.lot");
      sb.append(";");

      // Under MySQL's ROW_COUNT() this reports only the rows changed by the final apt update, not
      // a total for the batch.
      sb.append(" select row_count() as ctn");
      
      SqlTable chkTable = CawDs.getSqlResult(sb.toString());

      // Row 1 is the single result row. A null or empty result falls through and returns 0.
      if(chkTable != null && chkTable.size() > 0)
        return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
    }
    catch (Exception e)
    {
      // The error is logged, not rethrown, so the caller learns of a failure only from the -1
      // result.
      CawLog.error(e);
      count = -1;
    }

    return count;
  }

}
