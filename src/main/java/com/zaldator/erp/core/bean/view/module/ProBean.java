/*
 * Drives the product maintenance view. After a record is created, read or refreshed, prepareData
 * adds view-only columns (tranUsed and the currency symbols) to the price and produalunit tables.
 * It then marks rows already used by transactions, fills in currency symbols, and sets the
 * readonly flags and the basic-unit highlight variables. Value-change, validation and footer
 * callbacks then keep proco and the price, produalunit, propack and prophoto tables consistent
 * while the user edits. For example, a flag such as basicUnit is cleared on another row when set
 * on a new one, and effective dates must fall after a unit's last transaction date. removeUnitId
 * and the deletePriceBasicUnit variable are written in beforeFooterDelete and read in
 * afterFooterDelete, so those two callbacks must run in that order.
 */
package com.zaldator.erp.core.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.form.imgupload.ImgUpload;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.component.form.inputcombo.InputCombo;
import com.zaldator.ui.component.image.Image;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.MessAttributeDecorator;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ValueExpressionDecorator;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.inputImage.InputImage;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.view.facelets.FaceletContext;

@ManagedBean(name = "corePro")
@ViewScoped
public class ProBean extends MacModuleBean{
	private static final long serialVersionUID = 1L;
	/**
	 * Unit id of the price row being deleted, captured in beforeFooterDelete so that
	 * afterFooterDelete can clear proco unit fields pointing to it; 0 means there is nothing to
	 * clear.
	 */
	private long removeUnitId = 0L;
	/**
	 * Image code shown in the photoCode component; updatePhotoCode keeps it current, and
	 * beforeFooterDelete blanks it when the prophoto row being removed holds this code.
	 */
	private String photoCode = "";
	/**
	 * Domestic currency symbol, loaded in prepareData only for BE-separate modules and copied into
	 * new price rows by footerDefault.
	 */
	private String domCurSym = "";
	/**
	 * Rows of unitId, unitCode and tDate loaded by updateUnitUsed; a price row's effective date
	 * for a unit must come after that unit's tDate.
	 */
	private SqlTable tranUsedUnitLastDate;
	/**
	 * Facelet context cached by createStkMthList to build EL expressions for options whose
	 * rendered setting is an expression; it stays null when neither request attribute supplies
	 * one.
	 */
	FaceletContext fc = null;
    /**
     * Options for the proco_stkMth combo, rebuilt by createStkMthList when the bean is
     * initialized.
     */
    private List<ComboOption> stkMthList = new ArrayList<>();
    public List<ComboOption> getStkMthList() {
		return stkMthList;
	}

	public void setStkMthList(List<ComboOption> stkMthList) {
		this.stkMthList = stkMthList;
	}

