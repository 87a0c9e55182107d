/*
 * Validates and prepares a multi-party receipt entity around save and delete, and keeps a
 * per-debtor record, managed through the GenRecLocal bean, in step with it. Before save, the
 * checks remove zero-amount settlement and deposit rows and any debtor row left without lines.
 * They also require a source transaction on invoice settlements, reject duplicate lines, compare
 * settlement and deposit amounts with outstanding balances fetched per debtor, and require every
 * line's party to exist in the debtor table. The recId column of multirecdebtor is the shared
 * state: it is zeroed for new or saveAs saves, refilled from existing recReg rows for saved
 * headers, compared with stored rows to delete records whose debtor disappeared, and after save is
 * loaded or generated and written back with direct SQL.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.ArLocal;
import com.zaldator.erp.ac.share.interfaces.local.GenRecLocal;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds no fields, so every check works only on the entity and parameters it is given and on what
 * it reads from the database or other beans.
 */
public class MultiRecChecker {

	/**
	 * Prunes the detail tables in place before the other save checks look at them. Amounts are
	 * compared with exactly 0, so a value such as 0.001 keeps its row. The method never adds a
	 * message and always returns an empty list.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
	public List<CheckMsg> removeEmptyAmount(final SeSaveParam param) {
		final SqlEntity entity = param.getSqlEntity();
		final List<CheckMsg> msgs = ListLib.newList();
		
		SqlTable multirect = entity.getData("multirect");
		// Rows are 1-based and walked from the last down, so deleting row i does not shift the
		// index of any row not yet visited.
		for (int i = multirect.size(); i >= 1; i --) {
			if (multirect.getDouble(i, "amt") == 0) {
				multirect.deleteRow(i);
			}
		}
		
		SqlTable multirecdepo = entity.getData("multirecdepo");
		for (int i = multirecdepo.size(); i >= 1; i --) {
			if (multirecdepo.getDouble(i, "depoAmt") == 0) {
				multirecdepo.deleteRow(i);
			}
		}
		
		// A debtor row is kept only if at least one settlement row (settleAIId, AIType,
		// settleVirDeptId) or one deposit row (applyAIId, AIType, applyVirDeptId) still refers to it.
		// This runs after the zero-amount rows above are removed, so a debtor whose only lines had
		// zero amounts is dropped too.
		SqlTable multirecdebtor = entity.getData("multirecdebtor");
		int rec;
		for (int i = multirecdebtor.size(); i >= 1; i --) {
			// Looks for a settlement row whose settleAIId, AIType and settleVirDeptId equal this
			// debtor row's AIId, AIType and virDeptId. The result is -1 when there is none, and
			// only then are the deposit rows tried.
			rec = MacSqlTableLib.seek(multirect, new String[]{"settleAIId", "AIType", "settleVirDeptId"}, multirecdebtor, new String[]{"AIId", "AIType", "virDeptId"}, i);

			if (rec == -1) {
				rec = MacSqlTableLib.seek(multirecdepo, new String[]{"applyAIId", "AIType", "applyVirDeptId"}, multirecdebtor, new String[]{"AIId", "AIType", "virDeptId"}, i);
				if (rec == -1) {
					multirecdebtor.deleteRow(i);
				}
			}
		}

		return msgs;
	}

	/**
	 * Collects every offending row into one REQUIRED_FIELD message instead of one message per row,
	 * so the client can highlight all of them at once.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10, actionBreaker = true)
	public List<CheckMsg> checkCompulsoryFields(final SeSaveParam param) {
		final SqlEntity entity = param.getSqlEntity();
		final List<CheckMsg> msgs = ListLib.newList();


        CheckMsg validError = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD);

		SqlTable multirect = entity.getData("multirect");
		for (int i = 1; i <= multirect.size(); i ++) {

			// Only rows settled against an invoice need a source transaction; other settleType
			// values may leave sTranId at 0.
			if ("invoice".equals(multirect.getString(i, "settleType")) && multirect.getLong(i, "sTranId") == 0) {
				MsgLocator locator = new MsgLocator("multirect", "sTranId");
				locator.setRow(i);
				validError.getLocators().add(locator);
			}
		}
		if (validError.getLocators().size() > 0) {
			msgs.add(validError);
		}
		
		
		return msgs;
	}



	/**
	 * Two settlement rows are duplicates when sTranId, sTranType, settleAIId, AIType and curId all
	 * match. For example, if rows 1 and 3 match, the pass with i=1 and j=3 marks row 1 and the
	 * pass with i=3 and j=1 marks row 3, giving four locators in one message.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 20, actionBreaker = true)
	public List<CheckMsg> duplicateMainFooterChk(final SeSaveParam param) {
		final SqlEntity entity = param.getSqlEntity();
		final List<CheckMsg> msgs = ListLib.newList();

		CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "ce01_ac.duplicatedSTran");
		validError.setInfo_desc(CawGlobal.getMess("ce01_ac.duplicatedSTran"));

		boolean isDuplicated = false;
		SqlTable multirect = entity.getData("multirect");

		long sTranId = 0;
		String sTranType = "";
		long settleAIId = 0;
		String AIType = "";
		long curId = 0;
		for (int i = 1; i <= multirect.size(); i ++) {
			sTranType = multirect.getString(i, "sTranType");
			sTranId = multirect.getLong(i, "sTranId");
            settleAIId = multirect.getLong(i, "settleAIId");
            AIType = multirect.getString(i, "AIType");
			curId = multirect.getLong(i, "curId");
			for (int j = 1; j <= multirect.size(); j ++) {
				// This is a full pairwise scan, so the cost grows with the square of the row
				// count, and a row matching several others gets one pair of locators per match.
				if (i != j && multirect.getLong(j, "sTranId") == sTranId && AIType.equals(multirect.getString(j, "AIType")) && multirect.getLong(j, "settleAIId") == settleAIId
                        && sTranType.equals(multirect.getString(j, "sTranType")) && multirect.getLong(j, "curId") == curId) {
					isDuplicated = true;
					MsgLocator locator = new MsgLocator("multirect", "sTranId");
					locator.setRow(i);
					validError.getLocators().add(locator);

					locator = new MsgLocator("multirect", "curId");
					locator.setRow(i);
					validError.getLocators().add(locator);
				}
			}
		}
		// isDuplicated is set on exactly the paths that add locators, so either half of this test
		// alone gives the same outcome.
		if (validError.getLocators().size() > 0 || isDuplicated) {
			msgs.add(validError);
		}

		return msgs;
	}


	/**
	 * Works like the settlement duplicate check but on deposit rows, where a duplicate means the
	 * same sTranId, sorId and lot. The sTranId and lot columns of each matching row are
	 * highlighted.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 20, actionBreaker = true)
	public List<CheckMsg> duplicateDepositApplicationChk(final SeSaveParam param) {
		final SqlEntity entity = param.getSqlEntity();
		final List<CheckMsg> msgs = ListLib.newList();

		CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "ce01_ac.duplicatedSTran");
		validError.setInfo_desc(CawGlobal.getMess("ce01_ac.duplicatedSTran"));

		String depoTableName = "multirecdepo";
		SqlTable depoTable = entity.getData(depoTableName);
		boolean isDuplicated = false;
		long sTranId = 0;
		long sorId = 0;
		String lot = "";
		for (int i = 1; i <= depoTable.size(); i ++) {
			sTranId = depoTable.getLong(i, "sTranId");
			sorId = depoTable.getLong(i, "sorId");
			lot = depoTable.getString(i, "lot");
			for (int j = 1; j <= depoTable.size(); j ++) {
                // lot is read as a string and compared with equals, so a null lot on row i would
                // fail here rather than count as a match.
                if (i != j && depoTable.getLong(j, "sTranId") == sTranId && depoTable.getLong(j, "sorId") == sorId && lot.equals(depoTable.getString(j, "lot"))) {
					isDuplicated = true;
					MsgLocator locator = new MsgLocator(depoTableName, "sTranId");
					locator.setRow(i);
					validError.getLocators().add(locator);

					locator = new MsgLocator(depoTableName, "lot");
					locator.setRow(i);
					validError.getLocators().add(locator);
				}
			}
		}
		if (validError.getLocators().size() > 0 || isDuplicated) {
			msgs.add(validError);
		}

		return msgs;
	}

    /**
     * Clears every debtor row's recId when the save is a saveAs or the header has no id yet. genRR
     * later sees recId 0 and generates a new record instead of loading the one tied to the source
     * document.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 40, actionBreaker = true)
    public List<CheckMsg> checkSaveAction(final SeSaveParam param) {

        final List<CheckMsg> msgs = ListLib.newList();
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        SqlTable multirecdebtor = entity.getData("multirecdebtor");
        JSONObject saveParamJSON = param.getJsonParam();
        String saveActionType = "";
        // The saveActionType key is optional; without it the string stays empty and only the
        // header id decides.
        if (saveParamJSON != null && saveParamJSON.containsKey("saveActionType")) {
            saveActionType = saveParamJSON.getString("saveActionType");
        }
        if ((saveActionType.equals("saveAs") || mainData.getLong(1, "id") == 0 ) && multirecdebtor != null && multirecdebtor.size() > 0 ) {
            for (int i = 1; i <= multirecdebtor.size(); i ++) {
                multirecdebtor.setLong(i, "recId", 0);
            }
        }

        return msgs;
    }


	/**
	 * For each debtor row, this gathers its invoice settlement lines and fetches their outstanding
	 * balances. Any line that exceeds the balance, or that has no outstanding entry, is flagged.
	 * All findings go into one FAILED_SAVE message.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 1, actionBreaker = true)
	public List<CheckMsg> chkOSBalance(final SeSaveParam param) {
		final List<CheckMsg> msgs = ListLib.newList();
		SqlEntity entity = param.getSqlEntity();
		SqlTable multirect = entity.getData("multirect");

		if (multirect == null) {
			// Returns null instead of an empty list when the entity has no settlement table.
			return null;
		}
		SqlTable multirecdebtor = entity.getData("multirecdebtor");



		boolean isOverSettlement = false;
		CheckMsg overSettlement = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.overSettlement"));
		overSettlement.setInfo_desc(CawGlobal.getMess("ce01_ac.overSettlement"));
		// These four columns are added to the live settlement table and receive the invoice
		// amount, domestic amount and both balances found for each matched line, so they travel on
		// with the entity after this check.
		multirect.addField(new SqlTableField("checkerInvoiceAmt", Double.class));
		multirect.addField(new SqlTableField("checkerInvoiceDomAmt", Double.class));
		multirect.addField(new SqlTableField("checkerInvoiceBal", Double.class));
		multirect.addField(new SqlTableField("checkerInvoiceDomBal", Double.class));

		String aiType = "";
		long aiId = 0;
		long recId = 0;
		int row = 0;
		// One empty table with multirect's structure is reused for every debtor; it is cleared at
		// the start of each pass so lines from the previous debtor are not resent.
		SqlTable invSetList = multirect.genEmptyTable();

		for (int j = 1; j <= multirecdebtor.size(); j ++) {
			aiType = multirecdebtor.getString(j, "AIType");
			aiId = multirecdebtor.getLong(j, "AIId");
			recId = multirecdebtor.getLong(j, "recId");

			if (invSetList == null) {
				invSetList = multirect.genEmptyTable();
			}
			if (invSetList != null) {
				invSetList.clear();
				row = 0;
				for (int i = 1; i <= multirect.size(); i ++) {
					// The same filter appears again in the highlight loop below: same AIType and
					// settleAIId as the debtor, a non-zero sTranId, and settleType invoice.
					if (multirect.getString(i, "AIType").equals(aiType) && multirect.getLong(i, "settleAIId") == aiId && multirect.getLong(i, "sTranId") != 0
							&& "invoice".equals(multirect.getString(i, "settleType"))) {
						row = invSetList.addRow();
						invSetList.setString(row, "AIType", aiType);
						invSetList.setLong(row, "settleAIId", aiId);
						invSetList.setLong(row, "sTranId", multirect.getLong(i, "sTranId"));
						invSetList.setString(row, "sTranType", multirect.getString(i, "sTranType"));
					}
				}
				if (invSetList != null && invSetList.size() > 0) {
					// The debtor's recId is passed as well, along with the header id inside the
					// helper, when querying outstanding invoices for this party.
					SqlTable osList = getOutstandingInvoice(recId, aiType, aiId, invSetList, entity, param.getModule());
					if (osList != null && osList.size() > 0) {
						// Stores the outstanding list as JSON in the save parameters under a key
						// such as osInvoice-X-42 for type X and party 42, one entry per debtor
						// that had results.
						param.getJsonParam().put("osInvoice" + "-" + aiType + "-" + aiId, JSON.toJSONString(osList));

						for (int i=1; i<=multirect.size(); i++) {
							boolean needHighlight = false;
							if (multirect.getString(i, "AIType").equals(aiType) && multirect.getLong(i, "settleAIId") == aiId && multirect.getLong(i, "sTranId") != 0
									&& "invoice".equals(multirect.getString(i, "settleType"))) {

								// Matches the settlement line to an outstanding invoice by sTranId
								// and sTranType.
								int rec = MacSqlTableLib.seek(osList, new String[]{"sTranId", "sTranType"}, multirect, new String[]{"sTranId", "sTranType"}, i);
								if (rec != -1) {
									multirect.setValue(i, "checkerInvoiceAmt", osList.getValue(rec, "amt"));
									multirect.setValue(i, "checkerInvoiceDomAmt", osList.getValue(rec, "invDomAmt"));
									multirect.setValue(i, "checkerInvoiceBal", osList.getValue(rec, "balAmt"));
									multirect.setValue(i, "checkerInvoiceDomBal", osList.getValue(rec, "balInvDomAmt"));
									// The test depends on the invoice's sign. With amt 500 and
									// balAmt 200, a line of 250 exceeds the balance and is
									// flagged. With amt -500 and balAmt -200, a line of -250 is
									// below the balance and is flagged. With amt 0, neither branch
									// can flag the line.
									if ( (osList.getDouble(rec, "amt") > 0 && multirect.getDouble(i, "amt") > osList.getDouble(rec, "balAmt"))
											|| (osList.getDouble(rec, "amt") < 0 && multirect.getDouble(i, "amt") < osList.getDouble(rec, "balAmt"))) {
										isOverSettlement = true;
										needHighlight = true;
									}
								} else {
									isOverSettlement = true;
									needHighlight = true;
								}

								if (needHighlight) {
									MsgLocator locator = new MsgLocator("multirect", "sTranId");
									locator.setRow(i);
									overSettlement.getLocators().add(locator);
								}
							}

						}
					} else {
						// When the query returns nothing for a debtor that has invoice lines, the
						// save is marked as over-settled, but no row locator is added.
						isOverSettlement = true;
					}
				}
			}



		}



		if (isOverSettlement) {
			msgs.add(overSettlement);
		}

		return msgs;
	}

	/**
	 * Builds an XML list of the requested sTranId and sTranType pairs and asks the ArLocal bean
	 * for those outstanding invoices. It returns the first table of the result, or null when
	 * nothing is requested or the result is not a list.
	 */
	public SqlTable getOutstandingInvoice(long recregId, String AIType, long AIId, SqlTable invSetList, final SqlEntity entity, String moduleFrom) {

		SqlTable mainData = entity.getMainData();
		if (invSetList != null && invSetList.size() > 0) {
			String invList = MacXMLUtil.buildXmlString(invSetList,
					new String[]{"sTranId", "sTranType"},
					new String[]{"sTranId","sTranType"});
			long beId = mainData.getLong(1, "beId");
			long uId = 0;
			// The transaction date range runs from the empty time up to the header's tDate, and
			// the due date range from the empty time to the maximum date, so only the transaction
			// date bounds the search.
			String sDate = DateLib.dateToString(DateLib.getEmptyTime());
			String eDate = DateLib.dateToString( (Date) mainData.getValue(1, "tDate") );
			String sDDate = DateLib.dateToString(DateLib.getEmptyTime());
			String eDDate = DateLib.dateToString(DateLib.getMaxDate());

			// The allowed invoice transaction types are looked up for the header's beId under
			// recReg and passed in XML form.
			String sTranType = BsFlowAccUtil.getInvoiceList(beId, "recReg");
			String sTranTypeXML = FinanceUtil.getsTranTypeXMLString(sTranType);

			ArLocal arQuery = FinanceCheckerUtil.getArEJB();

			Object result = arQuery.getOsInvoice(beId, uId, AITypeUtil.getAITypeXMLString(AIType), AIId, recregId, mainData.getLong(1, "id"), sDate, eDate, sDDate, eDDate, "", "", 1, invList, sTranTypeXML, moduleFrom, true);

			if (result != null && result instanceof List) {
				// Only the first table of the returned list is used.
				return ((List<SqlTable>) result).get(0);
			}
		}
		return null;
	}

