/*
 * Rebuilds the per-language text of each analysis-code "dummyAI" message from its current "AI"
 * label and its control "fmAI" label, then saves the messages to the "mymess" table and asks the
 * message service to refresh. With no input table, it fetches the AI, dummyAI and fmAI messages
 * for every analysis-code number from the MessEJB bean. The fmAI rows are deleted from the table
 * before saving, so they are not part of the saved data. Any exception is logged and not rethrown.
 */
package com.zaldator.erp.ac.ejb.util;

import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.general.MessLocal;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;

public class AcEJBUtil {

	/**
	 * Static and filled by JNDI lookup on first save when still null, so every call shares one
	 * reference.
	 */
	@EJB
    protected static SqlTableCurdEAO sqlTableEao;
	
	
	public static void updateAnalysisCodeMess() {
		updateAnalysisCodeMess(null);
	}

	public static void updateAnalysisCodeMess(SqlTable messConfig) {
		try {
			MessLocal messEJB = JNDILocator.getInstance().lookupEJB("MessEJB", MessLocal.class);
			// A null or empty table both trigger the fetch, so callers may pass either.
			if (messConfig == null || messConfig.size() <= 0) {
				messConfig = new SqlTable();
				String messCodeList = "";
				for (int i = 1; i <= ErpStaticVar.AICode.numAICode.intValue(); i++) {
					// The isEmpty test only matters for the very first entry; with numAICode 2 the
					// list becomes
					// "ce01_core.AI1;ce01_core.dummyAI1;ce01_core.fmAI1;ce01_core.AI2;ce01_core.dummyAI2;ce01_core.fmAI2".
					messCodeList = messCodeList + (StringLib.isEmpty(messCodeList) ? "ce01_core.AI" + i : ";ce01_core.AI" + i);
					messCodeList = messCodeList + (StringLib.isEmpty(messCodeList) ? "ce01_core.dummyAI" + i : ";ce01_core.dummyAI" + i);
					messCodeList = messCodeList + (StringLib.isEmpty(messCodeList) ? "ce01_core.fmAI" + i : ";ce01_core.fmAI" + i);
				}
				messConfig = messEJB.getMessData(messCodeList); 
			}

			
			if (messConfig != null && messConfig.size() > 0) {
				List<MyMessLang> langList = new ArrayList<MyMessLang>();
				MessInfo info = MessLib.getMessInfo();
				for (MyMessLang lang : info.getI18nLangList()) {
					langList.add(lang);
				}

				// Indexes rows by their "code" column so each AI, fmAI and dummyAI message can be
				// found by key with seek.
				TableStaticIndexAdapter messConfigIndex = new TableStaticIndexAdapter(messConfig) {
					public String getIndexKey() {
						return src.getString(srcRow, "code");
					}
				};
				messConfigIndex.action();

				for (int i = 1; i <= ErpStaticVar.AICode.numAICode.intValue(); i++) {
					String curAIKey = "ce01_core.AI" + i;
					String controlAIKey = "ce01_core.fmAI" + i;
					String dummyKey = "ce01_core.dummyAI" + i;

					int changedMessRowIndex = messConfigIndex.seek(curAIKey);
					int controlRowIndex = messConfigIndex.seek(controlAIKey);
					int dummyMessRowIndex = messConfigIndex.seek(dummyKey);

					// All three rows must be found; if any is missing, that analysis code's dummy
					// message is left as it is.
					if (controlRowIndex > 0 && changedMessRowIndex > 0 && dummyMessRowIndex > 0) {
						for (int messCount = 0; messCount < langList.size(); messCount++) {
							boolean nameChanged = false;
							String tempMessKey = langList.get(messCount).getKey();
							String curMess = messConfig.getString(changedMessRowIndex, tempMessKey);
							String controlMess = messConfig.getString(controlRowIndex, tempMessKey);

							// A label counts as unchanged only when the control text is non-empty
							// and equal to the current text. For example, "Project" against
							// "Project" gives "Project", "Job" against "Project" gives "Job
							// (Project)", and "Job" against an empty control gives "Job".
							if (!StringLib.isEmpty(controlMess) && controlMess.equals(curMess)) {
								nameChanged = false;
							} else {
								nameChanged = true;
							}

							if (nameChanged) {
								if (StringLib.isEmpty(controlMess)) {
									messConfig.setValue(dummyMessRowIndex, tempMessKey, curMess);
								} else {
									messConfig.setValue(dummyMessRowIndex, tempMessKey, curMess + " (" + controlMess + ")");
								}
							} else {
								messConfig.setValue(dummyMessRowIndex, tempMessKey, curMess);
							}
						}
					}
				}

				// For removing the control analysis code mess
				for (int i=1; i<=messConfig.size(); i++) {
					// Rows are numbered from 1 here, matching the loop bounds.
					String code = messConfig.getString(i, "code");
					if (!StringLib.isEmpty(code) && code.startsWith("ce01_core.fmAI")) {
						messConfig.deleteRow(i);
						// Deleting shifts later rows up by one, so the index steps back to avoid
						// skipping the row that moved into this slot.
						i--;
					}
				}
				
				
				StUpdateParam param = new StUpdateParam();
				param.setData(messConfig);
				param.setTableName("mymess");
				// Resolves the EAO lazily when injection left the static field empty.
				if (sqlTableEao == null)
					sqlTableEao = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
				sqlTableEao.save(param);
				// Runs after the save so the message service reloads the texts just written.
				messEJB.updateMess();
			}
		} catch (Exception e) {
			// Failures only reach the log; callers get no signal that the update did not happen.
			CawLog.logException(e);
		}
	}
	
	
}
