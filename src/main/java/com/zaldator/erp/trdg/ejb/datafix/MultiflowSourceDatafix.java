/*
 * Relinks order references on ant, prett, dnt and srett lines in one SQL batch and returns the ctn
 * read back, or -1 on an exception. The ant lines are fixed first, and the prett lines then copy
 * their values from the ant line they came from, so the order matters. The dnt and srett lines
 * follow the same two steps. Last, porecord and sorecord get a row for each line with a poId or
 * soId that has no record yet for the same tranType, tranId, proId and lot.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

/**
 * This handles <br>
 * 1) AN/PRET lines that have PO as source but re-deliver from a PO/SO of another business entity. <br>
 * 2) DN/SRET lines that have SO as source but re-deliver from a PO/SO of another business entity. <br>
 * Missing porecord/sorecord rows are inserted afterwards.
 */
public class MultiflowSourceDatafix extends DataFixAdapter {

    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            // This handles AN lines sourced from po whose reDeliveryType is oldso and whose
            // reDeliveryId is a mainso header of another beId. They are pointed back at their own
            // source: poId/poLot and reDeliveryId/reDeliveryLot take sourceId/sourceLot, and
            // reDeliveryType becomes po.
            sb.append(" update ant a, mainan b, mainso c ");
            sb.append(" set a.poId = a.sourceId, a.poLot = a.sourceLot, a.reDeliveryType = 'po' ");
            sb.append(" , a.reDeliveryId = a.sourceId, a.reDeliveryLot = a.sourceLot ");
            sb.append(" where a.hId = b.id and a.sourceType = 'po' and a.reDeliveryType = 'oldso' ");
            sb.append(" and a.reDeliveryId = c.id and b.beId <> c.beId ");
            sb.append(";");

            // Same for AN lines already typed po whose reDeliveryId is a mainpo header of another
            // beId; here only the ids and lots change.
            sb.append(" update ant a, mainan b, mainpo c ");
            sb.append(" set a.poId = a.sourceId, a.poLot = a.sourceLot, a.reDeliveryType = 'po' ");
            sb.append(" , a.reDeliveryId = a.sourceId, a.reDeliveryLot = a.sourceLot ");
            sb.append(" where a.hId = b.id and a.sourceType = 'po' and a.reDeliveryType = 'po' ");
            sb.append(" and a.reDeliveryId = c.id and b.beId <> c.beId ");
            sb.append(";");

            // PRET lines sourced from an AN copy the PO and re-delivery fields of the matching ant
            // line, found by header id (sourceId = d.hId), proId and lot. This relies on the two
            // ant updates above having run first, or the old values would be copied.
            sb.append(" update prett a, mainpret b, mainso c, ant d ");
            sb.append(" set a.poId = d.poId, a.poLot = d.poLot ");
            sb.append(" , a.reDeliveryType = d.reDeliveryType, a.reDeliveryId = d.reDeliveryId, a.reDeliveryLot = d.reDeliveryLot ");
            sb.append(" where a.hId = b.id and a.sourceType = 'an' and a.reDeliveryType = 'oldso' ");
            sb.append(" and a.reDeliveryId = c.id and b.beId <> c.beId ");
            sb.append(" and a.sourceId = d.hId and a.proId = d.proId and a.sourceLot = d.lot ");
            sb.append(";");

            // Same copy for PRET lines typed po whose reDeliveryId is a mainpo header of another
            // beId.
            sb.append(" update prett a, mainpret b, mainpo c, ant d ");
            sb.append(" set a.poId = d.poId, a.poLot = d.poLot ");
            sb.append(" , a.reDeliveryType = d.reDeliveryType, a.reDeliveryId = d.reDeliveryId, a.reDeliveryLot = d.reDeliveryLot ");
            sb.append(" where a.hId = b.id and a.sourceType = 'an' and a.reDeliveryType = 'po' ");
            sb.append(" and a.reDeliveryId = c.id and b.beId <> c.beId ");
            sb.append(" and a.sourceId = d.hId and a.proId = d.proId and a.sourceLot = d.lot ");
            sb.append(";");

            // DN lines mirror the AN rules with the roles swapped. A line sourced from oldso whose
            // reDeliveryId is a mainpo header of another beId takes sourceId/sourceLot into
            // soId/soLot and the re-delivery fields, with reDeliveryType set to oldso.
            sb.append(" update dnt a, maindn b, mainpo c ");
            sb.append(" set a.soId = a.sourceId, a.soLot = a.sourceLot, a.reDeliveryType = 'oldso' ");
            sb.append(" , a.reDeliveryId = a.sourceId, a.reDeliveryLot = a.sourceLot ");
            sb.append(" where a.hId = b.id and a.sourceType = 'oldso' and a.reDeliveryType = 'po' ");
            sb.append(" and a.reDeliveryId = c.id and b.beId <> c.beId ");
            sb.append(";");