	/**
	 * Does for deposit applications what chkOSBalance does for invoices. Each deposit row with a
	 * source transaction is checked against the outstanding deposit balance of its party, and rows
	 * that exceed it or are missing from the result are highlighted in one FAILED_SAVE message.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 50, actionBreaker = true)
	public List<CheckMsg> chkOSDepoBalance(final SeSaveParam param) {
		final List<CheckMsg> msgs = ListLib.newList();
		SqlEntity entity = param.getSqlEntity();

		SqlTable depoTable = entity.getData("multirecdepo");
		SqlTable multirecdebtor = entity.getData("multirecdebtor");

		boolean isOverApplication = false;
		CheckMsg overApplication = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.overDepoApplication"));
		overApplication.setInfo_desc(CawGlobal.getMess("ce01_ac.overDepoApplication"));

		String AIType = "";
		long AIId = 0;
		long recId = 0;
		int row = 0;

		for (int j = 1; j <= multirecdebtor.size(); j ++) {
			// A fresh empty table is created for each debtor, so no clearing is needed between
			// parties.
			SqlTable depoList = depoTable.genEmptyTable();
			AIType = multirecdebtor.getString(j, "AIType");
			AIId = multirecdebtor.getLong(j, "AIId");
			recId = multirecdebtor.getLong(j, "recId");

			// Only this party row's deposit rows that refer to a source transaction (sTranId not 0) are sent to the
			// outstanding-deposit query.
			for (int i = 1; i <= depoTable.size(); i ++) {
				if (depoTable.getLong(i, "sTranId") != 0 && depoTable.getString(i, "AIType").equals(AIType)
						&& depoTable.getLong(i, "applyAIId") == AIId) {
					row = depoList.addRow();
					depoList.setString(row, "AIType", AIType);
					depoList.setLong(row, "applyAIId", AIId);
					depoList.setValue(row, "sTranType", depoTable.getValue(i, "sTranType"));
					depoList.setLong(row, "sTranId", depoTable.getLong(i, "sTranId"));
					depoList.setLong(row, "sorId", depoTable.getLong(i, "sorId"));
					depoList.setValue(row, "refType", depoTable.getValue(i, "refType"));
                    depoList.setValue(row, "lot", depoTable.getValue(i, "lot"));
				}
			}

			if (depoList != null && depoList.size() > 0) {

				// The deposit rows are serialized with five columns, including lot, to form the
				// query's order list.
				String orderList = MacXMLUtil.buildXmlString(depoList,
						new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"},
						new String[]{"sTranType","sTranId","refType","sorId", "lot"});
				SqlTable OSDepo = getOSDepo(recId, AIType, AIId, orderList, entity);
				if (OSDepo != null && OSDepo.size() > 0) {
					for (int i=1; i<=depoTable.size(); i++) {
						boolean needHighlight = false;

						if (depoTable.getString(i, "AIType").equals(AIType) && depoTable.getLong(i, "applyAIId") == AIId && depoTable.getLong(i, "sTranId") != 0) {
							// This four-argument seek matches on sTranId and sorId only, so lot
							// does not take part in finding the outstanding row.
							int rec = MacSqlTableLib.seek(OSDepo, new String[]{"sTranId", "sorId"}, depoTable, i);

							if (rec != -1) {
								// Unlike the invoice check, only the positive direction is tested.
								// For example, depoAmt 300 against balAmt 250 is flagged, while
								// any negative depoAmt can never exceed a non-negative balance.
								if (depoTable.getDouble(i, "depoAmt") > OSDepo.getDouble(rec, "balAmt")) {
									isOverApplication = true;
									needHighlight = true;
								}
							} else {
								isOverApplication = true;
								needHighlight = true;
							}

							if (needHighlight) {
								MsgLocator locator = new MsgLocator("multirecdepo", "sTranId");
								locator.setRow(i);
								overApplication.getLocators().add(locator);
							}
						}

					}
				} else {
					// No outstanding deposits for a party that has source-linked deposit rows
					// marks the whole save as over-applied, without row locators.
					isOverApplication = true;
				}
			}
		}



		if (isOverApplication) {
			msgs.add(overApplication);
		}

		return msgs;
	}

    /**
     * Checks that every deposit and settlement row names a party present in the debtor table. It
     * returns one message carrying a locator for each orphan row, or null when all are found.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 60, actionBreaker = true)
    public CheckMsg checkDebtorList(final SeSaveParam param) {
        final SqlEntity entity = param.getSqlEntity();

        SqlTable depoTable = entity.getData("multirecdepo");
        SqlTable multirecdebtor = entity.getData("multirecdebtor");
        SqlTable multirect = entity.getData("multirect");

        // The separator joins AIType and the id into one index key, for example type X and party
        // 42 give X~^~42. It only has to be a string that cannot appear inside either part.
        String sep = "~^~";

        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.debtorNotExists"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_ac.debtorNotExists"));


        // The index key is computed per debtor row from AIType and AIId, and action() builds the
        // index. It must run before any seek.
        TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(multirecdebtor) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "AIType") + sep + src.getValueStr(srcRow, "AIId");
            }
        };
        footerIndex.action();


        String curAIType;
        long curAIId;
        int rowIndex;

        if (depoTable != null && depoTable.size() > 0) {
            for (int i = 1; i <= depoTable.size(); i++) {
                curAIType = depoTable.getString(i, "AIType");
                curAIId = depoTable.getLong(i, "applyAIId");
                // Deposit rows are looked up by applyAIId, while settlement rows below are looked
                // up by settleAIId.
                rowIndex = footerIndex.seek(curAIType + sep + curAIId);
                if (rowIndex < 0) { //not found in footer
                    MsgLocator locator = new MsgLocator("multirecdepo", "AIId");
                    locator.setRow(i);
                    msg.getLocators().add(locator);

                }
            }
        }
        if (multirect != null && multirect.size() > 0) {
            for (int i = 1; i <= multirect.size(); i++) {
                curAIType = multirect.getString(i, "AIType");
                curAIId = multirect.getLong(i, "settleAIId");
                rowIndex = footerIndex.seek(curAIType + sep + curAIId);
                if (rowIndex < 0) { //not found in footer
                    MsgLocator locator = new MsgLocator("multirect", "settleAIId");
                    locator.setRow(i);
                    msg.getLocators().add(locator);
                }
            }
        }

        if (msg.getLocators().size() > 0) {
            return msg;
        }

        return null;
    }

    /**
     * For a header already saved, this copies into each debtor row the id of the recReg row
     * already linked to this header for the same AIType and AIId. genRR then loads those records
     * instead of generating new ones. It always returns null.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 70, actionBreaker = true)
    public CheckMsg checkExistsReceiptNo(final SeSaveParam param) {
        final SqlEntity entity = param.getSqlEntity();
        SqlTable mainmultirec = entity.getMainData();
        SqlTable multirecdebtor = entity.getData("multirecdebtor");
        String sep = "~^~";
        long id = mainmultirec.getLong(1, "id");
        // A header with id 0 has nothing linked yet, so the recId zeros set for new saves are left
        // alone.
        if (id > 0) {
			TableStaticIndexAdapter debtorIndex = new TableStaticIndexAdapter(multirecdebtor) {
				@Override
				public String getIndexKey() {
					return src.getValueStr(srcRow, "AIType") + sep + src.getValueStr(srcRow, "AIId");
				}
			};
			debtorIndex.action();

            MacSearchLocal search = MacCheckerUtil.getMacSearchEJB();
            List<FormatCond> formatConds = new ArrayList<>();
            // The search condition compares multiRecId with the header id as text; only AIType and
            // AIId are requested, and the id column of each result row is also read below.
            formatConds.add(MacUtil.simpleCond("multiRecId", "=", id + ""));
            List<String> fieldList = new ArrayList<>();
            fieldList.add("AIType");
            fieldList.add("AIId");
            SqlTable recreg = search.searchData(mainmultirec.getLong(1, "beId"), "recReg", fieldList, formatConds, false);

            String curAIType;
            long curAIId;
            int rowIndex;
            if (recreg != null && recreg.size() > 0) {
                for (int i = 1; i <= recreg.size(); i++) {
                    curAIType = recreg.getString(i, "AIType");
                    curAIId = recreg.getLong(i, "AIId");
                    rowIndex = debtorIndex.seek(curAIType + sep + curAIId);
                    // A recReg row whose party is no longer in the debtor table is ignored here;
                    // compareAndDeleteRR handles such records.
                    if (rowIndex > 0) { //found in footer
                        multirecdebtor.setValue(rowIndex, "recId", recreg.getLong(i, "id"));
                    }
                }
            }

        }

        return null;
    }

	/**
	 * Queries outstanding deposits for one party by the header's beId and tDate, excluding the
	 * given source id, and returns the first result table. It returns null for an empty order
	 * list, for AIId 0, or when the query returns no list.
	 */
	public SqlTable getOSDepo(long srcId, String AIType, long AIId, String orderList, final SqlEntity entity) {
		SqlTable mainData = entity.getMainData();



		if (!"".equals(orderList)) {
			long beId = mainData.getLong(1, "beId");
			long uId = 0;
			if (AIId == 0) {
				return null;
			}
			String tDate = DateLib.dateToString( (Date) mainData.getObject(1, "tDate") );
			// A list that is non-null but empty would fail on get(0), so callers rely on the query
			// returning at least one table.
			List<SqlTable> myTables = MacCheckerUtil.getQueryEJB().getDepositReceipt(beId, uId, AITypeUtil.getAITypeXMLString(AIType), AIId, srcId, tDate, orderList, "recReg", true, "");
			if (myTables != null) {
				return myTables.get(0);
			}

		}

		return null;
	}


