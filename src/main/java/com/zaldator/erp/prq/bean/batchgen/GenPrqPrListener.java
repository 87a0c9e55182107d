/*
 * Supplies prqPr-specific behaviour for batch generation: how many decimals footer quantities
 * show, which cells can be edited, default values for two option fields, and the choices those
 * fields offer. Each method branches on the field name. The footer methods also require the bean
 * module to equal getSupportModule(). processOptionField writes defaults into the field in place,
 * while getComboOption builds a new option list from a pattern each time it is called and returns
 * null when it finds nothing.
 */
package com.zaldator.erp.prq.bean.batchgen;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenOptionField;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.batchgen.GenModuleListener;
import com.zaldator.erp.trdg.share.meta.venscore.ModuleScore;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.form.inputcombo.ComboOption;

import java.util.ArrayList;
import java.util.List;

public class GenPrqPrListener extends GenModuleListener {

	private static final long serialVersionUID = 1L;

	@Override
	public String getSupportModule() {
		return "prqPr";
	}

	@Override
	public int getFooterNumberDecimal(String tname, int rec, String fieldName) {
		// The override applies only when the bean module is prqPr and the field is qty; every
		// other module or field gets -1 instead.
		if (getBeanModule().equals(getSupportModule())) {
			if (fieldName.equals("qty")) {
				// Quantity precision comes from TradeUtil for the current business entity and
				// module, so it follows that module's quantity setting.
				return TradeUtil.getQtyDecimal(getBeId(), getBeanModule());
			}
		}
		return -1;
	}

	public boolean footerCellEditable(String tname, int rec, String fieldName) {

		if (getBeanModule().equals(getSupportModule())) {
			if (MacUtil.isIn(fieldName, "qty", "unitId")) {

			}
		}
		// Every footer cell is reported editable, whichever module or field is asked about.
		return true;

	}

	@Override
	public void processOptionField(BatchGenOptionField field) {
		if (field.getFieldName().equals("venScore")) {
			// The setting is read from the cache under the pair "trdg_venScore" / "prqPr". When
			// nothing is cached, the field keeps whatever value it already had.
			ModuleScore moduleSetting = (ModuleScore) CawCache.getObject("trdg_venScore", getSupportModule());
			if (moduleSetting != null) {
				field.setFieldValue(moduleSetting.getDefValue());
			}
		} else if (field.getFieldName().equals("sumProQty")) {
			// sumProQty gets the fixed default "--", which is expected to be one of the values its
			// pattern offers.
			field.setFieldValue("--");
		}
	}

	@Override
	public List<ComboOption> getComboOption(BatchGenOptionField field) {
		// Stays null when the field name matches neither branch or the pattern lookup returns
		// null, so callers must handle a null list.
		List<ComboOption> optionList = null;
		if (field.getFieldName().equals("venScore")) {
			// The pattern name is the module plus a suffix, here "prqPr_venScore", whereas
			// sumProQty below uses the field's own pattern.
			OptionsPattern comboPattern = (OptionsPattern) CawGlobal.getPattern(getSupportModule() + "_venScore");
			if (comboPattern != null) {
				optionList = new ArrayList<>();
				for (OptionItem item : comboPattern.getItems()) {
					ComboOption option = new ComboOption();
					// Pattern labels are message keys, translated through getMess before they are
					// shown; values are copied unchanged.
					option.setLabel(CawGlobal.getMess(item.getLabel()));
					option.setValue(item.getValue());
					option.setType("option");
					optionList.add(option);
				}
			}

		} else if (field.getFieldName().equals("sumProQty")) {
			OptionsPattern comboPattern = (OptionsPattern) CawGlobal.getPattern(field.getPattern());
			if (comboPattern != null) {
				optionList = new ArrayList<>();
				for (OptionItem item : comboPattern.getItems()) {
					ComboOption option = new ComboOption();
					option.setLabel(CawGlobal.getMess(item.getLabel()));
					option.setValue(item.getValue());
					option.setType("option");
					optionList.add(option);
				}
			}
		}
		return optionList;
	}
}
