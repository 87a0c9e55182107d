package com.zaldator.erp.ac.bean.view.module;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.aitype.AITypeHandler;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.web.LookupDecorateEvent;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * Handles the lookup parameter setup for the multi-receipt screen: it builds
 * search conditions for the settlement, deposit application and debtor
 * sub-tables.
 */
@ManagedBean(name = "acMultiRec")
@ViewScoped
public class MultiRecBean  extends MacAcCalcModuleBean {
	private int currentRowIndex = 0;
	private long debtorId = 0l;
	private String debtorType = "all";
	private String sTranType = "";

    private SqlTable subFTDepoUsed = new SqlTable();
    private SqlTable subFTInvSetDepoRec = new SqlTable();

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
	    super.lookupParameter(event);
	    StParameter param = (StParameter) event.getSource();
	    String compId = event.getComponentId();

	    // Later branches add to this list directly, so a list is always set on the parameter
	    // before any branch runs.
	    List<FormatCond> appendConds = param.getAppendConds();
	    if(appendConds == null) {
	        appendConds = ListLib.newList();
	        param.setAppendConds(appendConds);
        }


        if(compId.equals("subFTInvSetDepoRec")) {
        	String columnName = event.getLookupAction().getFrom();
        	int index = event.getLookupAction().getRowIndex();
        	currentRowIndex = index;
        	if("sTranId".equals(columnName)) {
        		boolean loadGroupCo = false;
        		debtorId = subFTInvSetDepoRec.getLong(index, "AIId");
        		debtorType = subFTInvSetDepoRec.getString(index, "AIType");
        		sTranType = subFTInvSetDepoRec.getString(index, "sTranType");
        		// Row indexes start at 1, so zero or less means no debtor row is selected.
        		if(getSelectedDebtorRow() > 0) {
        			loadGroupCo = getDebtorDetails().getBoolean(getSelectedDebtorRow(), "loadGroupCo");
        		}

        		// A row with no AIId of its own falls back to the debtor selected on the main
        		// screen. The same applies to an empty AIType below.
        		if(debtorId == 0l) {
					debtorId = getSelectedDebtorId();
				}

				if(StringLib.isEmpty(debtorType)) {
        			debtorType = getSelectedAIType();
				}

        		// The format is cleared so the conditions below decide the rows.
        		param.setFormat(null);
        		param.setBeId(getBeId());

        		// For deposits, only the "oldso" transaction type is narrowed here. Other deposit
        		// types get no id filter.
        		if("deposit".equals(subFTInvSetDepoRec.getString(index, "settleType"))) {
                    if("oldso".equals(subFTInvSetDepoRec.getString(index, "sTranType"))) {
                        String idListStr = "";
                        // The accessible rows are saved under a controller variable before
                        // filtering, so that later steps can reuse the same set.
                        SqlTable depoBalTable = removeRecordWithoutAccessRight(load_depositBalance());
                        controller.setVariable("lastDepoBalTable", depoBalTable);

                        if(depoBalTable != null && depoBalTable.size() > 0) {
                            // SqlTable rows are 1-based, so the loop runs from 1 to size
                            // inclusive.
                            for(int i = 1; i <= depoBalTable.size(); i++) {
                                long id = depoBalTable.getLong(i, "sTranId");
                                // Builds a comma-separated id list, for example "15,22,30".
                                idListStr += (StringLib.isEmpty(idListStr) ? id+"" : "," + id);
                            }
                        }
                        if(!StringLib.isEmpty(idListStr)){
                            appendConds.add(ErpQueryUtil.simpleCond("id", "in", idListStr));
                        }else{
                            // A condition that is never true, so the lookup returns no rows when
                            // no accessible deposit balance exists. Without it, the lookup would
                            // list every deposit.
                            appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                        }
                    }
                }else if(!StringLib.isEmpty(subFTInvSetDepoRec.getString(index, "sTranType")) && MacUtil.isIn(subFTInvSetDepoRec.getString(index, "sTranType"), "arTran", "arIni", "siso", "poscoreDeliveryNote")){
					// sTranId is requested as an extra field so the chosen row's id comes back
					// with the lookup result.
					param.addExtraField("sTranId");
					String idListStr = "";
                    SqlTable outstandingTable = removeRecordWithoutAccessRight(load_outstandingInvoice());
                    controller.setVariable("lastOsTable", outstandingTable);

                    if(outstandingTable != null && outstandingTable.size() > 0) {
                        for(int i = 1; i <= outstandingTable.size(); i++) {
                            long id = outstandingTable.getLong(i, "sTranId");
                            idListStr += (StringLib.isEmpty(idListStr) ? id+"" : "," + id);
                        }
                    }
                    if(!StringLib.isEmpty(idListStr)){
                        appendConds.add(ErpQueryUtil.simpleCond("id", "in", idListStr));
                    }else{
                        // Same empty-result guard: with no accessible outstanding invoice, the
                        // lookup shows nothing.
                        appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                    }
				}
				// With virtual departments on and source ids in use, results are limited to the
				// selected debtor's virtual department.
				if(VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil.useVirDeptSourceId(getBeId())) {
					if(getSelectedDebtorVirDeptId() == 0) {
						appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
					}else {
						appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + getSelectedDebtorVirDeptId()));
					}

				}

			} else if("subFTInvSetDepoRec_sTranId".equals(columnName)) {
        		// Cleared on purpose so the AIId filter below is built from the outstanding and
        		// deposit rows, not from the last row's debtor.
        		debtorId = 0l;
				param.setFormat(null);
				param.setBeId(getBeId());
				param.setStSearch("arSettlement");
				event.getLookupAction().setLookupType("arSettlement");

                // extra fields returned by the lookup
                param.getExtraFields().add("eDiscAmt");
                param.getExtraFields().add("eDiscRate");
                param.getExtraFields().add("AIType");
                param.getExtraFields().add("settleType");
                param.getExtraFields().add("sTranType");
                param.getExtraFields().add("sTranId");
                param.getExtraFields().add("sTranCode");
                param.getExtraFields().add("sTranDesc");

                // Adds one field per analysis code, AI1 up to AI numAICode.
                for(int k=1; k<=ErpStaticVar.AICode.numAICode; k++) {
                    param.getExtraFields().add("AI" + k);
                }

				// Escaped because it is placed inside quoted SQL text in two conditions below.
				String proposedDate = escapeSqlLiteral(getMainData().getValueStr(1, "tDate"));
                SqlTable outstandingTable = removeRecordWithoutAccessRight(load_outstandingInvoice());
                SqlTable depositBalTable = removeRecordWithoutAccessRight(load_depositBalance());
                controller.setVariable("lastOsTable", outstandingTable);
                controller.setVariable("lastDepoBalTable", depositBalTable);

                String indexCode="";
                if(outstandingTable != null && outstandingTable.size() > 0) {
                	for(int i=1; i<=outstandingTable.size(); i++) {
	                	// Keys are transaction type and id, each quoted, for example
	                	// 'arTran_15','arIni_22'. Outstanding invoices come first, then deposit
	                	// balances. Both loops share one string, so the comma is added only when
	                	// the string is non-empty.
	                	indexCode+= ("".equals(indexCode) ? "" : ",") +  "'" + outstandingTable.getString(i, "sTranType") + "_" + outstandingTable.getLong(i, "sTranId") + "'";
	                }
                }

                if(depositBalTable != null && depositBalTable.size() > 0) {
                	for(int i=1; i<=depositBalTable.size(); i++) {
	                	indexCode+= ("".equals(indexCode) ? "" : ",") +  "'" + depositBalTable.getString(i, "sTranType") + "_" + depositBalTable.getLong(i, "sTranId") + "'";
	                }
                }

	            // Keeps only transactions that still have an outstanding amount at the proposed
	            // date, measured for this multi-receipt document's id.
	            appendConds.add(ErpQueryUtil.simpleCond("calc_fin_outstand2('settle', 'multiRec', " + getMainData().getLong(1, "id") + ", #arSettlement#.sTranType, #arSettlement#.sTranId, '', 0,'', '"+ proposedDate +"') > 0"));
                appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId()+""));
                if(!"".equals(indexCode)) {
	                appendConds.add(ErpQueryUtil.simpleCond("indexCode", "in", indexCode));
                }else {
                	// If neither table gave a key, this forces an empty result instead of an
                	// unfiltered settlement list.
                	appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                }

                // A non-zero debtorId is the sole filter value. With zero, the AIIds of all
                // outstanding rows and then all deposit rows are appended. Duplicates are kept.
                String gpCoCusList = ConvertLib.toString(debtorId);
                if(debtorId == 0l) {
                	if(outstandingTable != null && outstandingTable.size() > 0) {
	                	for(int i=1; i<=outstandingTable.size(); i++) {
		                	gpCoCusList+= (StringLib.isEmpty(gpCoCusList) ? outstandingTable.getValueStr(i, "AIId") : "," + outstandingTable.getValueStr(i, "AIId"));
		                }
	                }

					if(depositBalTable != null && depositBalTable.size() > 0) {
	                	for(int i=1; i<=depositBalTable.size(); i++) {
		                	gpCoCusList+= (StringLib.isEmpty(gpCoCusList) ? depositBalTable.getValueStr(i, "AIId") : "," + depositBalTable.getValueStr(i, "AIId"));
		                }
	                }
                }
                if(!StringLib.isEmpty(gpCoCusList)) {
                	appendConds.add(ErpQueryUtil.simpleCond("AIId", "in", gpCoCusList));
                }

				if(VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil.useVirDeptSourceId(getBeId())) {
					if(getSelectedDebtorVirDeptId() == 0) {
						appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
					}else {
						appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + getSelectedDebtorVirDeptId()));
					}

				}

				appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));

                // An expired settlement still shows if its expiry date is after the proposed date.
                appendConds.add(ErpQueryUtil.simpleCond("#arSettlement#.expired = 0 or (#arSettlement#.expired = 1 and #arSettlement#.expiredDate > '"+ proposedDate +"') "));

            } else if("AIId".equals(columnName)) {
                String curAIType = subFTInvSetDepoRec.getString(index, "AIType");
                if(AITypeUtil.isAITypeExists(curAIType)) {
                    AITypeHandler handler = AITypeUtil.getAITypeHandler(curAIType);
                    List<FormatCond> tempFormatCond = handler.getSearchCond(getBeId(), getModule());

                    // With a selected debtor, the lookup is limited to the ids from getGpCoData.
                    // An empty result adds no id filter.
                    if (getSelectedDebtorId() > 0) {
                        String AIIds = getGpCoData(curAIType, getSelectedDebtorId());
                        if (!StringLib.isEmpty(AIIds)) {
                            appendConds.add(ErpQueryUtil.simpleCond("id", "in", AIIds));
                        }
                    } else {
                        // Nothing can be chosen until a debtor is selected.
                        param.getAppendConds().add(ErpQueryUtil.simpleCond("1=2"));
                    }

                    // The handler's own conditions for this AI type are added in every case.
                    param.getAppendConds().addAll(tempFormatCond);
                }
			}
        } else if(compId.equals("subFTDepoUsed")) {
        	String columnName = event.getLookupAction().getFrom();
        	int index = event.getLookupAction().getRowIndex();
        	currentRowIndex = index;
        	// All three columns open the same deposit application lookup.
        	if("sTranId".equals(columnName) || "subFTDepoUsed_sTranId".equals(columnName) || "sorId".equals(columnName)) {
				boolean loadGroupCo = false;
				debtorId = subFTDepoUsed.getLong(index, "AIId");
				debtorType = subFTDepoUsed.getString(index, "AIType");
        		if(getSelectedDebtorRow() > 0) {
        			loadGroupCo = getDebtorDetails().getBoolean(getSelectedDebtorRow(), "loadGroupCo");
        		}

        		if(debtorId == 0l) {
					debtorId = getSelectedDebtorId();
				}

				if(StringLib.isEmpty(debtorType)) {
        			debtorType = getSelectedAIType();
				}

        		param.setFormat(null);
        		param.setBeId(getBeId());
        		param.setStSearch("arDepoApp");
        		event.getLookupAction().setLookupType("arDepoApp");

                // extra fields returned by the lookup
                param.getExtraFields().add("AIType");
                param.getExtraFields().add("sorId");
                param.getExtraFields().add("sTranType");
                param.getExtraFields().add("sTranId");
                param.getExtraFields().add("sTranCode");
                param.getExtraFields().add("sTranDesc");

                for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                    param.getExtraFields().add("AI" + k);
                }

				String proposedDate = escapeSqlLiteral(getMainData().getValueStr(1, "tDate"));
                // Only the rows that pass the access check are used and saved.
                SqlTable depoRecTable = load_depositReceipt();
                SqlTable validDepoRecTable = removeRecordWithoutAccessRight(depoRecTable);
                controller.setVariable("lastDepoRecTable", validDepoRecTable);

                String idList = "";
                // Each row becomes a five-value tuple matched against the deposit row key, for
                // example ('arTran', 5, 'so', 7, 'L1'). Text parts are escaped; the ids are
                // numbers.
                for(int i = 1; i <= validDepoRecTable.size(); i++) {
                    idList += ("".equals(idList) ? "" : ", ")
                            + "('" + escapeSqlLiteral(validDepoRecTable.getValueStr(i, "sTranType"))
                            + "', " + validDepoRecTable.getLong(i, "sTranId")
                            + ", '"+ escapeSqlLiteral(validDepoRecTable.getValueStr(i, "refType"))
                            +"', "+ validDepoRecTable.getLong(i, "sorId")
                            +", '"+ escapeSqlLiteral(validDepoRecTable.getValueStr(i, "lot")) +"')";
                }

                appendConds.add(ErpQueryUtil.simpleCond("calc_fin_outstand2('depo', 'multiRec', "
                        + getMainData().getLong(1, "id")
                        + ", #arDepoApp#.sTranType, #arDepoApp#.sTranId, #arDepoApp#.refType, #arDepoApp#.sorId, #arDepoApp#.lot, '"+ proposedDate +"') > 0"));

				appendConds.add(ErpQueryUtil.simpleCond("AIType", "=", debtorType));
				appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId()+""));
				appendConds.add(ErpQueryUtil.simpleCond("sTranType", "in", BsFlowAccUtil.getDepUtilisedSQLList(getBeId(), "recReg")));
				if(!StringLib.isEmpty(idList)) {
	                // Restricts the lookup to deposit receipts the user may access, matching all
	                // five key columns together.
	                appendConds.add(ErpQueryUtil.simpleCond("(a.sTranType, a.sTranId, a.refType, a.sorId, a.lot) in (" + idList + ")"));
                }else {
                	appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                }

				if(debtorId == 0l) {
					// Without a debtor from the row or the selected debtor, no deposit can be
					// offered.
					appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
				}

				// Deposits use a different setting from the settlement branch (useVirDeptDepo
				// instead of useVirDeptSourceId).
				if(VirDeptUtil.enableVirDept(getBeId())  && FinanceUtil.useVirDeptDepo(getBeId())) {
					// With virtual departments on, a selected debtor that has no virtual
					// department yields no rows.
					if(getSelectedDebtorVirDeptId() == 0) {
						appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
					}else {
						appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + getSelectedDebtorVirDeptId()));
					}

				}

				appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
		    } else if("AIId".equals(columnName)) {
		        String curAIType = subFTDepoUsed.getString(index, "AIType");
                if(AITypeUtil.isAITypeExists(curAIType)) {
                    AITypeHandler handler = AITypeUtil.getAITypeHandler(curAIType);
                    List<FormatCond> tempFormatCond = handler.getSearchCond(getBeId(), getModule());

                    if (getSelectedDebtorId() > 0) {
                        String AIIds = getGpCoData(curAIType, getSelectedDebtorId());
                        if (!StringLib.isEmpty(AIIds)) {
                            appendConds.add(ErpQueryUtil.simpleCond("id", "in", AIIds));
                        }
                    } else {
                        param.getAppendConds().add(ErpQueryUtil.simpleCond("1=2"));
                    }
                    param.getAppendConds().addAll(tempFormatCond);
                }
			}
        } else if(compId.equals("multirecdebtor")){
            SqlTable multirecdebtor = getDebtorDetails();
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            currentRowIndex = index;

        	if("accId".equals(columnName)){
        		appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", getCoaSetId() + ""));
        	}else if("bkopNoId".equals(columnName)){
        		// Bank options are limited to those whose hId is this row's AIId.
        		appendConds.add(ErpQueryUtil.simpleCond("hId", "=", multirecdebtor.getLong(index, "AIId") + ""));
        	}else if(columnName.equals("multirecdebtor_accId")){
                MacBeanUtil.loadAcctCondFromBjm(param, multirecdebtor.getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
            }else if(event.getLookupAction().getLookupType().equals("bjm") && columnName.equals("multirecdebtor_accDesc")) {
                MacBeanUtil.loadBjmCondFromAcct(param, multirecdebtor.getLong(index, "accId"));
            }
        }
	}

	/**
	 * Puts a value inside single quotes of a SQL text. Backslashes are doubled first, then single
	 * quotes are doubled, so O'Brien becomes O''Brien. Null becomes an empty string.
	 */
	private static String escapeSqlLiteral(String value) {
		if(value == null) {
			return "";
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

}