	/**
	 * Runs before save and, for a header that already has stored debtor rows, deletes the record
	 * of every stored debtor whose AIType, AIId and recId triple no longer appears among the
	 * current debtor rows. Failures are returned as messages.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 300)
	public List<CheckMsg> compareAndDeleteRR(final SeSaveParam param) {
		final List<CheckMsg> msgs = ListLib.newList();
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		SqlTable multirecdebtor = entity.getData("multirecdebtor");

		GenRecLocal genRR = FinanceCheckerUtil.getGenRecEJB();
		long multirecId = mainData.getLong(1, "id");
		long beId = mainData.getLong(1,"beId");
		long uId = mainData.getLong(1,"uId");
		String o_AIType = "";
		long o_AIId = 0;
		long o_RecId = 0;
		boolean isFound = false;

		// Reads the debtor rows as they are stored in the database, which still reflect the state
		// before this save; this returns null for an unsaved header.
		SqlTable o_multirecdebtor = getOldDebtorTable(multirecId);

		if (o_multirecdebtor != null && o_multirecdebtor.size() > 0) {
			// isExist is a scratch column on the loaded copy; it is used only to drive the delete
			// loop below.
			o_multirecdebtor.addField(new SqlTableField("isExist", Boolean.class));
			for (int i = 1; i <= o_multirecdebtor.size(); i++) {
				isFound = false;
				o_AIType = o_multirecdebtor.getString(i, "AIType");
				o_AIId = o_multirecdebtor.getLong(i, "AIId");
				o_RecId = o_multirecdebtor.getLong(i, "recId");

				if (multirecdebtor != null && multirecdebtor.size() > 0) {
					for (int j=1; j<=multirecdebtor.size(); j++) {
						// All three values must match. For example, stored row (X, 42, recId 7)
						// survives only if a current row has AIType X, AIId 42 and recId 7, so a
						// current row for party 42 with recId 0 does not keep it.
						if (multirecdebtor.getLong(j, "AIId") == o_AIId && multirecdebtor.getLong(j, "recId") == o_RecId && o_AIType.equals(multirecdebtor.getString(j, "AIType"))) {
							isFound = true;
							break;
						}
					}
				} else {
					isFound = false;
				}
				o_multirecdebtor.setBoolean(i, "isExist", isFound);
			}


			boolean isDeleteSuccess = true;
			CheckMsg failDeleteError = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
			failDeleteError.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteRR"));


			for (int i = 1; i <= o_multirecdebtor.size(); i++) {
				if (o_multirecdebtor.getBoolean(i, "isExist") == false) {
					Object result = genRR.deleteRR(beId, uId, o_multirecdebtor.getLong(i, "AIId"), o_multirecdebtor.getLong(i, "recId"));
					// A list result from deleteRR is read as a failure. Each CheckMsg in it is
					// preceded by the generic cannot-delete message, so several failures repeat
					// that message.
					if (!(result instanceof Boolean) && result instanceof ArrayList) {
						for (Object item : (ArrayList) result) {
							if (item instanceof CheckMsg) {
								msgs.add(failDeleteError);
								msgs.add((CheckMsg) item);
							}
						}
						isDeleteSuccess = false;
					}

				}
			}

			if (!isDeleteSuccess) {
				return msgs;
			}
		}

		return msgs;
	}

	/**
	 * After the entity is saved, this loads or generates the record for each debtor row and writes
	 * the resulting id into the stored multirecdebtor and multirecdbt rows. Debtors are processed
	 * in row order, and the first one that yields no id stops the loop.
	 */
	@EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 300)
	public List<CheckMsg> genRR(final SeSaveParam param) {
		
		final List<CheckMsg> msgs = ListLib.newList();
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		SqlTable multirecdebtor = entity.getData("multirecdebtor");

		GenRecLocal genRR = FinanceCheckerUtil.getGenRecEJB();
		long multirecId = mainData.getLong(1, "id");
		long beId = mainData.getLong(1,"beId");
		long uId = mainData.getLong(1,"uId");
		long AIId = 0;
		long recId = 0;
		long virDeptId  = 0;
		// The whole entity is serialized once and the same JSON is passed for every debtor.
		String entityString = JSON.toJSONString(entity);
		String AIType = "";
		// The auto-generation flag is read once and applies to every debtor that needs a new
		// record.
		boolean isAutoGen = isAutoGenRR();
		CheckMsg failGenError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.cannotGenerateRR"));
		failGenError.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotGenerateRR"));

		if (genRR != null) {
			for (int i = 1; i <= multirecdebtor.size(); i++) {
				AIType = multirecdebtor.getString(i, "AIType");
				AIId = multirecdebtor.getLong(i, "AIId");
				virDeptId = multirecdebtor.getLong(i, "virDeptId");
				recId = multirecdebtor.getLong(i, "recId");
				Object result = null;
				// A non-zero recId, kept from an earlier save or filled by checkExistsReceiptNo,
				// means the existing record is loaded; zero means a new one is generated.
				if (recId != 0) {
					result = genRR.loadRR(beId, uId, AIId, AIType, virDeptId, multirecId, recId, entityString);
				} else {
					result = genRR.genRR(beId, uId, AIId, AIType, virDeptId, multirecId, entityString, isAutoGen);
				}

				long newRecId = 0;

				// Only a Long result yields an id; a null result, or a list of messages, leaves
				// newRecId at 0.
				if (result instanceof Long) {
					newRecId = (long) result;
				} else if (result instanceof ArrayList) {
					for (Object item : (ArrayList) result) {
						if (item instanceof CheckMsg) {
							msgs.add(failGenError);
							msgs.add((CheckMsg) item);
						}
					}
				}
				// When no id came back, every collected message is marked as pass and the method
				// returns at once, leaving later debtor rows without a recId update.
				if (newRecId == 0) {
					for (CheckMsg msg : msgs) {
						msg.setPass(true);
					}
					return msgs;
				}

				// escape single quotes so the type value cannot break out of the SQL literal
				String safeAIType = String.valueOf(AIType).replace("'", "''");

				StringBuffer sb = new StringBuffer();
				// Both header detail tables are updated for the rows of this header with the same
				// AIType and AIId, so recId stays the same in multirecdebtor and multirecdbt.
				sb.append(" update multirecdebtor a ");
				sb.append(" set a.recId = ").append(newRecId);
				sb.append(" where a.hId = ").append(multirecId);
				sb.append(" and a.AIType = '").append(safeAIType).append("'");
				sb.append(" and a.AIId = ").append(AIId).append(" ;");
				CawDs.getSqlResult(sb.toString());

				sb = new StringBuffer();
				sb.append(" update multirecdbt a ");
				sb.append(" set a.recId = ").append(newRecId);
				sb.append(" where a.hId = ").append(multirecId);
				sb.append(" and a.AIType = '").append(safeAIType).append("'");
				sb.append(" and a.AIId = ").append(AIId).append(" ;");
				CawDs.getSqlResult(sb.toString());
			}
		} else {
			msgs.add(failGenError);
		}

		return msgs;
	}

	/**
	 * Loads AIId, AIType and recId of the stored debtor rows for the given header. It returns null
	 * both for header id 0 and when no rows exist, so callers test only for null or empty.
	 */
	private SqlTable getOldDebtorTable(long multiRecId) {
		if (multiRecId == 0) {
			return null;
		}

		StringBuffer sb = new StringBuffer();
		sb.append(" select a.AIId, a.AIType, a.recId");
		sb.append(" from multirecdebtor a ");
		sb.append(" where a.hId = " + multiRecId + " ; ");

		SqlTable multirecdebtor = CawDs.getSqlResult(sb.toString());
		if (multirecdebtor != null && multirecdebtor.size() > 0) {
			return multirecdebtor;
		}
		return null;
	}

	/**
	 * During delete, this reloads the entity by id through the entity bean and deletes the record
	 * of every debtor row whose recId is non-zero. It collects the returned messages and appends
	 * one cannot-delete message when any deletion fails.
	 */
	@EntityCheck(range = CheckRange.DELETEING, type = CheckType.DELETE, checkOrder = 300)
	public List<CheckMsg> deleteReceipt(final SeDeleteParam param) {
		final List<CheckMsg> msgs = ListLib.newList();
		String moduleName = param.getModule();
		SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
		// Without the entity bean the method only logs and returns an empty list, so the delete is
		// not blocked.
		if (curdEao == null) {
			CawLog.error("SqlEntityEAOLocal is null");
			return msgs;
		}
		CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
		validError.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeleteRR"));
		SeReadParam readParam = new SeReadParam(moduleName);
		readParam.setEntityId(param.getEntityId());
		// The entity is read again from storage because the delete parameter carries only the
		// module and entity id.
		SqlEntity entity = curdEao.loadEntity(readParam);

		if (entity == null) {
			return msgs;
		}
		GenRecLocal genRR = FinanceCheckerUtil.getGenRecEJB();
		SqlTable mainData = entity.getMainData();
		SqlTable multirecdebtor = entity.getData("multirecdebtor");
		long beId = mainData.getLong(1,"beId");
		long uId = mainData.getLong(1,"uId");
		long AIId = 0;
		long recId = 0;
		boolean isSuccess = true;

		if (multirecdebtor != null && multirecdebtor.size() > 0) {
			for (int i = 1; i <= multirecdebtor.size(); i++) {
				AIId = multirecdebtor.getLong(i, "AIId");
				recId = multirecdebtor.getLong(i, "recId");
				// Debtor rows with recId 0 never had a record created, so there is nothing to
				// delete for them.
				if (recId != 0) {
					Object result = genRR.deleteRR(beId, uId, AIId, recId);

					if (!(result instanceof Boolean) && result instanceof ArrayList) {
						for (Object item : (ArrayList) result) {
							if (item instanceof CheckMsg) {
								msgs.add((CheckMsg) item);
							}
						}
						isSuccess = false;
					}
				}
			}

			// The generic message is added once at the end, after all per-debtor messages, rather
			// than once per failure.
			if (!isSuccess) {
				msgs.add(validError);
			}
		}

		return msgs;
	}
	
	/**
	 * Reads the useAutoGen flag of the recReg row in the autogencode table and returns false when
	 * that row does not exist.
	 */
	private boolean isAutoGenRR() {
		boolean isAutoGenRR = false;
		StringBuffer sb = new StringBuffer();
		sb.append(" select useAutoGen from autogencode ");
		sb.append(" where code = 'recReg';");
		
		SqlTable myTable = CawDs.getSqlResult(sb.toString());
		if (myTable != null && myTable.size() > 0) {
			return myTable.getBoolean(1, "useAutoGen");
		}
		return isAutoGenRR;
	}
}
