package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.BatchGenListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.interfaces.LoadDataHelper;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgSalesInvoice")
@ViewScoped
public class SalesInvoiceBean extends MacCalcModuleBean implements BatchGenListener {
    /**
     * Static, so the row index stored by the "sidepo" lookup is shared by every instance of this
     * view-scoped bean, not kept per view or per user session.
     */
    private static int currentRowIndex = 0;

    /**
     * Adds filter conditions to a lookup before it runs, chosen by component id, search name and
     * lookup type. The parent's conditions are applied first, and every branch only appends to the
     * same condition list.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();

        // This is the same list as param.getAppendConds(), so adding to fcListConds and adding
        // through the getter have the same effect.
        List<FormatCond> fcListConds = param.getAppendConds();
        if ("dcur".equals(event.getStSearch())) {
            setlookupParameter(param, "dcur");
        } else if ("salesMan".equals(event.getStSearch())) {
            param.getAppendConds().add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getValueStr(1, "cusId")));
        } else if ("remtar_shipCodeId".equals(compId)) {
            param.getAppendConds().add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId") + ""));
        } else if ("mainFooter_proId_lookupType".equals(compId)) {
            if (MacUtil.isIn(param.getStSearch(), new String[]{"sofooter", "asofooter"})) {
                fcListConds.add(ErpQueryUtil.simpleCond("qcRequired", "=", "0"));
            }
        } else if (compId.equals("mainFooter")) {

            final String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            final String lookupType = event.getLookupAction().getLookupType();
            String sourceType = getMainFooter().getValueStr(index, "sourceType");

            // A source-document column in the footer. Customer, currency and department filters
            // are applied only when the header value is non-zero, so a blank header widens the
            // search instead of matching nothing.
            if (MacUtil.isIn(columnName, new String[]{"soId", "asnId"})) {

                // A sales order is matched on its customer, while the other source type is matched
                // on its reference id; chkSourceType must stay paired with the same column.
                final String cusField = columnName.equals("soId") ? "cusId" : "asnRefId";
                final String chkSourceType = columnName.equals("soId") ? "oldso" : "aso";

                // Source documents dated after this invoice's transaction date are excluded.
                fcListConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));

                long cusId = getMainData().getLong(1, "cusId");
                if (cusId != 0) {
                    // Matches any customer returned by getGpCoData for this customer, not only the
                    // exact id.
                    fcListConds.add(ErpQueryUtil.simpleCond(cusField, "in", getGpCoData(cusId)));

                }
                long curId = getMainData().getLong(1, "curId");
                if (curId != 0) {
                    fcListConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                }

               // Department
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
                    fcListConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
                }

                // Without a business-flow item for the row's sourceType, only the date, customer,
                // currency and department filters apply.
                final BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
                if (item != null) {

                    final String sourceModule = item.getModule();

                    if (item.isCheckFlowType()) {
                        TradeBeanUtil.addClosedParameter(event.getStSearch(), param);
                    }

                    final String chkTableName = item.getOutstrandingTable();
                    if (!StringLib.isEmpty(chkTableName)) {
                        DdTable ddTable = CawGlobal.getDDTable(chkTableName);
                        if (ddTable != null) {
                            // The "completed = 0" filter is added only when the outstanding table
                            // has that column; otherwise a bare space keeps the SQL well formed.
                            boolean chkStatus = ddTable.getColumn().containsKey("completed");

                            String outstrandingSQL = "";
                            // Builds an EXISTS subquery from fragments. Each fragment begins with
                            // a space, and the closing parenthesis at the end is required. For
                            // example, with lookupType "so" and table "sot" it starts: exists
                            // (select straight_join 1 from sot where #so#.id = sot.sourceId ...
                            outstrandingSQL += " exists (select straight_join 1 from " + chkTableName;
                            outstrandingSQL += " where #" + lookupType + "#.id = " + chkTableName + ".sourceId";
                            outstrandingSQL += " and " + chkTableName + ".sourceType = '" + chkSourceType + "' ";
                            outstrandingSQL += chkStatus ? " and " + chkTableName + ".completed = 0" : " ";

                            long sourceId = getMainFooter().getLong(index, "sourceId");
                            // When the row already names a source header, only lines from that
                            // header count as outstanding.
                            if (sourceId != 0) {
                                outstrandingSQL += " and " + chkTableName + ".hId = " + sourceId;
                            }

                            boolean loadOutQty = ConvertLib.toBoolean(getMainFooter().getValue(index, "loadOutQty"));
                            // The extra outstanding-quantity SQL is added only when the row asks
                            // for it, the flow item supports it and a helper is found. The current
                            // invoice id is passed to the helper.
                            if (loadOutQty && item.isLoadOutstanding()) {
                                LoadDataHelper outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());
                                if (outHelper != null) {
                                    outstrandingSQL += " and " + outHelper.getOutStandingSql(getModule(), sourceModule, chkTableName, getBeId(), getMainData().getLong(1, "id"));
                                }
                            }
                            outstrandingSQL += ")";
                            fcListConds.add(ErpQueryUtil.simpleCond(outstrandingSQL));
                        }
                    }
                }
            } else if (isIn(lookupType, new String[]{"multiso", "multidn", "multisret", "multiqu", "multiaso", "multiqc", "multisi"})) {
                fcListConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                if ("multiqu".equals(lookupType)) {
                    fcListConds.add(ErpQueryUtil.simpleCond("expDate", ">=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                    // Quotations must also be unexpired on the invoice date and belong to a
                    // customer whose status is 'Y' and who is not expired.
                    fcListConds.add(ErpQueryUtil.simpleCond("#multiqu.cusId.cus#.status = 'Y' and #multiqu.cusId.cus#.expired = 0"));
                }

                // multiaso and multiqc are absent here because they match the customer through
                // asnRefId with asnRefType 'cus', not through cusId.
                if (isIn(lookupType, new String[]{"multiso", "multidn", "multisret", "multiqu", "multisi"})) {
                    long cusId = getMainData().getLong(1, "cusId");
                    if (cusId != 0) {
                        fcListConds.add(ErpQueryUtil.simpleCond("cusId", "in", getGpCoData(cusId)));
                    }
                    long curId = getMainData().getLong(1, "curId");
                    if (curId != 0) {
                        fcListConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                    }
                } else if ("multiaso".equals(lookupType)) {
                    fcListConds.add(ErpQueryUtil.simpleCond("asnRefType", "=", "cus"));
                    long cusId = getMainData().getLong(1, "cusId");
                    if (cusId != 0) {
                        fcListConds.add(ErpQueryUtil.simpleCond("asnRefId", "=", cusId + ""));
                    }
                    long curId = getMainData().getLong(1, "curId");
                    if (curId != 0) {
                        fcListConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                    }
                } else if ("multiqc".equals(lookupType)) {
                    // Filters through a subquery on qct because the customer and currency for QC
                    // are tested on qct rows. The closing parenthesis is added after the optional
                    // clauses.
                    StringBuffer cond = new StringBuffer(" #multiqc#.id in (select x.hId from qct x where x.asnRefType = 'cus' ");
                    long cusId = getMainData().getLong(1, "cusId");
                    if (cusId != 0) {
                        cond.append(" and x.asnRefId = " + cusId + " ");
                    }
                    long curId = getMainData().getLong(1, "curId");
                    if (curId != 0) {
                        cond.append(" and x.curId = " + curId + " ");
                    }
                    cond.append(")");
                    fcListConds.add(ErpQueryUtil.simpleCond(cond.toString()));
                }

                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
                    fcListConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
                }

                // "1=2" can never be true, so returns and invoice sources list nothing unless
                // negative quantities are allowed for this business entity and module.
                if (isIn(lookupType, new String[]{"multisret", "multisi"}) 
                    && !TradeUtil.checkAllowNegativeQty(getBeId(), getModule())) {

                    fcListConds.add(ErpQueryUtil.simpleCond("1=2"));
                }
                
                if("multisi".equals(lookupType)){
                    // Keeps the invoice being edited out of its own source list.
                    fcListConds.add(ErpQueryUtil.simpleCond("#multisi#.id != " + getMainData().getLong(1, "id")));
                }
                //pack
                if (sourceType.equals("pack")) {
                    // Packing sources are limited to documents that have a packing record with
                    // source type 'dn' in the current business entity.
                    fcListConds.add(ErpQueryUtil.simpleCond("exists (select * from packt as pt where pt.sourceType = 'dn' and pt.sourceId = #"+lookupType+"#.id  and pt.beId = @beId )"));
                }
                
                
            } else if ("sofooter".equals(lookupType) || "dnfooter".equals(lookupType) || "sretfooter".equals(lookupType)
                    || "qufooter".equals(lookupType) || "asofooter".equals(lookupType) || "qcfooter".equals(lookupType) || "sifooter".equals(lookupType)) {
                // The default prefix belongs to qufooter. Every other footer type replaces it, so
                // header fields of the source are reached through the footer's hId.
                String prefix = "qufooter.hId.multiqu.";
                if ("sofooter".equals(lookupType)) {
                    prefix = "sofooter.hId.multiso.";
                } else if ("dnfooter".equals(lookupType)) {
                    prefix = "dnfooter.hId.multidn.";
                } else if ("sretfooter".equals(lookupType)) {
                    prefix = "sretfooter.hId.multisret.";
                } else if ("asofooter".equals(lookupType)) {
                    prefix = "asofooter.hId.multiaso.";
                } else if ("qcfooter".equals(lookupType)) {
                    prefix = "qcfooter.hId.multiqc.";
                } else if ("sifooter".equals(lookupType)) {
                    prefix = "sifooter.hId.multisi.";
                }
                // Once the row has a source header, the footer lookup is limited to that header's
                // lines, and the header-level filters below are skipped.
                if (getMainFooter().getLong(index, "sourceId") != 0) {
                    fcListConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainFooter().getLong(index, "sourceId") + ""));
                } else {
                    fcListConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                    if ("qufooter".equals(lookupType)) {
                        fcListConds.add(ErpQueryUtil.simpleCond(prefix + "expDate", ">=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                        fcListConds.add(ErpQueryUtil.simpleCond("#qufooter.hId.multiqu.cusId.cus#.status = 'Y' and #qufooter.hId.multiqu.cusId.cus#.expired = 0"));
                    }

                    if (isIn(lookupType, new String[]{"sofooter", "dnfooter", "sretfooter", "qufooter", "sifooter"})) {
                        long cusId = getMainData().getLong(1, "cusId");
                        if (cusId != 0) {
                            fcListConds.add(ErpQueryUtil.simpleCond(prefix + "cusId", "in", getGpCoData(cusId)));
                        }
                        long curId = getMainData().getLong(1, "curId");
                        if (curId != 0) {
                            fcListConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));
                        }

                        if(lookupType.equals("sofooter")){
                            fcListConds.add(ErpQueryUtil.simpleCond("qcRequired", "=", "0"));
                        }
                    } else if ("asofooter".equals(lookupType)) {
                        fcListConds.add(ErpQueryUtil.simpleCond(prefix + "asnRefType", "=", "cus"));
                        // Footer lines that need QC are excluded for the sofooter and asofooter
                        // types.
                        fcListConds.add(ErpQueryUtil.simpleCond("qcRequired", "=", "0"));

                        long cusId = getMainData().getLong(1, "cusId");
                        if (cusId != 0) {
                            fcListConds.add(ErpQueryUtil.simpleCond(prefix + "asnRefId", "=", cusId + ""));
                        }
                        long curId = getMainData().getLong(1, "curId");
                        if (curId != 0) {
                            fcListConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));
                        }
                    } else if ("qcfooter".equals(lookupType)) {
                        // Unlike the other footer types, these conditions are not prefixed.
                        fcListConds.add(ErpQueryUtil.simpleCond("asnRefType", "=", "cus"));
                        long cusId = getMainData().getLong(1, "cusId");
                        if (cusId != 0) {
                            fcListConds.add(ErpQueryUtil.simpleCond("asnRefId", "=", cusId + ""));
                        }
                        long curId = getMainData().getLong(1, "curId");
                        if (curId != 0) {
                            fcListConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                        }
                    }

                    long virDeptId = getMainData().getLong(1, "virDeptId");
                    if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
                        fcListConds.add(ErpQueryUtil.simpleCond(prefix + "virDeptId", "=", virDeptId + ""));
                    }
                    
                    // The pack filter here uses hId because footer rows point to their header
                    // through it, while the header lookup above uses id.
                    if(!"sofooter".equals(lookupType)){
                        if ("dnfooter".equals(lookupType)) {
                            //pack
                            if (sourceType.equals("pack")) {
                             fcListConds.add(ErpQueryUtil.simpleCond("exists (select 1 from packt as pt where pt.sourceType = 'dn' and pt.sourceId = #" + lookupType + "#.hId  and pt.beId = @beId )"));
                            }
                         
                        } else if (("sretfooter".equals(lookupType) || "sifooter".equals(lookupType))
                                && !TradeUtil.checkAllowNegativeQty(getBeId(), getModule())) {
                            fcListConds.add(ErpQueryUtil.simpleCond("1=2"));
                        }
                    }
                    
                    if("sifooter".equals(lookupType)){
                        fcListConds.add(ErpQueryUtil.simpleCond("#sifooter#.hId != " + getMainData().getLong(1, "id")));
                    }
                }
            }  else if ("unitId".equals(columnName)) {
                    param.getAppendConds().add(ErpQueryUtil.simpleCond("proUnit.hId", "=", getMainFooter().getValueStr(index, "proId")));
                }
        } else if ("discFooter".equals(compId)) {
            final String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            if ("nGroupAcc".equals(event.getLookupAction().getLookupType())) {
                param.getAppendConds().add(ErpQueryUtil.simpleCond("account.isCorrAccAR", "=", "1"));
                setlookupParameter(param, "nGroupAcc");
                if (columnName.equals("sidisc_accId")) {
                    loadAcctCondFromBjm(param, getADisc().getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
                }
            } else if ("bjm".equals(event.getLookupAction().getLookupType())) {
                setlookupParameter(param, "bjm");
                loadBjmCondFromAcct(param, getADisc().getLong(index, "accId"));
            }
        } else if (compId.equals("sidepo")) {
            final String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            // Saves the row for later handling of this lookup. Because the field is static, other
            // open views overwrite it.
            currentRowIndex = index;
            if ("sTranId".equals(columnName) || "sorId".equals(columnName)) {
                // Redirects the lookup to the "arDepoApp" search. The format is cleared and the
                // business entity is set so that the new search's own settings are used.
                param.setFormat(null);
                param.setBeId(getBeId());
                param.setStSearch("arDepoApp");
                event.getLookupAction().setLookupType("arDepoApp");

                param.getExtraFields().add("sorId");
                param.getExtraFields().add("sTranType");
                param.getExtraFields().add("sTranId");
                param.getExtraFields().add("sTranCode");
                param.getExtraFields().add("sTranDesc");

                // validate balance of deposite.
                SqlTable depoRecTable = load_depositReceipt();
                // Only deposit receipts the user has access rights to are kept. The filtered table
                // is saved in the controller so that later steps can reuse the same list.
                SqlTable validDepoRecTable = removeRecordWithoutAccessRight(depoRecTable);
                controller.setVariable("lastDepoRecTable", validDepoRecTable);

                String idList = "";
                // SqlTable rows start at 1. This builds a tuple list such as ('t', 5, 'r', 7,
                // 'L'), ('t', 6, 'r', 7, 'L') to match the five-part deposit key.
                for (int i = 1; i <= validDepoRecTable.size(); i++) {
                    idList += ("".equals(idList) ? "" : ", ") + "('" + validDepoRecTable.getValueStr(i, "sTranType") + "', "
                            + validDepoRecTable.getLong(i, "sTranId") + ", '"
                            + validDepoRecTable.getValueStr(i, "refType") + "', "
                            + validDepoRecTable.getLong(i, "sorId") + ", '"
                            + validDepoRecTable.getValueStr(i, "lot") + "')";
                }

                // exclude deposite with zero balance.
                fcListConds.add(ErpQueryUtil.simpleCond("calc_fin_outstand2('depo', 'siso', " + getMainData().getLong(1, "id")
                        + ",  #arDepoApp#.sTranType,  #arDepoApp#.sTranId, #arDepoApp#.refType, #arDepoApp#.sorId, #arDepoApp#.lot, '"
                        + getMainData().getValueStr(1, "tDate") + "') > 0"));

                // always add this condition
                fcListConds.add(ErpQueryUtil.simpleCond("AIType", "=", "cus"));
                fcListConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
                if (!"".equals(idList)) {
                    fcListConds.add(ErpQueryUtil.simpleCond("(a.sTranType, a.sTranId, a.refType, a.sorId, a.lot) in (" + idList + ")"));
                } else {
                    // With no accessible deposit, "1 = 2" makes the lookup return nothing. Without
                    // it, the tuple filter would be dropped and every deposit would be listed.
                    fcListConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                }
                long cusId = getMainData().getLong(1, "cusId");
                if (cusId != 0) {
                    fcListConds.add(ErpQueryUtil.simpleCond("AIId", "in", getGpCoData(cusId)));
                }
                fcListConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));

            } else if ("sidepo_sTranId".equals(columnName)) {
                param.setFormat(null);
                param.setBeId(getBeId());
                param.setStSearch("loadArDepo");
            }
        } else if (compId.equals("sipaym")) {
            int index = event.getLookupAction().getRowIndex();
            if ("settlemthAccount".equals(event.getLookupAction().getLookupType())) {
                fcListConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", getCoaSetId() + ""));
                long slmId = getSiPaym().getLong(index, "slmId");
                // The payment-account filter applies only when a settlement method is chosen on
                // the row.
                if (slmId > 0) {
                    fcListConds.add(ErpQueryUtil.simpleCond("settlemthAccount.id.paymentAccount.hId", "=", slmId + ""));
                }
                loadAcctCondFromBjm(param, getSiPaym().getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
                // Marks the lookup with the changeId parameter so that it is handled as a change
                // of the row's id field.
                param.addParam("changeId", true);
            } else if ("bjm".equals(event.getLookupAction().getLookupType())) {
                setlookupParameter(param, "bjm");
                loadBjmCondFromAcct(param, getSiPaym().getLong(index, "accId"));
            }
        }

    }

}