            // Same for DN lines already typed oldso whose reDeliveryId is a mainso header of
            // another beId.
            sb.append(" update dnt a, maindn b, mainso c ");
            sb.append(" set a.soId = a.sourceId, a.soLot = a.sourceLot, a.reDeliveryType = 'oldso' ");
            sb.append(" , a.reDeliveryId = a.sourceId, a.reDeliveryLot = a.sourceLot ");
            sb.append(" where a.hId = b.id and a.sourceType = 'oldso' and a.reDeliveryType = 'oldso' ");
            sb.append(" and a.reDeliveryId = c.id and b.beId <> c.beId ");
            sb.append(";");

            // SRET lines sourced from a DN copy soId, soLot and the re-delivery fields from the
            // matching dnt line by header, proId and lot, so they depend on the DN updates running
            // first.
            sb.append(" update srett a, mainsret b, mainpo c, dnt d ");
            sb.append(" set a.soId = d.soId, a.soLot = d.soLot ");
            sb.append(" , a.reDeliveryType = d.reDeliveryType, a.reDeliveryId = d.reDeliveryId, a.reDeliveryLot = d.reDeliveryLot ");
            sb.append(" where a.hId = b.id and a.sourceType = 'dn' and a.reDeliveryType = 'po' ");
            sb.append(" and a.reDeliveryId = c.id and b.beId <> c.beId ");
            sb.append(" and a.sourceId = d.hId and a.proId = d.proId and a.sourceLot = d.lot ");
            sb.append(";");

            sb.append(" update srett a, mainsret b, mainso c, dnt d ");
            sb.append(" set a.soId = d.soId, a.soLot = d.soLot ");
            sb.append(" , a.reDeliveryType = d.reDeliveryType, a.reDeliveryId = d.reDeliveryId, a.reDeliveryLot = d.reDeliveryLot ");
            sb.append(" where a.hId = b.id and a.sourceType = 'dn' and a.reDeliveryType = 'oldso' ");
            sb.append(" and a.reDeliveryId = c.id and b.beId <> c.beId ");
            sb.append(" and a.sourceId = d.hId and a.proId = d.proId and a.sourceLot = d.lot ");
            sb.append(";");

            // porecord gets one row for each AN line with poId > 0 whose key is missing, with
            // tranType taken from the header's ce01Module. Because this runs after the updates,
            // the lines fixed above are included.
            sb.append(" insert into porecord(tranType, tranId, proId, lot, poId, poLot, sourceType, sourceId, sourceLot)");
            sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.poId, a.poLot, a.sourceType, a.sourceId, a.sourceLot");
            sb.append(" from ant a, mainan b");
            sb.append(" where a.hId = b.id and a.poId > 0");
            // The row-value NOT IN skips keys already present, so a rerun adds nothing for lines
            // already recorded.
            sb.append(" and (b.ce01Module, b.id, a.proId, a.lot) not in (select tranType, tranId, proId, lot from porecord)");
            sb.append(";");

            // PRET lines are recorded in porecord by the same rule.
            sb.append(" insert into porecord(tranType, tranId, proId, lot, poId, poLot, sourceType, sourceId, sourceLot)");
            sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.poId, a.poLot, a.sourceType, a.sourceId, a.sourceLot");
            sb.append(" from prett a, mainpret b");
            sb.append(" where a.hId = b.id and a.poId > 0");
            sb.append(" and (b.ce01Module, b.id, a.proId, a.lot) not in (select tranType, tranId, proId, lot from porecord)");
            sb.append(";");

            // DN lines, and SRET lines below, with soId > 0 are recorded in sorecord by the same
            // key rule.
            sb.append(" insert into sorecord(tranType, tranId, proId, lot, soId, soLot, sourceType, sourceId, sourceLot)");
            sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.soId, a.soLot, a.sourceType, a.sourceId, a.sourceLot");
            sb.append(" from dnt a, maindn b");
            sb.append(" where a.hId = b.id and a.soId > 0");
            sb.append(" and (b.ce01Module, b.id, a.proId, a.lot) not in (select tranType, tranId, proId, lot from sorecord)");
            sb.append(";");

            sb.append(" insert into sorecord(tranType, tranId, proId, lot, soId, soLot, sourceType, sourceId, sourceLot)");
            sb.append(" select b.ce01Module, b.id, a.proId, a.lot, a.soId, a.soLot, a.sourceType, a.sourceId, a.sourceLot");
            sb.append(" from srett a, mainsret b");
            sb.append(" where a.hId = b.id and a.soId > 0");
            sb.append(" and (b.ce01Module, b.id, a.proId, a.lot) not in (select tranType, tranId, proId, lot from sorecord)");
            sb.append(";");

            // ROW_COUNT() reflects only the final sorecord insert, that is, the rows added for
            // SRET lines.
            sb.append(" select row_count() as ctn");
            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if (chkTable != null && chkTable.size() > 0) {
                count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }

        } catch (Exception e) {
            // On any exception the count becomes -1, and statements earlier in the batch may
            // already have run.
            CawLog.error(e);
            count = -1;
        }
        return count;
    }
}
