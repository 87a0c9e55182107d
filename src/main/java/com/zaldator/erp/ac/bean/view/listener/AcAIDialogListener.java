/*
 * Handles AI-code fields in a dialog by copying the controller variables AI1..AIn into a one-row
 * temporary table, which AiCodeSettingUtil then reads. A lookup on an AI code gets an extra
 * condition appended to its search parameter. A value change on an AI code field clears the codes
 * that depend on it, writes the cleared values back into the controller variables and refreshes
 * those components. The temporary table is rebuilt from the variables on every event, so no state
 * is kept between calls.
 */
package com.zaldator.erp.ac.bean.view.listener;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.ac.share.util.AiCodeSettingUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;

import java.util.List;

import javax.faces.component.UIComponent;

public class AcAIDialogListener extends ViewBean {

	private static final long serialVersionUID = -4049344381015285841L;

	/**
	 * Casts the inherited controller, so this listener must be attached to a DialogController or
	 * the cast throws ClassCastException.
	 */
	public DialogController getController() {
		return (DialogController) controller;
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		StParameter param = (StParameter) event.getSource();
		final String lookupType = event.getLookupAction().getLookupType();
		if(AiCodeSettingUtil.isAiCodeName(lookupType, "aiCode") ) {
			final SqlTable tempAiCodeTable = getTempAiCodeTable();
			// Row 1 is the only row getTempAiCodeTable creates, so the index is fixed and the
			// rowIndex > 0 test always passes.
			final int rowIndex = 1;
			if(tempAiCodeTable != null && rowIndex > 0) {
				final String cond = AiCodeSettingUtil.getAiCodeDependCond(tempAiCodeTable, rowIndex, event.getLookupAction().getLookupType());
				// An empty condition is skipped, so no blank clause is appended to the lookup.
				if(!StringLib.isEmptyStr(cond)) {
					param.getAppendConds().add(ErpQueryUtil.simpleCond(cond));
				}
			}
		}
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		final UIComponent component = vce.getComponent();
		String id = component.getId();
		if(AiCodeSettingUtil.isAiCodeName(id)) {
			final SqlTable temp = getTempAiCodeTable();

			// Returns the numbers of the AI codes cleared in row 1 of temp; for example 3 is
			// copied back as variable AI3 and the component with id AI3 is refreshed.
			final List<Integer> updateAiCodes = AiCodeSettingUtil.clearAiCodeDependCol(temp, 1, id);
			if(updateAiCodes!= null && updateAiCodes.size() > 0) {
				for(int aiCode : updateAiCodes) {
					getController().setVariable("AI" + aiCode, temp.getLong(1, "AI" + aiCode));
					WebUtil.update("AI" + aiCode);
				}
			}
		}
	}

	private SqlTable getTempAiCodeTable() {
		final SqlTable temp = new SqlTable();
		// Creates one Long column for each code from 1 to numAICode, named like the controller
		// variables so that the two map one to one.
		for(int i = 1 ; i <= ErpStaticVar.AICode.numAICode; i++) {
			temp.addField(new SqlTableField("AI" + i, Long.class));
		}
		int rec = temp.addRow();
		for(int i = 1 ; i <= ErpStaticVar.AICode.numAICode; i++) {
			temp.setValue(rec, "AI" + i, ConvertLib.toLong(getController().getVariable("AI" + i)));
		}
		return temp;
	}
}
