/*
 * Supplies VAT behaviour to the trading price-origin flow. When a footer unit price changes, or a
 * line is filled from a source record, the code decides whether up is treated as pre-tax. It then
 * sets taxCodeId and vatPer from the price origin, product, vendor or source line and reruns the
 * VAT formula through VatUtil. After that, updateVatCalFields refreshes the header totals. Product
 * and vendor VAT details come from a VatTaxSettingLocal bean found by JNDI, and tax codes are
 * checked through the search bean.
 */
package com.zaldator.erp.ztrdgvat.ejb.eao.bean;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.ImpPriceDescOriginHelper;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.erp.trdg.stCodeHandler.TrdgHandlerLib;
import com.zaldator.erp.vat.share.interfaces.local.VatTaxSettingLocal;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.erp.ztrdgvat.share.util.VatTrdgUtil;
import com.zaldator.logging.CawLog;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ZTrdgVatImpPriceDescOrigin implements ImpPriceDescOriginHelper {

	@Override
	public void afterChangeTableFields(final long beId, final String module, final SqlEntity entity,
			final String currentTable, final SqlTable footerTable, final int currentRow,
			final List<String> changedFields, final SqlTable priceDescOrigin) {
		// Only filter modules with VAT enabled for the entity go further; an empty module name
		// stops before any lookup.
		if (StringLib.isEmpty(module) || !VatTrdgUtil.isFilterModule(module) || !VatUtil.isVatEnabled(beId)) {
			return;
		}

		final Module myModule = CawGlobal.getModule(module);
		// Stays empty when the module is unknown, so the footer-table test below then matches only
		// an empty currentTable.
		String mainFooterName = "";
		if (myModule != null) {
			mainFooterName = ConvertLib.toString(myModule.getParam().get("mainFooter"));
		}
		final SqlTable main = entity.getMainData();

		final String upField = TrdgHandlerLib.getFieldName(beId, module, "up");
		// Recalculate Tax Items if up changed
		if (currentTable.equals(mainFooterName) && changedFields.contains(upField) && priceDescOrigin != null) {

			String changeColName = "preTaxUp";
			// Locate the price origin row by product, unit and qty, falling back to product and unit
			final String proField = TrdgHandlerLib.getFieldName(beId, module, "proId");
			final String unitField = TrdgHandlerLib.getFieldName(beId, module, "unitId");
			final String qtyField = TrdgHandlerLib.getFieldName(beId, module, "qty");

			// seek gives -1 when nothing matches. Example: a line for 5 units first looks for an
			// origin row quoted for qty 5; failing that, it takes a row for the same product and
			// unit regardless of qty.
			int incRow = MacSqlTableLib.seek(priceDescOrigin, new String[] { proField, unitField, qtyField },
					footerTable, currentRow);
			if (incRow == -1) {
				incRow = MacSqlTableLib.seek(priceDescOrigin, new String[] { proField, unitField }, footerTable,
						currentRow);
			}
			if (incRow > 0) {
				final String source = priceDescOrigin.getString(incRow, "upOrigin");

				// PRO prices are handled as pre-tax: up moves into preTaxUp and is zeroed, so the
				// formula is driven from preTaxUp. Quote and price-list origins carry their own
				// vatPer, which is copied before recomputing from up. Any other origin keeps the
				// row's current vatPer.
				if (source.equals("PRO")) {
					footerTable.setValue(currentRow, "preTaxUp", footerTable.getValue(currentRow, "up")); 
					changedFields.add("preTaxUp");
					footerTable.setValue(currentRow, "up", MathLib.round(0.0, TradeUtil.getUpDecimal(beId)));
				} else if (MacUtil.isIn(source, new String[] { "OLDQU", "VQU", "UPLIST" })) {
					footerTable.setValue(currentRow, "vatPer", priceDescOrigin.getValue(incRow, "vatPer"));
					changedFields.add("vatPer");
					changeColName = "up";
				} else {
					changeColName = "up";
				}

				final Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(beId);

				final Map<String, Double> reCalResult = VatUtil.triggerVatFormula(beId, mainFooterName, footerTable,
						currentRow, changeColName, true, decimapMapping);

				// Header totals are refreshed only when the formula changed something. Each
				// changed key is added once to changedFields, so the caller sees the new entries
				// in its own list.
				if (reCalResult != null && reCalResult.size() > 0) {
					updateVatCalFields(beId, module, main, footerTable);
					for (final String key : reCalResult.keySet()) {
						if (!changedFields.contains(key)) {
							changedFields.add(key);
						}
					}
				}
			}
		}
	}

	/**
	 * Same roll-up as calc_invamt, except that each footer preTaxAmt is rounded before it is
	 * summed. Example with two decimals: two rows of 10.004 sum to 20.00 here, whereas summing
	 * first gives 20.008, which rounds to 20.01.
	 */
	public void updateVatCalFields(final long beId, final String module, final SqlTable main,
			final SqlTable mainFooter) {
		double ttlPreTaxAmt = 0.0, ttlTaxAmt = 0.0;
		final int amtDecimal = MacUtil.getAmtDecimal(beId);
		if (mainFooter != null && mainFooter.size() > 0) {
			for (int f = 1; f <= mainFooter.size(); f++) {
				ttlTaxAmt = ttlTaxAmt + mainFooter.getDouble(f, "taxAmt");
				ttlPreTaxAmt = ttlPreTaxAmt
						+ MathLib.round(mainFooter.getDouble(f, "preTaxAmt"), MacUtil.getAmtDecimal(beId));
			}
			main.setValue(1, "taxAmt", MathLib.round(ttlTaxAmt, amtDecimal));
			main.setValue(1, "preTaxTtlAmt", MathLib.round(ttlPreTaxAmt, amtDecimal));
			main.setValue(1, "preTaxAmt", MathLib.round(main.getDouble(1, "preTaxTtlAmt")
					- main.getDouble(1, "preTaxTtlDisc") + main.getDouble(1, "preTaxTtlCharge"), amtDecimal));

			main.setValue(1, "preTaxDomAmt",
					MathLib.round(main.getDouble(1, "preTaxAmt") * main.getDouble(1, "rate"), amtDecimal));
			main.setValue(1, "taxDomAmt", MathLib.round(main.getDouble(1, "taxAmt") * main.getDouble(1, "rate"), amtDecimal));
			main.setValue(1, "domAmt", MathLib.round(main.getDouble(1, "amt") * main.getDouble(1, "rate"), amtDecimal));
		}
	}

	/**
	 * Does nothing when VAT is disabled for the entity. refIdField names the header column whose
	 * id is passed as the vendor in purchase VAT lookups.
	 */
	public void afterAssignSourceFields(final long beId, final String moduleName, final SqlTable main,
			final String mainFooterName, final SqlTable mainFooter, final int footerIndex, final SqlTable sourceTable,
			final int sRow, final String upSource) {

		if (VatUtil.isVatEnabled(beId)) {
			String vatModuleType = VatUtil.getVatModuleType(moduleName);
			String refIdField = VatUtil.getRefIdField(vatModuleType, moduleName);

			// uplist prices are pre-tax: up is copied to preTaxUp and zeroed, vatPer is settled,
			// and then the formula runs from preTaxUp. taxCodeId is not set in this branch.
			if ("uplist".equals(moduleName)) {
				// Move the unit price into preTaxUp
				mainFooter.setValue(footerIndex, "preTaxUp", mainFooter.getValue(footerIndex, "up"));

				// Clear up
				mainFooter.setValue(footerIndex, "up", MathLib.round(0.0, TradeUtil.getUpDecimal(beId)));

				if (!isRequireFooterVatPer(beId, moduleName, main, mainFooter, footerIndex, upSource)) {
					// No VAT rate required, reset vatPer to 0
					mainFooter.setValue(footerIndex, "vatPer", 0);

				} else if (mainFooter.getString(footerIndex, "sourceType").equals("pro")
						&& sourceTable.isFieldExist("id")) {
					SqlTable vatDetails = getProVatDetails(beId, sourceTable.getLong(sRow, "id"), 
							(Date) main.getObject(1, "tDate"));					
					mainFooter.setValue(footerIndex, "vatPer", vatDetails.getValue(1, "taxRate"));
				}
				Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(beId);
				VatUtil.triggerVatFormula(beId, mainFooterName, mainFooter, footerIndex, "preTaxUp", true, decimapMapping);
			} 
			else if (!isRequireFooterVatPer(beId, moduleName, main, mainFooter, footerIndex, upSource)) {
				mainFooter.setValue(footerIndex, "taxCodeId", 0);
				mainFooter.setValue(footerIndex, "vatPer", 0);

			} else if (!MacUtil.isIn(mainFooter.getString(footerIndex, "sourceType"), 
					new String[] { "pro", "prqPr" }) && sourceTable.isFieldExist("vatPer")
					|| !sourceTable.isFieldExist("id")) {
				if (sourceTable.isFieldExist("vatPer")) {
					
					// A source tax code of 0, or one whose VAT type matches, is copied together
					// with its rate and preTaxUp.
					if (checkTaxCodeType(beId, sourceTable.getLong(sRow, "taxCodeId"), vatModuleType)) {
						mainFooter.setValue(footerIndex, "taxCodeId", sourceTable.getValue(sRow, "taxCodeId"));
						mainFooter.setValue(footerIndex, "vatPer", sourceTable.getValue(sRow, "vatPer"));						
						mainFooter.setValue(footerIndex, "preTaxUp", sourceTable.getValue(sRow, "preTaxUp"));
						// Where the footer has qty1, it replaces qty as the quantity used.
						double qty  = mainFooter.getDouble(footerIndex, "qty");
						if(mainFooter.isFieldExist("qty1")) {
							qty  = mainFooter.getDouble(footerIndex, "qty1"); 
						}
						double disc = mainFooter.getDouble(footerIndex, "disc");
						double vatPer = mainFooter.getDouble(footerIndex, "vatPer");
						double preTaxUp = mainFooter.getDouble(footerIndex, "preTaxUp");

						// Example with two decimals: qty 3, preTaxUp 10, disc 0 and vatPer 13 give
						// preTaxAmt 30.00 and taxAmt 3.90. If amt is 33.91, the gap of 0.01 is
						// within tolerance, so taxAmt becomes 3.91.
						double preTaxAmt = MathLib.round(qty * preTaxUp * (1.0 - disc / 100.0), MacUtil.getAmtDecimal(beId));
						double taxAmt = MathLib.round(preTaxAmt * vatPer / 100.0, MacUtil.getAmtDecimal(beId));
						double afterTaxAmt = mainFooter.getDouble(footerIndex, "amt");
						// Absorb small rounding differences into taxAmt so that preTaxAmt + taxAmt matches amt
						if(0.01 >= MathLib.abs(MathLib.round(afterTaxAmt - preTaxAmt - taxAmt, MacUtil.getAmtDecimal(beId)))) {
							taxAmt = MathLib.round(afterTaxAmt - preTaxAmt, MacUtil.getAmtDecimal(beId));
						}
						mainFooter.setValue(footerIndex, "taxAmt", taxAmt);
						mainFooter.setValue(footerIndex, "preTaxAmt", preTaxAmt);
					} else {
						// A tax code of the wrong type is replaced by the product's settings for
						// supply, or by the vendor-and-product settings for purchase. preTaxAmt is
						// recomputed here, but taxAmt keeps its earlier value.
						if(vatModuleType.equals("supply")) {
							SqlTable vatDetails = getProVatDetails(beId, mainFooter.getLong(footerIndex, "proId"),
									(Date) main.getObject(1, "tDate"));
							mainFooter.setValue(footerIndex, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
							mainFooter.setValue(footerIndex, "vatPer", vatDetails.getValue(1, "taxRate")); 
						} else if (vatModuleType.equals("purchase")) {
							SqlTable vatDetails = getVenVatDetails(beId, main.getLong(1, refIdField),
									  mainFooter.getLong(footerIndex, "proId"), 
									  (Date) main.getObject(1, "tDate")); 
							mainFooter.setValue(footerIndex, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
							mainFooter.setValue(footerIndex, "vatPer", vatDetails.getValue(1, "taxRate")); 
						}
					
						mainFooter.setValue(footerIndex, "preTaxUp", sourceTable.getValue(sRow, "preTaxUp"));
						double qty  = mainFooter.getDouble(footerIndex, "qty");
						if(mainFooter.isFieldExist("qty1")) {
							qty  = mainFooter.getDouble(footerIndex, "qty1"); 
						}
						double disc = mainFooter.getDouble(footerIndex, "disc");
						double preTaxUp = mainFooter.getDouble(footerIndex, "preTaxUp");				
						double preTaxAmt = MathLib.round(qty * preTaxUp * (1.0 - disc / 100.0), MacUtil.getAmtDecimal(beId));

						mainFooter.setValue(footerIndex, "preTaxAmt", preTaxAmt);																		
					}
				} 					
				// Runs on every path through this branch, including sources without a vatPer
				// column, so the header totals follow the footer.
				updateVatCalFields(beId, moduleName, main, mainFooter);

			} else if (vatModuleType.equals("supply")) {
				SqlTable vatDetails = getProVatDetails(beId, sourceTable.getLong(sRow, "id"),
						(Date) main.getObject(1, "tDate"));
				mainFooter.setValue(footerIndex, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
				mainFooter.setValue(footerIndex, "vatPer", vatDetails.getValue(1, "taxRate"));
			} else if (vatModuleType.equals("purchase")) {
				SqlTable vatDetails = getVenVatDetails(beId, main.getLong(1, refIdField),
						sourceTable.getLong(sRow, "id"), (Date) main.getObject(1, "tDate"));
				mainFooter.setValue(footerIndex, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
				mainFooter.setValue(footerIndex, "vatPer", vatDetails.getValue(1, "taxRate"));
			}
		}
	}

	private boolean isRequireFooterVatPer(final long beId, final String moduleName, final SqlTable main,
			final SqlTable mainFooter, final int footerIndex, final String upSource) {
		// VAT counts as not required only when the price came from PRO and the header has a vatPer
		// field equal to exactly 0.
		if ((upSource.equals("PRO")) && (main.isFieldExist("vatPer"))
				&& (main.getDouble(1, "vatPer") == 0.00)) {
			return false;
		} else
			return true;
	}

	/**
	 * Reads a product's VAT details as at asAtDate; callers take taxCodeId and taxRate from row 1
	 * of the result.
	 */
	private SqlTable getProVatDetails(Long beId, Long proId, Date asAtDate) {
		VatTaxSettingLocal vatTaxEJB = null;

		try {
			vatTaxEJB = JNDILocator.getInstance().lookupEJB("ce01_vat/VatVenEJB", VatTaxSettingLocal.class);
		} catch (Exception e) {
			CawLog.error(e);
		}

		return vatTaxEJB.getProVatDetails(beId, proId, asAtDate);
	}
	
	/**
	 * Returns true when the tax code is 0, when no search bean is available, or when the code is
	 * not found. Otherwise the code's vatType must equal supply or purchase to match
	 * vatModuleType; for any other module type, vt stays empty.
	 */
	private boolean checkTaxCodeType(final long beId, Long taxCodeId, String vatModuleType) {
		if(taxCodeId.longValue() == 0L) {
			return true;
		}
		
		SearchLocal searchEJB = MacEJBLib.getSearchEJB();
		if(searchEJB != null) {
			String vt = "";
			if(vatModuleType.equals("supply")) {
				vt = "supply";	
			} else if(vatModuleType.equals("purchase")) {
				vt = "purchase";
			} 
			// Access, lock and approval checks are switched off so the tax code can be read by id
			// alone, and vatType is asked for as an extra column.
			StParameter stParam = new StParameter();
			stParam.setStSearch("taxCode");
			stParam.setCheckAccess(false);
			stParam.setCheckLocked(false);
			stParam.setCheckApv(false);
			stParam.setBeId(beId);
			stParam.addExtraField("vatType");
			stParam.getAppendConds().add(MacUtil.simpleCond("id", "=", taxCodeId + ""));
			SqlTable rs = searchEJB.searchData(stParam).getResultTable();
			
			if(rs != null && rs.size() > 0) {
				return rs.getString(1, "vatType").equals(vt);
			}
		}
		
		return true;
	}
	
	/**
	 * Reads the VAT details for a vendor and product as at tDate, from the same bean that serves
	 * product lookups.
	 */
	private SqlTable getVenVatDetails(Long beId, Long venId, Long proId,
			Date tDate) {
		VatTaxSettingLocal vatTaxEJB = null;

		try {
			vatTaxEJB = JNDILocator.getInstance().lookupEJB("ce01_vat/VatVenEJB", VatTaxSettingLocal.class);
		} catch (Exception e) {
			CawLog.error(e);
		}

		return vatTaxEJB.getVenVatDetails(beId, venId, proId, tDate);
	}
	@Override
	public void loadMoreFooterFields(final List<String> extraFieldList) {
		// A null list is ignored, and names are appended without any check for duplicates.
		if (extraFieldList != null) {
			extraFieldList.add("taxCodeId");
			extraFieldList.add("vatPer");
			extraFieldList.add("taxAmt");			
			extraFieldList.add("preTaxUp");
			extraFieldList.add("preTaxAmt");
		}
	}
}
