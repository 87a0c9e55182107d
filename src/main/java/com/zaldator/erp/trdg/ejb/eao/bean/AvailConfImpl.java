/*
 * Builds a SQL select-list fragment that yields a "completed" column for an availability query,
 * using row rec of the availability source configuration. When the configured module is flagged as
 * an order type and its effect type is "inc", it reuses the footer table's own completed column.
 * Otherwise it builds a CASE expression with one WHEN branch per source type whose source table
 * has a completed column. Each branch tests an EXISTS on that table, matched by transaction id,
 * lot and product. Source types come either from the option list of the reDeliveryType column or
 * from the module's business flow.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.StInfo;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.trdg.share.interfaces.AvailConfHelper;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;

import java.util.List;
import java.util.Map;

public class AvailConfImpl implements AvailConfHelper {

    /**
     * The appended text starts with a comma so it can follow existing select columns. The returned
     * builder may be a new empty one, so callers must use the returned reference rather than the
     * one they passed in.
     */
    @Override
    public StringBuilder updateCompleted(StringBuilder comSb, SqlTable qtytype, int index, SqlTable availsourceconf, int rec) {
        String moduleName = availsourceconf.getValueStr(rec, "module");
        Module module = CawGlobal.getModule(moduleName);
        String availEffType = availsourceconf.getValueStr(rec, "availEffType");
        String mainFooterName = availsourceconf.getValueStr(rec, "footerTableName");
        DdTable ffTable = CawGlobal.getDDTable(mainFooterName);

        String sourceTypeFieldName = availsourceconf.getValueStr(rec, "sourceTypeFieldName");
        String sourceTranFieldName = availsourceconf.getValueStr(rec, "sourceTranFieldName");
        String sourceLotFieldName = availsourceconf.getValueStr(rec, "sourceLotFieldName");

        String pproFieldName = availsourceconf.getValueStr(rec, "pproFieldName");
        String proFieldName = availsourceconf.getValueStr(rec, "proFieldName");
        // The order-type flag is stored as a string parameter, and Boolean.valueOf treats anything
        // other than "true", ignoring case, as false.
        if (module != null && module.getParam().containsKey("isAvailOrderType") && Boolean.valueOf(module.getParam().get("isAvailOrderType")) && availEffType.equals("inc")) {
            // When the footer table lacks a completed column, nothing is appended and comSb is
            // returned unchanged.
            if (ffTable != null && ffTable.getColumn().containsKey("completed")) {
                comSb.append(", ff.completed");
            }
        } else {
            // All three source field names must be set, because every WHEN branch joins on the
            // type, transaction and lot columns; if any is empty, nothing is appended.
            if (!StringLib.isEmpty(sourceTypeFieldName) && !StringLib.isEmpty(sourceTranFieldName) && !StringLib.isEmpty(sourceLotFieldName)) {
                // "case" is written before it is known whether any branch qualifies; the count
                // check below throws the builder away when none does.
                comSb.append(", case  ");
                int count = 0;
                // For reDeliveryType, the candidates are the option values of that column's
                // pattern. Each value is both the literal compared with ff's type column and a
                // module name whose mainFooter parameter names the table to probe.
                if ("reDeliveryType".equals(sourceTypeFieldName) && ffTable.getColumn().containsKey(sourceTypeFieldName)) {
                    DdColumn col = ffTable.getColumn().get(sourceTypeFieldName);
                    if (col != null) {
                        OptionsPattern comboPattern = (OptionsPattern) CawGlobal.getPattern(col.getDefPattern());
                        List<OptionItem> items = comboPattern.getItems();
                        for (OptionItem item : items) {
                            String itemName = item.getValue();
                            Module itemModule = CawGlobal.getModule(itemName);
                            if (itemModule != null && itemModule.getParam().containsKey("mainFooter")) {
                                String chkTableName = itemModule.getParam().get("mainFooter");
                                DdTable dd = CawGlobal.getDDTable(chkTableName);
                                if (dd != null && dd.getColumn().containsKey("completed")) {
                                    // Example: for option value M whose mainFooter is T, this adds
                                    // "when ff.reDeliveryType = 'M' and exists(select 1 from T ss
                                    // where ff.<tran> = ss.hId and ff.<lot> = ss.lot and ff.<pro>
                                    // = ss.proId and ss.completed = 1) then 1".
                                    comSb.append(" when ff." + sourceTypeFieldName + " = '" + itemName + "'");
                                    comSb.append(" and exists(select 1 from " + chkTableName + " ss  ");
                                    comSb.append(" where ff." + sourceTranFieldName + " = ss.hId");
                                    comSb.append(" and ff." + sourceLotFieldName + " = ss.lot");
                                    // The product match uses pproFieldName when the footer table
                                    // has that column, and falls back to proFieldName otherwise.
                                    if (ffTable.getColumn().containsKey(pproFieldName)) {
                                        comSb.append(" and ff." + pproFieldName + " = ss.proId");
                                    } else {
                                        comSb.append(" and ff." + proFieldName + " = ss.proId");
                                    }
                                    comSb.append(" and ss.completed = 1");
                                    comSb.append(")");
                                    comSb.append(" then 1 ");
                                    count++;
                                }
                            }
                        }
                    }
                } else {
                    // Otherwise, the candidates are the source types in the module's business
                    // flow. The map key is the literal compared with the type column, and the
                    // table probed is the source table of the flow item's key lookup search.
                    BsFlow flow = BsFlowUtil.getBsFlow(moduleName);
                    if (flow != null && flow.getSourceTypeList().size() > 0) {
                        for (Map.Entry<String, BsFlowItem> et : flow.getSourceTypeList().entrySet()) {
                            Module sourceModule = CawGlobal.getModule(et.getValue().getModule());
                            // Only source modules flagged as order types contribute a branch.
                            if (sourceModule != null && sourceModule.getParam().containsKey("isAvailOrderType") && Boolean.valueOf(sourceModule.getParam().get("isAvailOrderType"))) {
                                StSearchInfo info = CawGlobal.getSearchInfo(et.getValue().getKeyLookupType());
                                if (info != null) {
                                    StInfo st = CawGlobal.getStInfo(info.getSrcSt());
                                    if (st != null) {
                                        String chkTableName = st.getTable();
                                        DdTable dd = CawGlobal.getDDTable(chkTableName);
                                        if (dd != null && dd.getColumn().containsKey("completed")) {
                                            comSb.append(" when ff." + sourceTypeFieldName + " = '" + et.getKey() + "'");
                                            comSb.append(" and exists(select 1 from " + chkTableName + " ss  ");
                                            comSb.append(" where ff." + sourceTranFieldName + " = ss.hId");
                                            comSb.append(" and ff." + sourceLotFieldName + " = ss.lot");
                                            if (ffTable.getColumn().containsKey(pproFieldName)) {
                                                comSb.append(" and ff." + pproFieldName + " = ss.proId");
                                            } else {
                                                comSb.append(" and ff." + proFieldName + " = ss.proId");
                                            }
                                            comSb.append(" and ss.completed = 1");
                                            comSb.append(")");
                                            comSb.append(" then 1 ");
                                            count++;
                                        } 
                                    }
                                }
                            }
                        }
                    }
                }
                // With no qualifying branch, a new empty builder replaces comSb. This drops both
                // the dangling "case" and anything the caller had already put in comSb, so no
                // completed column is produced.
                if (count == 0) {
                    comSb = new StringBuilder();
                } else {
                    // Rows that match no branch get 0, and the expression is aliased completed.
                    comSb.append(" else 0 end as completed");
                }
            }
        }
        return comSb;
    }
}
