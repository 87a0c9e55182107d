/*
 * Keeps the prqdemandgent link table in step with a purchase order. On save it queues SQL that
 * fills each line's prq source columns, deletes the order's old links and reinserts them from pot
 * and podemandt. On delete it queues only the removal of those links. Both methods just append
 * text to param.getSqlAfter() and return null, so neither blocks the action.
 */
package com.zaldator.erp.prq.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

public class PoChecker {

  @EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE,checkOrder=310, actionBreaker=true)
  public CheckMsg updatePrqResultTable(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainData = entity.getMainData();
    long tranId = mainData.getLong(1, "id");

    StringBuilder sb = new StringBuilder();
    sb.append(" update pot a ");
    // This runs first so that lines whose prq source is blank, 'pro' or a non-positive id take the
    // line's own source, because the first insert below reads the prq source columns.
    sb.append(" set a.prqSourceType = a.sourceType, a.prqSourceId = a.sourceId, a.prqSourceLot = a.sourceLot ");
    sb.append(" where a.hId = " + tranId);
    sb.append(" and (a.prqSourceType in ('', 'pro') or a.prqSourceId <= 0);");

    // Removing every link with this order id and module before inserting keeps repeated saves from
    // duplicating rows.
    sb.append(" delete a from prqdemandgent a  ");
    sb.append(" where a.genId = " + tranId);
    sb.append(" and a.genType = '" + param.getModule() + "'");
    sb.append(";");
    sb.append(" insert into prqdemandgent");
    sb.append("(hId, footerKey, tranType, tranId, pproId, proId, lot, genType, genId, qty, unitId)");
    sb.append(" select b.prqResultId, b.prqFooterKey, b.prqSourceType, b.prqSourceId, b.pproId, b.proId, b.prqSourceLot,");
    sb.append(" b.ce01Module, b.hId, b.qty, b.unitId");
    sb.append(" from pot b");
    sb.append(" where b.hId = " + tranId);
    sb.append(" and b.prqResultId != 0");
    sb.append(";");

    sb.append(" insert into prqdemandgent");
    sb.append("(hId, footerKey, tranType, tranId, pproId, proId, lot, genType, genId, qty, unitId)");
    sb.append(" select b.prqResultId, b.prqFooterKey, b.sourceType, b.sourceId, b.pproId, b.proId, b.sourceLot,");
    // Demand-line links get the literal genType 'po' instead of a module column.
    sb.append(" 'po' as ce01Module, b.hId, b.qty, b.unitId");
    sb.append(" from podemandt b");
    sb.append(" where b.hId = " + tranId);
    sb.append(" and b.prqResultId != 0");

    param.getSqlAfter().add(sb.toString());

    return null;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE,checkOrder=400, actionBreaker=true)
  public CheckMsg updatePrqResultTable(SeDeleteParam param) {

    StringBuilder sb = new StringBuilder();
    sb.append(" delete a from prqdemandgent a  ");
    // This is the same delete as the save path, keyed by the deleted entity's id and the module.
    sb.append(" where a.genId = " + param.getEntityId());
    sb.append(" and a.genType = '" + param.getModule() + "'");

    param.getSqlAfter().add(sb.toString());

    return null;
  }

}
