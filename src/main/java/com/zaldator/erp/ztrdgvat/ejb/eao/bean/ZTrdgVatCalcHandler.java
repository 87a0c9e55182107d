/*
 * Adds VAT handling to trading calculations, but only when the business entity's useVat plugin
 * setting is on. efe_mainfooter_up reruns the VAT formula on one row of the module's main footer
 * table. calc_invamt rolls the footer's tax and pre-tax amounts up into row 1 of the header table,
 * then derives the net and domestic-currency figures from those totals.
 */
package com.zaldator.erp.ztrdgvat.ejb.eao.bean;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.IMacCalcHandler;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.erp.ztrdgvat.share.util.VatTrdgUtil;

public class ZTrdgVatCalcHandler implements IMacCalcHandler {

	/**
	 * Fixed sort key reported to the caller for this handler.
	 */
	@Override
	public int getOrder() {
		return 30;
	}

	/* (non-Javadoc)
	 * @see com.zaldator.erp.trdg.share.interfaces.IMacCalcHandler#efe_mainfooter_up(long, java.lang.String, com.zaldator.core.share.data.SqlTable, int)
	 */
	@Override
	public void efe_mainfooter_up(long beId, String tranType,
			SqlTable footerTable, int footerRow) {
		if(!MacUtil.isBePluginSettingEnabled(beId, "useVat")) {
			return;
		}

		final Module module = CawGlobal.getModule(tranType);
		// A module without a mainFooter parameter has no footer table name to give the formula, so
		// nothing is recalculated.
		if(module == null || !module.getParam().containsKey("mainFooter")) {
			return;
		}

		final String footerName = module.getParam().get("mainFooter");
		/* Recalculate the VAT fields of the footer row from its unit price */
		VatUtil.triggerVatFormula(beId, footerName, footerTable, footerRow, this.getFooterUpField(), true,
				VatTrdgUtil.getDefDeciMapping(beId));
	}

	@Override
	public void calc_invamt(final long beId, final String moduleName,
							final SqlTable mainData, final SqlTable mainFooter,
							final SqlTable mainDisc) {

		if(!MacUtil.isBePluginSettingEnabled(beId, "useVat")) {
			return;
		}
		// Sums are kept unrounded and rounded once at the end, unlike updateVatCalFields, which
		// rounds each row's preTaxAmt first.
		double ttlPreTaxAmt = 0.0, ttlTaxAmt = 0.0;

		final int amtDecimal = MacUtil.getAmtDecimal(beId);

		// A null or empty footer leaves the header untouched. Example: footer taxAmt of 5 and 7.5
		// give taxAmt 12.5. preTaxTtlAmt 100, preTaxTtlDisc 10 and preTaxTtlCharge 5 give
		// preTaxAmt 95, and a rate of 2 then gives preTaxDomAmt 190.
		if(mainFooter != null && mainFooter.size() > 0) {
			for(int f = 1; f <= mainFooter.size(); f++) {
				ttlTaxAmt = ttlTaxAmt + mainFooter.getDouble(f, "taxAmt");
				ttlPreTaxAmt = ttlPreTaxAmt + mainFooter.getDouble(f, "preTaxAmt");
			}
			mainData.setValue(1, "taxAmt", MathLib.round(ttlTaxAmt, amtDecimal));
			mainData.setValue(1, "preTaxTtlAmt", MathLib.round(ttlPreTaxAmt, amtDecimal));
			mainData.setValue(1, "preTaxAmt", MathLib.round(mainData.getDouble(1, "preTaxTtlAmt")
					- mainData.getDouble(1, "preTaxTtlDisc")
					+ mainData.getDouble(1, "preTaxTtlCharge"), amtDecimal));

			// Domestic amounts must come after preTaxAmt and taxAmt, because they read the values
			// just written.
			mainData.setValue(1, "preTaxDomAmt", MathLib.round(mainData.getDouble(1, "preTaxAmt")
					* mainData.getDouble(1, "rate"), amtDecimal));
			mainData.setValue(1, "taxDomAmt", MathLib.round(mainData.getDouble(1, "taxAmt")
					* mainData.getDouble(1, "rate"), amtDecimal));
			mainData.setValue(1, "domAmt", MathLib.round(mainData.getDouble(1, "amt")
					* mainData.getDouble(1, "rate"), amtDecimal));
		}
	}

}