	/**
	 * Builds the stock-method options only after the superclass has finished its own
	 * initialization.
	 */
	@Override
    protected void initialized() {
        super.initialized();
        stkMthList = createStkMthList();
    }

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);

        // A proId above 0 in the request loads that product and returns early, so prepareData is
        // not run for the created record in that case.
        Map<String, String> requestParam = FacesUtil.getRequestParamMap();
        // a product id passed in the request opens that record directly
        if (requestParam != null && requestParam.containsKey("proId") && ConvertLib.toLong(requestParam.get("proId")) > 0) {
            getModuleController().readRecord(ConvertLib.toLong(requestParam.get("proId")));

            return;
        }

		prepareData(action);
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);

        // status defaults to false, so a read that reports nothing leaves the view state
        // untouched.
        boolean status = (boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false);
		if (status) {
		    prepareData(action);
            enableTabs();
            // open the photo tab when requested
            Map<String, String> requestParam = FacesUtil.getRequestParamMap();
            if (requestParam != null && requestParam.containsKey("togglePhotoTab") && ConvertLib.toBoolean(requestParam.get("togglePhotoTab"))) {
                MacWebUtil.toggleTab(true, true, "photoTab");
            }
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);

		prepareData(action);
	}

	private void prepareData(ModuleAction action) {
		// The extra fields must be added before updateUnitUsed and updateDualUnitUsed write
		// tranUsed, and before updatePriceCurSym writes the symbol columns.
		SqlTable price = getEntity().getData("price");
        price.addField(new SqlTableField("tranUsed", Boolean.class));
        price.addField(new SqlTableField("ucCurSym", String.class));
        price.addField(new SqlTableField("upCurSym", String.class));
        SqlTable produalunit =  getEntity().getData("produalunit");
        produalunit.addField(new SqlTableField("tranUsed", Boolean.class));

        // Shows the image of the first main-table row.
        updatePhotoCode(getMainData().getValueStr(1, "imgCode"));
        updatePriceCurSym();
        updateUnitUsed(price);
        updateDualUnitUsed(produalunit);
        updateLotnoStatus();

        // The domestic currency symbol is fetched only for BE-separate modules, because only then
        // does footerDefault use it.
        if (MacUtil.isBESeparate(getModule())) {
            SqlTable cur = ErpQueryUtil.searchData("cur", MacUtil.getDomCurId(getBeId()));
            if (cur != null && cur.size() > 0) {
                domCurSym = cur.getValueStr(1, "sym");
            }
        }
        // set showVen and showLoc
        setVariable("showVen", MacUtil.isBESeparate("pro") || !MacUtil.isBESeparate("ven"));
        setVariable("showLoc", MacUtil.isBESeparate("pro") || !MacUtil.isBESeparate("loc"));

    	// catch weight related
    	refreshAfterDualUnitNeed();
        refreshAfterCatchWeightNeed();

        // highlight basic unit id
        setVariable("priceBasicUnitId", 0L);
        setVariable("dualBasicUnitId", 0L);

        for (Iterator priceIterator = price.iterator(); priceIterator.hasNext();) {
        	// The table iterator yields the row indexes as Integer objects.
        	Integer rowObj= (Integer) priceIterator.next();
        	int row = (int)rowObj;
        	if (price.getBoolean(row, "basicUnit")) {
        		setVariable("priceBasicUnitId", price.getLong(row, "unitId"));
        		break;
        	}
        }

        for (Iterator dualIterator = produalunit.iterator(); dualIterator.hasNext();) {
        	Integer rowObj= (Integer) dualIterator.next();
        	int row = (int)rowObj;
        	if (produalunit.getBoolean(row, "basicUnit")) {
        		setVariable("dualBasicUnitId", produalunit.getLong(row, "unitId"));
        		break;
        	}
        }
	}

	/**
	 * Builds one option per entry of the cached erp_stkMth/stkItem map. The label comes from the
	 * entry's mess key. rendered is either a fixed boolean, when the text is "true" or "false" in
	 * any case, or an EL expression bound through the Facelet context. Without a context the
	 * expression cannot be built, so the option is hidden. If the proco_stkMth combo already
	 * exists in the view tree, the new list is pushed into it as well.
	 */
	public ArrayList<ComboOption> createStkMthList() {
        if (fc == null){
           fc = getFaceletContext();
        }
        // This local list shadows the field; the caller assigns the returned list to the field.
        ArrayList<ComboOption> stkMthList = new ArrayList<>();
        Map<String, JSONObject> stkItemList = (Map<String,JSONObject>) CawCache.getObject("erp_stkMth", "stkItem");
        ComboOption option = new ComboOption();
        for (String name : stkItemList.keySet()) {
            option = new ComboOption();
            option.setValue(name);
            option.setValueExpression("label", new MessAttributeDecorator(stkItemList.get(name).getString("mess")));
            String rendered = stkItemList.get(name).getString("rendered");
            // For example, "TRUE" lowercases to "true" and becomes a fixed rendered value, while a
            // string like an EL expression falls through to the expression branch.
            if (MacUtil.isIn(rendered.toLowerCase(), "true", "false")) {
                option.setRendered(ConvertLib.toBoolean(rendered));
            } else {
                if (fc != null) {
                    option.setValueExpression("rendered", new ValueExpressionDecorator(FacesUtil.createValueExpression(fc, rendered, Boolean.class)));
                } else {
                    option.setRendered(false);
                }
            }
            option.setType("option");
            stkMthList.add(option);
        }
        UIComponent component = WebUtil.findComponent("proco_stkMth");
        if (component != null) {
            ((InputCombo) component).setDataOption(stkMthList);
        }
        return stkMthList;
    }
    
    /**
     * Reads the context under the standard JSF request attribute key, then under the com.sun.faces
     * key, and returns null when neither is set.
     */
    private FaceletContext getFaceletContext() {
        FaceletContext faceletContext = (FaceletContext) FacesUtil.getContext().getAttributes().get("javax.faces.FACELET_CONTEXT");
        if (faceletContext == null) {
            faceletContext = (FaceletContext) FacesUtil.getContext().getAttributes().get("com.sun.faces.facelets.FACELET_CONTEXT");
        }
        return faceletContext;
    }

	/**
	 * Sets the readonly state of the stock-method and lot-number fields from transaction usage:
	 * stkCtn above 0 locks useLotno and inventoryItem, and frozenCtn above 0 locks stkMth (and
	 * stkMth2 when rendered). Later setReadonly calls override earlier ones on the same component,
	 * so for a non-inventory item all four lot fields end up readonly whatever was set before.
	 */
	private void updateLotnoStatus() {
		boolean lotnoStatus = false;
		boolean stkMthStatus = false;
		// A new record has id 0, so both locks stay off.
		if (getMainData().getLong(1, "id") != 0) {
			SqlTable tranUsed = MacEJBLib.getProEJB().chkTranUsed(getBeId(), getMainData().getLong(1, "id"));
			if (tranUsed != null && tranUsed.size() > 0) {
				if (tranUsed.getLong(1, "stkCtn") > 0L) {
					lotnoStatus = true;
				}
				if (tranUsed.getLong(1, "frozenCtn") > 0L) {
					stkMthStatus = true;
				}
			}
		}
		boolean isInventory = getEntity().getData("proco").getBoolean(1, "inventoryItem");
		WebUtil.setReadonly(stkMthStatus, "proco_stkMth");
		WebUtil.setReadonly(lotnoStatus, "proco_useLotno", "proco_inventoryItem");
		if (getRenderedStkMth2()) {
			WebUtil.setReadonly(stkMthStatus, "proco_stkMth2");
		}
		WebUtil.setReadonly(!getEntity().getData("proco").getBoolean(1, "useLotno"), "proco_autoAssign", "proco_expDay");
		// When stock exists, soleLotno is locked unless the ce01_trdg flag is on, in which case
		// its state is left as it was; without stock it follows useLotno.
		if (lotnoStatus && !MacUtil.getFlag("ce01_trdg")) {
			WebUtil.setReadonly(true, "proco_soleLotno");
		}
		if (!lotnoStatus) {
			WebUtil.setReadonly(!getEntity().getData("proco").getBoolean(1, "useLotno"), "proco_soleLotno");
		}
		if (!isInventory) {
			WebUtil.setReadonly(true, "proco_useLotno", "proco_autoAssign", "proco_soleLotno", "proco_expDay");
		}
	}

	/**
	 * True only when stkMth is "exact" and the bean is not BE-separate; updateLotnoStatus also
	 * uses it to decide whether to touch proco_stkMth2.
	 */
	public boolean getRenderedStkMth2() {
		return getEntity().getData("proco").getValueStr(1, "stkMth").equals("exact") && !isBeSeparate();
	}

	/**
	 * Returns the same result as getUseLotno.
	 */
	public boolean getExactUsed () {
	     return getUseLotno();
	}

	/**
	 * Availability comes from the ce01_trdg flag, or from the BE plugin setting useLotno when the
	 * module is BE-separate; the product's own useLotno must also be set.
	 */
	public boolean getUseLotno() {
	    boolean useLotno = MacUtil.getFlag("ce01_trdg");
        if (MacUtil.isBESeparate(getModule())) {
            useLotno = MacUtil.isBePluginSettingEnabled(getBeId(), "useLotno");
        }
        return (useLotno && getEntity().getData("proco").getBoolean(1, "useLotno"));
    }

	/**
	 * Gathers the distinct currency ids of both upCurId and ucCurId. ucCur's column is duplicated
	 * as upCurId so both tables can be combined by joinDbf and de-duplicated on one column. One
	 * search then fetches every currency. A static index on cur.id lets each price row find its
	 * symbol; seek returns a row number above 0 on a hit, and a miss leaves the symbol column
	 * unchanged.
	 */
	private void updatePriceCurSym() {
		SqlTable price = getEntity().getData("price");
		List<Long> idList = new ArrayList<>();
		SqlTable upCur = MacSqlTableLib.selectDistinctTable(price, "upCurId");
		SqlTable ucCur = MacSqlTableLib.selectDistinctTable(price, "ucCurId");
		ucCur.addDupCol("ucCurId", "upCurId");
		SqlTable curData = MacSqlTableLib.selectDistinctTable(MacSqlTableLib.joinDbf(upCur, ucCur), "upCurId");
		if (curData != null && curData.size() > 0) {
			// SqlTable rows are addressed from 1 to size() throughout this class.
			for (int i = 1; i <= curData.size(); i++) {
				idList.add(curData.getLong(i, "upCurId"));
			}
			SqlTable cur = ErpQueryUtil.searchData("cur", idList);
			// The index key is the currency id as a string, so the price ids are looked up with
			// getValueStr as well.
			TableStaticIndexAdapter curStaticIndex = new TableStaticIndexAdapter(cur) {
				public String getIndexKey() {
					return src.getValueStr(srcRow, "id");
				}
			};
			curStaticIndex.action();
			int curIndex = 0;
			for (int i = 1; i <= price.size(); i++) {
				curIndex = curStaticIndex.seek(price.getValueStr(i, "upCurId"));
				if (curIndex > 0) {
					price.setValue(i, "upCurSym", cur.getValue(curIndex, "sym"));
				}
				curIndex = curStaticIndex.seek(price.getValueStr(i, "ucCurId"));
				if (curIndex > 0) {
					price.setValue(i, "ucCurSym", cur.getValue(curIndex, "sym"));
				}
			}
		}
	}

	/**
	 * Marks produalunit rows whose id appears in chkDualUnitUsed, comparing every pair. Nothing is
	 * marked when dual units are disabled or when the product is new (id 0).
	 */
	private void updateDualUnitUsed(SqlTable dualTable) {
		if (enableDualUnit()) {
			long proId = getMainData().getLong(1, "id");
			if (proId != 0) {
				SqlTable unitUsed = MacEJBLib.getProEJB().chkDualUnitUsed(getBeId(), proId);
				if (unitUsed != null && unitUsed.size() > 0) {
					for (int i = 1; i <= dualTable.size(); i++) {
						for (int k = 1; k <= unitUsed.size(); k++) {
							if (unitUsed.getLong(k, "id") == dualTable.getLong(i, "id")) {
								dualTable.setBoolean(i, "tranUsed", true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Marks price rows used by transactions, then also marks every row of the same unit with an
	 * earlier effDate. Example: unit 5 has rows effective on day 10, day 20 and day 30, and only
	 * the day-20 row is used. The latest used date for unit 5 is then day 20, so the day-10 row is
	 * marked too, while the day-30 row stays editable.
	 */
	private void updateUnitUsed(SqlTable price) {
		SqlTable unitUsed = null;
		// A new product has no transactions, so chkUnitEffDate and reSetDefPriceEffDate skip their
		// checks while tranUsedUnitLastDate stays null.
		tranUsedUnitLastDate = null;
		if (getMainData().getLong(1, "id") != 0) {
			unitUsed = MacEJBLib.getProEJB().chkUnitUsed(getMainData().getLong(1, "id"));
			tranUsedUnitLastDate = MacEJBLib.getProEJB().chkUnitEffDate(getMainData().getLong(1, "id"));
		}
		// Holds, per unitId, the latest effDate among the rows marked as used.
		Map<Long, Date> usedMaxEffDate = new HashMap<>();
		for (int i = 1; i <= price.size(); i++) {
			if (unitUsed != null && unitUsed.size() > 0) {
				for (int k = 1; k <= unitUsed.size(); k++) {
					if (unitUsed.getLong(k, "id") == price.getLong(i, "id")) {
						price.setBoolean(i, "tranUsed", true);
						Date effDate = (Date) price.getValue(i, "effDate");
						long unitId = price.getLong(i, "unitId");
						if (usedMaxEffDate.containsKey(unitId)) {
							if (effDate.after(usedMaxEffDate.get(unitId))) {
								usedMaxEffDate.put(unitId, effDate);
							}
						} else {
							usedMaxEffDate.put(unitId, effDate);
						}
						// One matching used id is enough to mark the row.
						break;
					}
				}
			}
		}
		// Second pass: this needs the complete per-unit maximum, so it cannot be merged into the
		// first loop.
		for (int i = 1; i <= price.size(); i++) {
			Date effDate = (Date) price.getValue(i, "effDate");
			long unitId = price.getLong(i, "unitId");
			if (usedMaxEffDate.containsKey(unitId)) {
				if (effDate.before(usedMaxEffDate.get(unitId))) {
					price.setBoolean(i, "tranUsed", true);
				}
			}
		}
	}

	private void removeUnit(Long removeUnitId) {
		// Called with the primitive field, so the value is never null. The eight fields below are
		// the same ones whose lookups lookupParameter limits to units on the price table.
		if (removeUnitId == 0) {
			return;
		}
		if (removeUnitId == getEntity().getData("proco").getLong(1, "maxUcUnitId")) {
			getEntity().getData("proco").setValue(1, "maxUcUnitId", 0);
			WebUtil.update("proco_maxUcUnitId");
		}
		if (removeUnitId == getEntity().getData("proco").getLong(1, "minUpUnitId")) {
			getEntity().getData("proco").setValue(1, "minUpUnitId", 0);
			WebUtil.update("proco_minUpUnitId");
		}
		if (removeUnitId == getEntity().getData("proco").getLong(1, "minBQtyUnitId")) {
			getEntity().getData("proco").setValue(1, "minBQtyUnitId", 0);
			WebUtil.update("proco_minBQtyUnitId");
		}
		if (removeUnitId == getEntity().getData("proco").getLong(1, "batchQtyUnitId")) {
			getEntity().getData("proco").setValue(1, "batchQtyUnitId", 0);
			WebUtil.update("proco_batchQtyUnitId");
		}
		if (removeUnitId == getEntity().getData("proco").getLong(1, "rolUnitId")) {
			getEntity().getData("proco").setValue(1, "rolUnitId", 0);
			WebUtil.update("proco_rolUnitId");
		}
		if (removeUnitId == getEntity().getData("proco").getLong(1, "poqUnitId")) {
			getEntity().getData("proco").setValue(1, "poqUnitId", 0);
			WebUtil.update("proco_poqUnitId");
		}
		if (removeUnitId == getEntity().getData("proco").getLong(1, "mpqUnitId")) {
			getEntity().getData("proco").setValue(1, "mpqUnitId", 0);
			WebUtil.update("proco_mpqUnitId");
		}
		if (removeUnitId == getEntity().getData("proco").getLong(1, "maxAvailUnitId")) {
			getEntity().getData("proco").setValue(1, "maxAvailUnitId", 0);
			WebUtil.update("proco_maxAvailUnitId");
		}
	}

	private void efe_update_price_ration (SqlTable price, int rowIndex) {
		Map<String, Object> headerParam = new HashMap<>();
        // The condition matches a cunit pair in either direction between row 1's unit and this
        // row's unit, so row 1 acts as the reference unit for the shown ratio.
        headerParam.put("cond", 
            "((" + " hId = " + price.getLong(1, "unitId") +
            " and unitId = " + price.getLong(rowIndex, "unitId") +
            ") or (" + " hId = " + price.getLong(rowIndex, "unitId") +
            " and unitId = " + price.getLong(1, "unitId") + "))");
        SqlTable myTable = ErpQueryUtil.getWsDataWithHeaderParam("erp/search/cond/cunit", headerParam);
        if (myTable != null && myTable.size() > 0) {
            // When the stored pair starts at row 1's unit (hId), the ratio is copied as stored;
            // otherwise numerator and denominator are swapped. For example, a stored pair with
            // ratioN 12 and ratioD 1 in the reverse direction shows as 1/12. If no pair is found,
            // the row keeps its ratio, which footerDefault sets to 1/1 for new rows.
            if (myTable.getLong(1, "hId") == price.getLong(1, "unitId")) {
                price.setValue(rowIndex, "showRatioN", myTable.getValue(1, "ratioN"));
                price.setValue(rowIndex, "showRatioD", myTable.getValue(1, "ratioD"));
            } else {
                price.setValue(rowIndex, "showRatioN", myTable.getValue(1, "ratioD"));
                price.setValue(rowIndex, "showRatioD", myTable.getValue(1, "ratioN"));
            }
        }
	}

	/**
	 * Syncs the lot-related readonly states from proco.useLotno. valueChange true means a user
	 * edit: expDay is then zeroed when lot numbers are off, and the fields are re-rendered. For
	 * BE-separate modules with the soleLotno view variable set, turning lot numbers on forces
	 * soleLotno true and locks it.
	 */
	public void useLotnoChanged (boolean valueChange) {
		boolean useLotno = getEntity().getData("proco").getBoolean(1, "useLotno");
		WebUtil.setReadonly(!useLotno, "proco_autoAssign", "proco_expDay", "proco_soleLotno");
		if (useLotno && MacUtil.isBESeparate(getModule()) && ConvertLib.toBoolean(getVariable("soleLotno"))) {
			getEntity().getData("proco").setValue(1, "soleLotno", true);
			WebUtil.setReadonly(true, "proco_soleLotno");
		}
		if (valueChange) {
			if (!useLotno) {
				getEntity().getData("proco").setValue(1, "expDay", 0);
			}
			WebUtil.update("paramInfo", "proco_autoAssign", "proco_soleLotno", "proco_expDay");
		}
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);

		StParameter param = (StParameter) event.getSource();
		String compId = event.getComponentId();
		if (compId.equals("propack") && event.getLookupAction().getFrom().equals("outUnitId")) {
			// The id list starts with "0" so the in-condition is never empty; for example, price
			// units 3 and 7 give "0,3,7".
			String unitStr = "0";
			SqlTable tempPrice = MacSqlTableLib.selectDistinctTable(getEntity().getData("price"), "unitId");
			if (tempPrice != null && tempPrice.size() > 0) {
				for (int i = 1; i <= tempPrice.size(); i++) {
					unitStr += "," + tempPrice.getValueStr(i, "unitId");
				}
			}
			param.getAppendConds().add(ErpQueryUtil.simpleCond("unit.id", "in", unitStr));
		} else if (isIn(compId, "proco_maxUcUnitId", "proco_minUpUnitId", "proco_minBQtyUnitId", "proco_batchQtyUnitId", "proco_poqUnitId", "proco_mpqUnitId", "proco_maxAvailUnitId", "proco_rolUnitId")) {
			String unitStr = "0";
			SqlTable tempPrice = MacSqlTableLib.selectDistinctTable(getEntity().getData("price"), new String[]{"unitId"});
			if (tempPrice != null && tempPrice.size() > 0) {
				for (int i = 1; i <= tempPrice.size(); i++) {
					unitStr += "," + tempPrice.getValueStr(i, "unitId");
				}
			}
			param.getAppendConds().add(ErpQueryUtil.simpleCond("unit.id", "in", unitStr));
		} else if (param.getStSearch().equals("nCtrlChacc")) {
		    // Limits nCtrlChacc searches to the coaSetId that MacUtil.getCoaSetId returns for the
		    // beSepeId view variable.
		    param.getAppendConds().add(
            ErpQueryUtil.simpleCond("coaSetId","=",
                MacUtil.getCoaSetId((long)getVariable("beSepeId"))+""));
        }
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);

        String compId = vce.getComponent().getId();
        // Turning useLotno off clears autoAssign and soleLotno, and changeStkMthAfterUseLotno
        // moves stkMth off "exact".
        if (compId.equals("proco_useLotno")) {
            if (!getEntity().getData("proco").getBoolean(1, "useLotno")) {
                getEntity().getData("proco").setValue(1, "autoAssign", false);
                getEntity().getData("proco").setValue(1, "soleLotno", false);
            }
            changeStkMthAfterUseLotno();
            useLotnoChanged(true);
        } else if (compId.equals("proco_stkMth")) {
            useLotnoChanged(true);
            WebUtil.update("proco_useLotno");
		} else if (compId.equals("proco_inventoryItem")) {
			// inventoryItem and attrib are kept in step: true gives "pur" and false gives "vir". A
			// "vir" item has its propack table reduced to one blank row, and lot numbers are
			// switched off.
			String attrib = vce.getNewValue().equals(true) ? "pur" : "vir";
			getEntity().getData("proco").setValue(1,"attrib", attrib);
			WebUtil.update("proco_attrib");
			if (attrib.equals("vir")) {
    			SqlTable propack = getEntity().getData("propack");
    			propack.clear();
    			propack.addRow();
				WebUtil.setReadonly(true, "proco_useLotno", "proco_autoAssign", "proco_soleLotno", "proco_expDay");
				getEntity().getData("proco").setValue(1,"useLotno", false);
				getEntity().getData("proco").setValue(1,"autoAssign", false);
				getEntity().getData("proco").setValue(1,"soleLotno", false);
                changeStkMthAfterUseLotno();
    		} else {
    		    WebUtil.setReadonly(false, "proco_useLotno", "proco_autoAssign", "proco_soleLotno", "proco_expDay");
            }
            useLotnoChanged(true);
            WebUtil.update("proco_useLotno");
    		MacWebUtil.reloadEditTable("propack");
			enableTabs();
		} else if (compId.equals("proco_attrib")) {
			WebUtil.setReadonly(false, "proco_useLotno", "proco_autoAssign", "proco_soleLotno", "proco_expDay");
			// Mirror of the inventoryItem branch. An attrib other than "pur" or "vir" leaves
			// inventoryItem unchanged but still unlocks the lot fields.
			if (vce.getNewValue().equals("pur")) {
				getEntity().getData("proco").setValue(1,"inventoryItem", true);
				WebUtil.update("proco_inventoryItem");
			} else if (vce.getNewValue().equals("vir")) {
				getEntity().getData("proco").setValue(1,"inventoryItem", false);
				WebUtil.update("proco_inventoryItem");
    			SqlTable propack = getEntity().getData("propack");
    			propack.clear();
    			propack.addRow();
				WebUtil.setReadonly(true, "proco_useLotno", "proco_autoAssign", "proco_soleLotno", "proco_expDay");
				getEntity().getData("proco").setValue(1,"useLotno", false);
				getEntity().getData("proco").setValue(1,"autoAssign", false);
				getEntity().getData("proco").setValue(1,"soleLotno", false);
                changeStkMthAfterUseLotno();
			}
            useLotnoChanged(true);
            WebUtil.update("proco_useLotno");
			MacWebUtil.reloadEditTable("propack");
			enableTabs();
		} else if (compId.equals("produalunit")) {
			EditTable eTable = (EditTable) vce.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			SqlTable dualUnitTable = getEntity().getData("produalunit");
			if (eTable.getCellColumnName().equals("unitId")) {
				// For a multi-select lookup, the current row takes the first unit and a new row is
				// added for each further unit; if the table model refuses to add a row, that unit
				// is skipped.
				SqlTable lookupData = eTable.getLookupResult();
				for (int i = 1; i <= lookupData.size(); i++) {
					if (i != 1) {
						boolean flag = getTableModel("produalunit").triggerTableEvent(eTable, TableAction.ActionType.addRow);
						if (!flag) {
							continue;
						}
						rowIndex = eTable.getNewIndex();
					}
					dualUnitTable.setValue(rowIndex, "unitId", lookupData.getValue(i, "id"));
				}
			} else if (eTable.getCellColumnName().equals("basicUnit")) {
				// Tracks the basic unit's id for highlighting; unticking clears it to 0.
				if (ConvertLib.toBoolean(vce.getNewValue())) {
					setVariable("dualBasicUnitId", dualUnitTable.getLong(rowIndex, "unitId"));
				} else {
					setVariable("dualBasicUnitId", 0L);
				}
				WebUtil.update("dualBasicUnitId");
			}
		} else if (compId.equals("price")) {
        	EditTable eTable = (EditTable) vce.getComponent();
        	int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			SqlTable price = getEntity().getData("price");
			if (eTable.getCellColumnName().equals("unitId")) {
				SqlTable lookupData = eTable.getLookupResult();
				assignPriceUnit(lookupData, eTable, rowIndex);
			} else if (eTable.getCellColumnName().equals("upCurId")) {
				SqlTable lookupData = eTable.getLookupResult();
				if (lookupData != null && lookupData.size() > 0) {
					price.setValue(rowIndex, "upCurSym", lookupData.getValue(1, "sym"));
				} else {
					price.setValue(rowIndex, "upCurSym", "");
				}
			} else if (eTable.getCellColumnName().equals("ucCurId")) {
				SqlTable lookupData = eTable.getLookupResult();
				if (lookupData != null && lookupData.size() > 0) {
					price.setValue(rowIndex, "ucCurSym", lookupData.getValue(1, "sym"));
				} else {
					price.setValue(rowIndex, "ucCurSym", "");
				}
			} else if (eTable.getCellColumnName().equals("basicUnit")) {
				if (ConvertLib.toBoolean(vce.getNewValue())) {
					// The basic-unit row gets the empty time as effDate, and footerCellEditable
					// then keeps its effDate and ratios locked.
					price.setValue(rowIndex, "effDate", DateLib.getEmptyTime());
	        		setVariable("priceBasicUnitId", price.getLong(rowIndex, "unitId"));
	        	} else {
	        		setVariable("priceBasicUnitId", 0L);
	        	}
	        	WebUtil.update("priceBasicUnitId");
    		} else if (eTable.getCellColumnName().equals("saleUnit")) {
    			// Ticking sale, purchase or stock unit fills only those proco unit defaults that
    			// are still 0; values already set are kept.
    			if (ConvertLib.toBoolean(vce.getNewValue())) {
    				if (getEntity().getData("proco").getLong(1, "minUpUnitId") == 0L) {
    					getEntity().getData("proco").setValue(1, "minUpUnitId", price.getLong(rowIndex, "unitId"));
    				}
    				WebUtil.update("proco_minUpUnitId");
    			}
			} else if (eTable.getCellColumnName().equals("purUnit")) {
    			if (ConvertLib.toBoolean(vce.getNewValue())) {
    				if (getEntity().getData("proco").getLong(1, "maxUcUnitId") == 0L) {
    					getEntity().getData("proco").setValue(1, "maxUcUnitId", price.getLong(rowIndex, "unitId"));
    				}
					if (getEntity().getData("proco").getLong(1, "poqUnitId") == 0L) {
    					getEntity().getData("proco").setValue(1, "poqUnitId", price.getLong(rowIndex, "unitId"));
    				}
					if (getEntity().getData("proco").getLong(1, "mpqUnitId") == 0L) {
    					getEntity().getData("proco").setValue(1, "mpqUnitId", price.getLong(rowIndex, "unitId"));
    				}
    				WebUtil.update("proco_maxUcUnitId", "proco_poqUnitId", "proco_mpqUnitId");
    			}
			} else if (eTable.getCellColumnName().equals("stkUnit")) {
    			if (ConvertLib.toBoolean(vce.getNewValue())) {
    				if (getEntity().getData("proco").getLong(1, "minBQtyUnitId") == 0L) {
    					getEntity().getData("proco").setValue(1, "minBQtyUnitId", price.getLong(rowIndex, "unitId"));
    				}
					if (getEntity().getData("proco").getLong(1, "batchQtyUnitId") == 0L) {
    					getEntity().getData("proco").setValue(1, "batchQtyUnitId", price.getLong(rowIndex, "unitId"));
    				}
					if (getEntity().getData("proco").getLong(1, "maxAvailUnitId") == 0L) {
    					getEntity().getData("proco").setValue(1, "maxAvailUnitId", price.getLong(rowIndex, "unitId"));
    				}
					if (getEntity().getData("proco").getLong(1, "rolUnitId") == 0L) {
    					getEntity().getData("proco").setValue(1, "rolUnitId", price.getLong(rowIndex, "unitId"));
    				}
    				WebUtil.update("proco_minBQtyUnitId", "proco_batchQtyUnitId", "proco_maxAvailUnitId", "proco_rolUnitId");
    			}
            }
		} else if (compId.equals("propack")) {
			EditTable eTable = (EditTable) vce.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			SqlTable propack = getEntity().getData("propack");
			SqlTable lookupData = eTable.getLookupResult();
			if (eTable.getCellColumnName().equals("packingUnitId")) {
				assignProPackUnit(lookupData, eTable, rowIndex, "packingUnitId");
			} else if (eTable.getCellColumnName().equals("outUnitId")) {
				assignProPackUnit(lookupData, eTable, rowIndex, "outUnitId");
			} else if (eTable.getCellColumnName().equals("innerUnitId")) {
				// nothing to do for the inner unit
			} else if (isIn(eTable.getCellColumnName(), "lengthCm", "widthCm", "heightCm")) {
				// Centimetre dimensions give cubic metres rounded to 3 decimals: 50 × 40 × 30 =
				// 60000 cm³, divided by 1000000, gives 0.06.
				double bmctn = MathLib.round(propack.getDouble(rowIndex, "lengthCm") * propack.getDouble(rowIndex, "widthCm") * propack.getDouble(rowIndex, "heightCm") / 1000000, 3);
				propack.setValue(rowIndex, "bmctn", bmctn);
			} else if (isIn(eTable.getCellColumnName(), "lengthIn", "widthIn", "heightIn")) {
				// Inch dimensions give cubic feet rounded to 3 decimals: 24 × 12 × 12 = 3456 in³,
				// divided by 1728, gives 2.0.
				double cuftctn = MathLib.round(propack.getDouble(rowIndex, "lengthIn") * propack.getDouble(rowIndex, "widthIn") * propack.getDouble(rowIndex, "heightIn") / 1728, 3);
				propack.setValue(rowIndex, "cuftctn", cuftctn);
			}
		} else if (compId.equals("pro_barCode")) {
			if (!StringLib.isEmpty(vce.getNewValue().toString())) {
				//check barcode
				String value = vce.getNewValue().toString();
				if (!StringLib.isEmpty(value)) {
					// Looks for another product of the same BE with this barcode; single quotes
					// are doubled inside the condition string.
					String cond =
							" id != " + getMainData().getLong(1, "id") +
									" and barCode = '" + value.replace("'", "''") + "'" +
                                    " and beId = " + getBeId();
					SqlTable myTable = ErpQueryUtil.searchDataByCond("pro", cond);
					if (myTable != null && myTable.size() > 0) {
						long recordId = myTable.getLong(1, "id");
						List<FormatCond> conds = ListLib.newList();
						conds.add(ErpQueryUtil.simpleCond("id", "=", recordId+""));
						conds.add(ErpQueryUtil.simpleCond("barCode", "=", value));
						SqlTable proInfo = ErpQueryUtil.searchWsData("pro", null, conds);
						String message = "";
						if (proInfo != null && proInfo.size() > 0) {
							// If searchWsData also returns the record, the user is asked whether
							// to open it, and dialogCallback uses barCodeOldProId and
							// barCodeOriValue. If not, a message with recordNoRight is posted and
							// the old barcode is restored.
							setVariable("barCodeOriValue", vce.getOldValue().toString());
							long oldProId = proInfo.getLong(1, "id");
							if (oldProId != 0) {
								setVariable("barCodeOldProId", oldProId);
								WebUtil.askif("askOpen", WebUtil.encodeMess("ce01_core.barCode_used", "askOpenExistRecord").replace("%barcode%", value).replace("%repMess%", myTable.getString(1, "code")) + "?", "");
							}
						} else {
							message = CawGlobal.getMess("ce01_core.barCode_used").replace("%barcode%", value).replace("%repMess%", myTable.getString(1, "code")) +
									CawGlobal.getMess("recordNoRight");
							MessageUtil.postMessage(message, false, true);
							getMainData().setValue(1, "barCode" , vce.getOldValue());
                            WebUtil.update("pro_barCode");
						}
					}
				}
			}
		// catch weight related
		} else if (compId.equals("proco_dualUnitNeed")) {
	         // Clearing dualUnitNeed also clears catchWeightNeed, so catch weight is never left on
	         // without dual units.
	         SqlTable proco = getEntity().getData("proco");
	         if (!proco.getBoolean(1, "dualUnitNeed")) {
	        	 proco.setValue(1, "catchWeightNeed", false);
	        	 refreshAfterCatchWeightNeed();
	         }
             
    	 	refreshAfterDualUnitNeed();
		} else if (compId.equals("proco_catchWeightNeed")) {
    	 	refreshAfterCatchWeightNeed();
    	}
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		if (ve.getComponent().getId().equals("price")) {
			EditTable eTable = (EditTable) ve.getComponent();
	    	int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
	    	SqlTable price = getEntity().getData("price");
	    	if (isIn(eTable.getCellColumnName(), "showRatioN", "showRatioD")) {
	    		// Ratios must be positive; 0 or less is rejected without a message.
	    		if ((int) ve.getNewValue() <= 0) {
	    			return false;
	    		}
	    	} else if (eTable.getCellColumnName().equals("effDate")) {
	    		// Rejects an effDate equal to that of another row with the same unit. For unsaved
	    		// rows (id 0 or less), chkUnitEffDate also requires the date to come after the
	    		// unit's last transaction date.
	    		if (price.getLong(rowIndex, "unitId") != 0) {
		    		for (int i = 1; i <= price.size(); i++) {
		    			if (i != rowIndex && price.getLong(rowIndex, "unitId") == price.getLong(i, "unitId")) {
		    				if (DateLib.parseDate(ConvertLib.toString(ve.getNewValue())).compareTo((Date) price.getValue(i, "effDate")) == 0) {
		    					return false;
		    				}
		    			}
		    		}

                    if (price.getLong(rowIndex, "id") <= 0) {
                        if (!chkUnitEffDate(price.getLong(rowIndex, "unitId"), DateLib.parseDate(ConvertLib.toString(ve.getNewValue())))) {
                            return false;
                        }
                            
                    }
		    	}
	    	} else if (eTable.getCellColumnName().equals("unitId")) {
	    		SqlTable lookupData = eTable.getLookupResult();
	    		if (lookupData != null && lookupData.size() > 0) {
	    			// basicUnitId is the unit of another row flagged basicUnit, or 0 when no other
	    			// row is flagged.
	    			Long basicUnitId = 0L;
	    			for (int i = 1; i <= price.size(); i++) {
	    				if (i != rowIndex && ConvertLib.toBoolean(price.getValue(i, "basicUnit"))) {
	    					basicUnitId = price.getLong(i, "unitId");
	    					break;
	    				}
	    			}
	    			// If another row is the basic unit, any looked-up unit equal to it is
	    			// rejected. If this row is the basic unit, the first looked-up unit must not
	    			// appear on any other row.
	    			boolean match = true;
	    			if (basicUnitId > 0L) {
	    				for (int i = 1; i <= lookupData.size(); i++) {
	    					if (basicUnitId == lookupData.getLong(i, "id")) {
	    						match = false;
	    						break;
	    					}
	    				}
	    			} else {
	    				if (ConvertLib.toBoolean(price.getValue(rowIndex, "basicUnit"))) {
	    					basicUnitId = lookupData.getLong(1, "id");
	    					for (int i = 1; i <= price.size(); i++) {
	    						if (i != rowIndex && basicUnitId == price.getLong(i, "unitId")) {
	    							match = false;
	    							break;
	    						}
	    					}
	    				}
	    			}
	    			if (!match) {
	    				MessageUtil.postMessage(ve.getComponent(), WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.duplicated_key").replace("%dupMess%", CawGlobal.getMess("ce01_core.basicUnit")));
	    			}
	    			return match;
	    		}
	    	} else if (isIn(eTable.getCellColumnName(), "basicUnit", "stkUnit", "saleUnit", "purUnit")) {
    			// A unit already on another row cannot become the basic unit. For all four flags,
    			// ticking one clears it on the first other row found holding it, and that row is
    			// re-rendered.
    			if (ConvertLib.toBoolean(ve.getNewValue())) {
    				if (eTable.getCellColumnName().equals("basicUnit") && price.getLong(rowIndex, "unitId") != 0) {
    					for (int i = 1; i <= price.size(); i++) {
    						if (i != rowIndex && price.getLong(rowIndex, "unitId") == price.getLong(i, "unitId")) {
    		    				MessageUtil.postMessage(ve.getComponent(), WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.duplicated_key").replace("%dupMess%", CawGlobal.getMess("ce01_core.basicUnit")));
    		    				return false;
    						}
    					}
    				}
    				for (int i = 1; i <= price.size(); i++) {
    					if (price.getBoolean(i, eTable.getCellColumnName()) && i != rowIndex) {
	    					price.setBoolean(i, eTable.getCellColumnName(), false);
    						eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
    						break;
    					}
					}
    			}
			}
	    } else if (ve.getComponent().getId().equals("produalunit")) {
	    	EditTable eTable = (EditTable) ve.getComponent();
	    	int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
	    	SqlTable dualUnitTable = getEntity().getData("produalunit");
	    	if (isIn(eTable.getCellColumnName(), "showRatioN", "showRatioD")) {
	    		if ((int) ve.getNewValue() <= 0) {
	    			return false;
	    		}
	    	} else if (isIn(eTable.getCellColumnName(), "basicUnit", "default")) {
	    		if (ConvertLib.toBoolean(ve.getNewValue())) {
    				for (int i = 1; i <= dualUnitTable.size(); i++) {
    					if (dualUnitTable.getBoolean(i, eTable.getCellColumnName()) && i != rowIndex) {
	    					dualUnitTable.setBoolean(i, eTable.getCellColumnName(), false);
    						eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
    						break;
    					}
                    }
    			}
	    	}
	    } else if (ve.getComponent().getId().equals("prophoto")) {
	    	EditTable eTable = (EditTable) ve.getComponent();
	    	int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			SqlTable prophoto = getEntity().getData("prophoto");
	    	if (eTable.getCellColumnName().equals("photoCode")) {
	    		// photoCode must be unique within prophoto.
	    		if (MacWebUtil.validateDuplicate(prophoto, "photoCode", rowIndex, ve.getNewValue())) {
	    			MacWebUtil.addDuplicatedMessage(ve.getComponent(), "ce01_core.photoCode");
					return false;
	    		}
	    	}
	    }
		// Earlier returns skip the superclass check, so only cells that pass the rules above reach
		// it.
		return super.validateValue(ve);
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);

		if (vae.getComponent().getId().equals("prophoto")) {
	    	EditTable eTable = (EditTable) vae.getComponent();
	    	int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable proPhoto = getEntity().getData("prophoto");
			// Selecting a row shows its image, unless the row has none.
			if (eTable.getActionCommand().equals("rowSelectEvent")) {
				String imgCode = proPhoto.getString(rowIndex, "imgCode");
				if (!StringLib.isEmpty(imgCode)) {
					updatePhotoCode(imgCode);
				}
			} else if (eTable.getActionCommand().equals("delPhoto")) {
	            if (!StringLib.isEmpty(proPhoto.getString(rowIndex, "imgCode"))) {
	            	proPhoto.setValue(rowIndex, "imgCode", "");
	            	eTable.fireTableRowUpdate(eTable.getCellRowid());
	            	updatePhotoCode("");
	    			// Tells the page's myFrame object, if present, that the record was modified,
	    			// since this change does not come through an input field.
	    			FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.setModified(true);}");
	            }
	        } else if (eTable.getActionCommand().equals("copyPhoto")) {
				if (StringLib.isEmpty(proPhoto.getString(rowIndex, "imgCode"))) return;
				// The copied image code is kept in the session; parsePhoto consumes it and removes
				// it afterwards.
				FacesUtil.getSessionMap(FacesUtil.getContext()).put("copyPhoto", proPhoto.getString(rowIndex, "imgCode"));
	        } else if (eTable.getActionCommand().equals("parsePhoto")) {
				if (FacesUtil.getSessionMap(FacesUtil.getContext()).containsKey("copyPhoto")) {
					String imgCode = FacesUtil.getSessionMap(FacesUtil.getContext()).get("copyPhoto").toString();
					proPhoto.setValue(rowIndex, "imgCode", imgCode);
					if (StringLib.isEmpty(proPhoto.getString(rowIndex, "photoCode"))) {
						// Picks the first free three-digit photoCode: for example, with 001 and
						// 002 taken, count reaches 3 and the code becomes 003.
						int count = 1;
						String mphotocode = "";
						while (mphotocode.equals("")) {
							String tempstr = StringLib.padl(StringLib.tran(count, 0).trim(), 3, '0');
							if (!MacWebUtil.validateDuplicate(proPhoto, "photoCode", rowIndex, tempstr)) {
								mphotocode = tempstr;
							} else {
								count++;
							}
						}
						proPhoto.setValue(rowIndex, "photoCode", mphotocode);
					}
	            	eTable.fireTableRowUpdate(eTable.getCellRowid());
	            	updatePhotoCode(imgCode);
					FacesUtil.getSessionMap(FacesUtil.getContext()).remove("copyPhoto");
	    			FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.setModified(true);}");
				}
			} else if (eTable.getActionCommand().equals("openPhoto")) {
	            if (!StringLib.isEmpty(proPhoto.getString(rowIndex, "imgCode"))) {
	                String restUrl = CawGlobal.getWebURL() + "rfws/image/getImage/" + proPhoto.getString(rowIndex, "imgCode");
	                FacesAssistant.getCurrentInstance().execute("window.open('" + restUrl + "')");
	            }
	        } else if (eTable.getActionCommand().equals("addPhoto")) {
	    		CawDialog dialog = new CawDialog("/view/dialog/edittable/udfTableComp.xhtml", "addPhoto");
	    		// rowId and rowIndex are captured now, because the callback runs later, when the
	    		// dialog closes.
	    		String rowId = eTable.getCellRowid();
	    		dialog.addRequestParam("udfType", "cawPhoto");
	    		dialog.addParam("tableName", "prophoto");
	    		dialog.addParam("colName", "imgCode");
	    		dialog.addParam("rowIndex", rowIndex);
	    		dialog.addParam("udfType", "cawPhoto");
	    		dialog.addParam("keyCode", proPhoto.getString(rowIndex, "imgCode"));
	    		dialog.setCallback(new DialogCallback() {
					private static final long serialVersionUID = 1L;		
					
					@Override
					public void processAction(CawDialog dialog) {
						if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
							Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
							String imageCode = ConvertLib.toString(retMap.get("keyValue"));
							proPhoto.setValue(rowIndex, "imgCode", imageCode);
							if (StringLib.isEmpty(proPhoto.getString(rowIndex, "photoCode"))) {
								int count = 1;
								String mphotocode = "";
								while (mphotocode.equals("")) {
									String tempstr = StringLib.padl(StringLib.tran(count, 0).trim(), 3, '0');
									if (!MacWebUtil.validateDuplicate(proPhoto, "photoCode", rowIndex, tempstr)) {
										mphotocode = tempstr;
									} else {
										count++;
									}
								} 
								proPhoto.setValue(rowIndex, "photoCode", mphotocode);
							}
							eTable.fireTableRowUpdate(rowId);
							// Adding an image to the last row appends a new blank row for the next
							// photo.
							if (rowIndex == proPhoto.size()) {
								getTableModel("prophoto").triggerTableEvent(eTable, TableAction.ActionType.addRow);
							}
							MacWebUtil.partialUpdateEditTable(eTable);
							updatePhotoCode(proPhoto.getString(rowIndex, "imgCode"));
							FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.setModified(true);}");
						}
					}
				});
				WebUtil.showDialog(dialog);
			}
		} else if (vae.getActionCommand().equals("btn_mTob")) {
			SqlTable propack = getEntity().getData("propack");
			for (int i = 1; i<= propack.size(); i++) {
				propack.setValue(i, "gwlb", MathLib.round((propack.getDouble(i, "gwkg") * 2.2), 3));
				propack.setValue(i, "nwlb", MathLib.round((propack.getDouble(i, "nwkg") * 2.2), 3));
				propack.setValue(i, "lengthIn", MathLib.round((propack.getDouble(i, "lengthCm") / 2.54), 3));
				propack.setValue(i, "widthIn", MathLib.round((propack.getDouble(i, "widthCm") / 2.54), 3));
				propack.setValue(i, "heightIn", MathLib.round((propack.getDouble(i, "heightCm") / 2.54), 3));
				double cuftctn = MathLib.round((propack.getDouble(i, "lengthIn") * propack.getDouble(i, "widthIn") * propack.getDouble(i, "heightIn") / 1728), 3);
				propack.setValue(i, "cuftctn", cuftctn);
			}
			MacWebUtil.reloadEditTable("propack");
		} else if (vae.getActionCommand().equals("btn_bTom")) {
			SqlTable propack = getEntity().getData("propack");
			for (int i = 1; i<= propack.size(); i++) {
				propack.setValue(i, "gwkg", MathLib.round((propack.getDouble(i, "gwlb") / 2.2), 3));
				propack.setValue(i, "nwkg", MathLib.round((propack.getDouble(i, "nwlb") / 2.2), 3));
				propack.setValue(i, "lengthCm", MathLib.round((propack.getDouble(i, "lengthIn") * 2.54), 3));
				propack.setValue(i, "widthCm", MathLib.round((propack.getDouble(i, "widthIn") * 2.54), 3));
				propack.setValue(i, "heightCm", MathLib.round((propack.getDouble(i, "heightIn") * 2.54), 3));
				double bmctn = MathLib.round((propack.getDouble(i, "lengthCm") * propack.getDouble(i, "widthCm") * propack.getDouble(i, "heightCm") / 1000000), 3);
				propack.setValue(i, "bmctn", bmctn);
			}
			MacWebUtil.reloadEditTable("propack");
		}
	}

	/**
	 * Stores the code and pushes it into whichever image component renders photoCode: ImgUpload
	 * and InputImage take it as their value, while Image takes it as its name.
	 */
	private void updatePhotoCode(String value) {
		photoCode = value;
		UIComponent component = WebUtil.findComponent("photoCode");
		if (component != null) {
			if (component instanceof ImgUpload) {
				ImgUpload img = (ImgUpload) component;
				img.setValue(value);
				WebUtil.update("photoCode");
			} else if (component instanceof InputImage) { 
				InputImage img = (InputImage) component;
				img.setValue(value);
				WebUtil.update("photoCode");
			} else if (component instanceof Image) {
				Image img = (Image) component;
				img.setName(value);
				WebUtil.update("photoCode");
			}
		}
	}

	/**
	 * Uses the state captured in beforeFooterDelete; for prophoto it re-shows photoCode, which may
	 * have been blanked there.
	 */
	@Override
	public void afterFooterDelete(String tableName) {
		if (tableName.equals("price")) {
			removeUnit(removeUnitId);
			if (ConvertLib.toBoolean(getVariable("deletePriceBasicUnit"))) {
				setVariable("priceBasicUnitId", 0L);
				WebUtil.update("priceBasicUnitId");
			}
		} else if (tableName.equals("produalunit")) {
			if (ConvertLib.toBoolean(getVariable("deleteDualBasicUnit"))) {
				setVariable("dualBasicUnitId", 0L);
				WebUtil.update("dualBasicUnitId");
			}
		} else if (tableName.equals("prophoto")) {
	        updatePhotoCode(photoCode);
		}
	}

	/**
	 * New price rows start with a 1/1 ratio, and in BE-separate modules with the domestic currency
	 * ids and symbols; new propack rows start with an outQty of 1.
	 */
	@Override
	public void footerDefault(String tableName, int rowIndex) {
		if ("price".equals(tableName)) {
			getEntity().getData("price").setValue(rowIndex,"showRatioN", 1);
			getEntity().getData("price").setValue(rowIndex,"showRatioD", 1);
				
			if (MacUtil.isBESeparate(getModule())) {
				getEntity().getData("price").setValue(rowIndex,"ucCurId",MacUtil.getDomCurId(getBeId()));
				getEntity().getData("price").setValue(rowIndex,"upCurId",MacUtil.getDomCurId(getBeId()));
				getEntity().getData("price").setValue(rowIndex,"ucCurSym", domCurSym);
				getEntity().getData("price").setValue(rowIndex,"upCurSym", domCurSym);
			}
		
		} else if ("propack".equals(tableName)) {
			getEntity().getData("propack").setValue(rowIndex, "outQty", 1.0);
		}
	}

	@Override
	public boolean beforeFooterDelete(String tableName, int rowIndex) {
		if (tableName.equals("price")) {
			removeUnitId = getEntity().getData("price").getLong(rowIndex, "unitId");
			setVariable("deletePriceBasicUnit", getEntity().getData("price").getBoolean(rowIndex, "basicUnit"));
			// A row already used by transactions cannot be deleted; removeUnitId and the variable
			// are still recorded before this check.
			return !getEntity().getData("price").getBoolean(rowIndex, "tranUsed");
		} else if (tableName.equals("produalunit")) {
			setVariable("deleteDualBasicUnit", getEntity().getData("produalunit").getBoolean(rowIndex, "basicUnit"));
		} else if (tableName.equals("prophoto")) {
			if (getEntity().getData("prophoto").getValueStr(rowIndex, "imgCode").equals(photoCode)) {
				photoCode = "";
			}
		}
		return true;
	}

	/**
	 * Editing rules: in price, effDate and the ratios are locked for used rows and for the basic
	 * unit; basicUnit is locked when the row is used or expired; expired is locked while any of
	 * the four unit flags is set. All other cells default to editable.
	 */
	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
	    if (tableName.equals("price")) {
	        if (isIn(columnName, "effDate", "showRatioN", "showRatioD")) {
	            return !getEntity().getData("price").getBoolean(rowIndex, "tranUsed") && !getEntity().getData("price").getBoolean(rowIndex, "basicUnit");
	        } else if (columnName.equals("basicUnit")) {
	            return  !getEntity().getData("price").getBoolean(rowIndex, "tranUsed") && !getEntity().getData("price").getBoolean(rowIndex, "expired");
	        } else if (columnName.equals("expired")) {
	        	return !getEntity().getData(tableName).getBoolean(rowIndex, "basicUnit") && 
	        			!getEntity().getData(tableName).getBoolean(rowIndex, "stkUnit") &&
	        			!getEntity().getData(tableName).getBoolean(rowIndex, "saleUnit") && 
	        			!getEntity().getData(tableName).getBoolean(rowIndex, "purUnit");
	        } else if (isIn(columnName, "basicUnit", "stkUnit", "saleUnit", "purUnit")) {
	        	 return !getEntity().getData("price").getBoolean(rowIndex, "expired");
	        }
	    } else if (tableName.equals("propack")) {
			// propack is read-only for non-inventory items, and its default and expired flags
			// exclude each other.
			if (!getEntity().getData("proco").getBoolean(1, "inventoryItem")) {
        		return false;
        	} else if (columnName.equals("default")) {
				return !getEntity().getData(tableName).getBoolean(rowIndex, "expired");
			} else if (columnName.equals("expired")) {
				return !getEntity().getData(tableName).getBoolean(rowIndex, "default");
			}
	    } else if (tableName.equals("produalunit")) {
	        if (isIn(columnName, "showRatioN", "showRatioD")) {
	            return !getEntity().getData(tableName).getBoolean(rowIndex, "tranUsed") && !getEntity().getData(tableName).getBoolean(rowIndex, "basicUnit");
	        } else if (columnName.equals("basicUnit")) {
	            return  !getEntity().getData(tableName).getBoolean(rowIndex, "tranUsed");
	        } else if (columnName.equals("expired")) {
	        	return !getEntity().getData(tableName).getBoolean(rowIndex, "basicUnit") && !getEntity().getData(tableName).getBoolean(rowIndex, "default");
	        }
	    }
		return true;
	}

	@Override
	public void afterFooterDupCol(String tableName, int orgIndex, int tarIndex, String columnName) {
		super.afterFooterDupCol(tableName, orgIndex, tarIndex, columnName);

		// Copying a currency id down a column also copies its symbol, because the symbol columns
		// are not looked up again.
		if (tableName.equals("price") && columnName.equals("ucCurId")) {
			getEntity().getData(tableName).setValue(tarIndex, "ucCurSym", getEntity().getData(tableName).getValue(orgIndex, "ucCurSym"));
		} else if (tableName.equals("price") && columnName.equals("upCurId")) {
			getEntity().getData(tableName).setValue(tarIndex, "upCurSym", getEntity().getData(tableName).getValue(orgIndex, "upCurSym"));
		}

	}

	/**
	 * A duplicated price row drops all unit flags and tranUsed, then gets an effDate one day after
	 * the later of today and the unit's latest effDate. For example, if the unit's latest date is
	 * 10 days ahead, the copy gets 11 days ahead; if all dates are past, the copy gets tomorrow.
	 * reSetDefPriceEffDate may then push it past the last transaction date.
	 */
	@Override
	public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
		if (tableName.equals("price")) {
			SqlTable price = getEntity().getData(tableName);
			price.setValue(tarIndex, "basicUnit", false);
			price.setValue(tarIndex, "stkUnit", false);
			price.setValue(tarIndex, "saleUnit", false);
			price.setValue(tarIndex, "purUnit", false);
			price.setValue(tarIndex, "tranUsed", false);
			Long unitId = price.getLong(tarIndex, "unitId"); 
			// Starts from the empty time, so the loop finds the unit's latest effDate; the
			// duplicated row itself also takes part.
			Date tempDate = DateLib.getEmptyTime();
			for (int rec = 1; rec <= price.size(); rec++) {
				if (unitId == price.getLong(rec, "unitId") && tempDate.compareTo((Date) price.getValue(rec, "effDate")) < 0) {
					tempDate = (Date) price.getValue(rec, "effDate");
				}
			}
			if (tempDate.compareTo(DateLib.getCurDate()) < 0) {
				tempDate = DateLib.getCurDate();
			}
			price.setValue(tarIndex, "effDate", DateLib.dateAdd(tempDate, 1, "day"));
			reSetDefPriceEffDate(price, tarIndex);
		}
	}

	/**
	 * shipInfoTab is disabled for non-inventory items. The packingInfo tab is toggled on the
	 * client with jQuery on the li carrying its data-mess, and when it is disabled the pro tab is
	 * clicked.
	 */
	public void enableTabs() {
    	boolean enabled = getEntity().getData("proco").getBoolean(1, "inventoryItem");
    	WebUtil.setDisabled(!enabled, "shipInfoTab");
		if (enabled) {
			FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_core.packingInfo']\").removeClass(\"disabled\");" +
					"$(\"li[data-mess='ce01_core.packingInfo']\").children(\"a.nav-link\").removeClass(\"disabled\");");
		} else {
			FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_core.packingInfo']\").addClass(\"disabled\");" +
						"$(\"li[data-mess='ce01_core.packingInfo']\").children(\"a.nav-link\").addClass(\"disabled\");");
			FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_core.pro']\").children(\"a.nav-link\").trigger('click.bs.tab.data-api');");
		}
	}

	public void assignPriceUnit(SqlTable lookupResult, EditTable eTable, int rowIndex) {
		if (lookupResult != null && lookupResult.size() > 0) {
			SqlTable price = getEntity().getData("price");
			Map<Long, Date> unitList = new HashMap<>();
			// unitList maps each unit on the table to its latest effDate. The current row's own
			// date counts only when an earlier row already holds the same unit.
			for (int rec = 1; rec <= price.size(); rec++) {
				Long unitId = price.getLong(rec, "unitId");
				if (unitId != 0L) {
					if (unitList.containsKey(unitId)) {
						unitList.put(unitId, unitList.get(unitId).compareTo((Date) price.getValue(rec, "effDate")) > 0 ? unitList.get(unitId) : (Date) price.getValue(rec, "effDate"));
					} else if (rec != rowIndex) {
						unitList.put(unitId, (Date) price.getValue(rec, "effDate"));
					}
				}
			}
			for (int i = 1; i <= lookupResult.size(); i++) {
				if (i != 1) {
					boolean flag = getTableModel("price").triggerTableEvent(eTable, TableAction.ActionType.addRow);
					if (!flag) {
						continue;
					}
					rowIndex = eTable.getNewIndex();
				}
				price.setValue(rowIndex, "unitId", lookupResult.getValue(i, "id"));
				Long unitId = price.getLong(rowIndex, "unitId");
				// Only a unit already on the table gets a new date: one day after its latest date
				// when that date is set and is today or later, otherwise today. For example, a
				// latest date of 5 days ahead gives 6 days ahead. Units new to the table keep
				// their effDate.
				if (unitList.containsKey(unitId)) {
					if (!DateLib.isEmptyDate(unitList.get(unitId)) && unitList.get(unitId).compareTo(DateLib.getCurDate()) >= 0) {
						price.setValue(rowIndex, "effDate", DateLib.dateAdd(unitList.get(unitId), 1, "day"));
					} else {
						price.setValue(rowIndex, "effDate", DateLib.getCurDate());
					}
				}
				reSetDefPriceEffDate(price, rowIndex);
				// Recording the new date means a second pick of the same unit in one lookup lands
				// one more day later.
				unitList.put(unitId, (Date) price.getValue(rowIndex, "effDate"));
				efe_update_price_ration(price, rowIndex);
				getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
			}
		}
	}

	/**
	 * Fills unitName from a lookup the same way as assignPriceUnit, adding a row for each further
	 * result, but without any date or ratio handling.
	 */
	public void assignProPackUnit(SqlTable lookupResult, EditTable eTable, int rowIndex, String unitName) {
		SqlTable propack = getEntity().getData("propack");
		if (lookupResult != null && lookupResult.size() > 0) {
			for (int i = 1; i <= lookupResult.size(); i++) {
				if (i != 1) {
					boolean flag = getTableModel("propack").triggerTableEvent(eTable, TableAction.ActionType.addRow);
					if (!flag) {
						continue;
					}
					rowIndex = eTable.getNewIndex();
				}
				propack.setValue(rowIndex, unitName, lookupResult.getValue(i, "id"));
				getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
			}
		}
	}

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);

        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("askOpen".equals(dialogName)) {
            // YES opens the product that already has the barcode and clears the modified flag; any
            // other close restores the barcode saved before the question.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                getModuleController().readRecord(ConvertLib.toLong(getVariable("barCodeOldProId")));
    			FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(false);myFrame.updateFrameTitle();};");
                WebUtil.update("proForm");
            } else if (getVariable("barCodeOriValue") != null) {
                getMainData().setValue(1, "barCode" , getVariable("barCodeOriValue"));
                WebUtil.update(getMTName() + "_barCode");
            }
        }
    }

    /**
     * stkMth "exact" is kept only while useLotno is on; otherwise it falls back to "avg". The
     * combo is always re-rendered.
     */
    private void changeStkMthAfterUseLotno() {
    	SqlTable proco = getEntity().getData("proco");
    	if (!proco.getBoolean(1, "useLotno") && "exact".equals(proco.getValue(1, "stkMth"))) {
    		proco.setValue(1, "stkMth", "avg");
    	}

    	WebUtil.update("proco_stkMth");
    }
    
    // check unit eff date
    public boolean chkUnitEffDate(long unitId, Date effDate) {
        // Rejects effDate when it is not after the tDate of the first matching row for the unit,
        // and posts a message naming the unit code and that date. For example, a tDate of day 20
        // rejects day 20 and accepts day 21. A null table accepts everything.
        boolean retVal = true;
        if (tranUsedUnitLastDate != null) {
            for (int i = 1; i <= tranUsedUnitLastDate.size(); i++) {
                long unitId2 = tranUsedUnitLastDate.getLong(i, "unitId");
                Date effDate2 = (Date) tranUsedUnitLastDate.getValue(i, "tDate");
                if (unitId == unitId2 && !effDate.after(effDate2)) {
                    String unitCode = tranUsedUnitLastDate.getValueStr(i, "unitCode");
                    String message = CawGlobal.getMess("ce01_core.unitEffDateInfo")
                        .replace("%unitCode%", unitCode)
                        .replace("%tDate%", DateLib.dateToString(effDate2));
                    MessageUtil.postMessage(message, false, true);
                    retVal = false;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * Silent counterpart of chkUnitEffDate: an effDate earlier than tDate plus one day is moved to
     * tDate plus one day, so a tDate of day 20 turns day 15 into day 21.
     */
    public void reSetDefPriceEffDate(SqlTable price, int rowIndex) {
        long unitId = price.getLong(rowIndex, "unitId");
        Date effDate = (Date) price.getValue(rowIndex, "effDate");
        if (tranUsedUnitLastDate != null) {
            for (int i = 1; i <= tranUsedUnitLastDate.size(); i++) {
                long unitId2 = tranUsedUnitLastDate.getLong(i, "unitId");
                Date effDate2 = DateLib.dateAdd((Date) tranUsedUnitLastDate.getValue(i, "tDate"), 1, "day");
                if (unitId == unitId2 && effDate.before(effDate2)) {
                    price.setValue(rowIndex, "effDate", effDate2);
                }
            }       
        }
    }

    /**
     * Delegates to MacUtil for the current BE and module; updateDualUnitUsed skips its work when
     * this returns false.
     */
    public boolean enableDualUnit() {
    	return MacUtil.enableDualUnit(getBeId(), getModule());
    }

    // catch weight related
    public boolean enableCatchWeight() {
    	return MacUtil.enableCatchWeight(getBeId(), getModule());
    }

    /**
     * catchWeightNeed is editable only while dualUnitNeed is set, and the dualUnit tab is enabled
     * or disabled on the client to match.
     */
    public void refreshAfterDualUnitNeed() {
    	boolean dualUnitNeed = getEntity().getData("proco").getBoolean(1, "dualUnitNeed");
    	WebUtil.setReadonly(!dualUnitNeed, "proco_catchWeightNeed");
    	WebUtil.update("proco_catchWeightNeed");
    	if (dualUnitNeed) {
    		FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_core.dualUnit']\").removeClass(\"disabled\");" +
					"$(\"li[data-mess='ce01_core.dualUnit']\").children(\"a.nav-link\").removeClass(\"disabled\");");
    	} else {
    		FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_core.dualUnit']\").addClass(\"disabled\");" + 
                "$(\"li[data-mess='ce01_core.dualUnit']\").children(\"a.nav-link\").addClass(\"disabled\");");
    	}
    }
    
    /**
     * catchWeightUnit is editable only while catchWeightNeed is set.
     */
    public void refreshAfterCatchWeightNeed() {
    	boolean catchWeightNeed = getEntity().getData("proco").getBoolean(1, "catchWeightNeed");
    	WebUtil.setReadonly(!catchWeightNeed, "proco_catchWeightUnit");
    	WebUtil.update("proco_catchWeightUnit");
    }
    
}
