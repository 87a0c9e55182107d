/*
 * Backs a view-scoped JSF page that edits unit prices, minimum order quantities and discounts of
 * many products across several price lists of one business entity at once. The user picks price
 * types and their price lists (priceTypeList and priceListMap) and an optional product-unit
 * filter; loadData fetches the existing lines into priceList, adds a column group per chosen price
 * list to the "proList" edit table, and load_proList pivots the lines into proList, one row per
 * product, unit and quantity break. Cells are edited by hand or through formula templates, and
 * saveData writes the selected rows back into each price list entity and sends it to the REST save
 * service, recording a per-list status for an Excel download. The modified flag makes loadData,
 * refresh and a business entity change ask first, and dialogCallback completes those choices.
 * Screen settings round-trip through JSON in saveSetting and loadSetting, and
 * UpdatePriceListDecorator listeners are notified at each of these stages.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.util.BpmJSFUtil;
import com.zaldator.bean.util.FileUtil;
import com.zaldator.bean.util.FormulaUtil;
import com.zaldator.bean.view.FrameController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.entity.UICompItem;
import com.zaldator.erp.core.share.interfaces.local.util.ErpTpltLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.bean.decorator.UpdatePriceListDecorator;
import com.zaldator.erp.trdg.share.interfaces.local.SalesLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.config.Option;
import com.zaldator.ui.config.ZTreeSimpleNode;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ActionMessage;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.formula.VariableOption;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import org.apache.http.HttpResponse;

/**
 * Bean UpdateUpList
 */
@ManagedBean(name = "trdgUpdateUplist")
@ViewScoped
public class UpdateUplistBean extends MacViewBean {

	private static final long serialVersionUID = 1L;

	/**
	 * setId is the id of the general setting record last saved or opened, passed to the
	 * save-setting dialog so it can update that record; refresh resets it to 0. beId scopes
	 * lookups, the sales query and the decimal settings.
	 */
	private long setId = 0 ,beId = 0 ;
	/**
	 * proList is the pivoted edit-table model, whose per-list columns are added by loadData;
	 * priceList keeps the raw lines from the sales service, one per price list line, and
	 * getPriceIndex maps a proList row back to one of them.
	 */
	private SqlTable proList, priceList;
	
	/**
	 * Criteria of the product-unit filter; whenever it has any criteria, synFormat is switched off
	 * and made read-only.
	 */
	FilterGroupDto filterData1 = new FilterGroupDto();
	FilterFieldData filterFields1 = new FilterFieldData();
	
	/**
	 * priceTypeList keeps the chosen price types in display order, and priceListMap maps each type
	 * to its chosen price list ids; their order drives both column group order and proList row
	 * order.
	 */
	private List<Long> priceTypeList = new ArrayList<>();
	private Map<Long, List<Long>> priceListMap = new HashMap<>();
	
	/**
	 * Number fields offered per price list; fieldValue says whether the field becomes a column on
	 * load, and suffixLabel holds its formula template.
	 */
	List<UICompItem> items = new ArrayList<>();

	/**
	 * Set through setModified so the frame's modified marker and title change with it.
	 */
	boolean modified = false;
	/**
	 * Same name is used for the proList table model and for the footer data inside each price list
	 * entity, so copyRow between them matches fields by name.
	 */
	private final String FTName = "upt";
    /**
     * Filled by prepareExport after a save and read by downloadExport.
     */
    private String exportFilePath = "";

	/**
	 * The list order up, qty, disc is the order of the number columns inside each price list group
	 * and the order values are copied in on load and out on save.
	 */
	public UpdateUplistBean() {
		 items.add(new UICompItem(0, "up", "ce01_core.up", "cawNum", true, "number_up", false, true));
		 items.add(new UICompItem(2, "qty", "ce01_trdg.minOrderQty", "cawNum", true, "n_number15_8", false, true));
		 items.add(new UICompItem(1, "disc", "ce01_trdg.disc", "cawNum", true, "disc", false, true));
	}

	@Override
	public void initialized() {
		// The parent must initialise first because the rest calls setVariable and reads the
		// controller.
		super.initialized();

		// Keeps the user's default business entity if it appears in the selectable list, otherwise
		// falls back to the first entry; for example a default of 7 with options 3 and 5 gives
		// beId 3.
		ArrayList<BtnSelectOption> beList = MacBeanUtil.createBeSelectList();
		setVariable("beList", beList);  // Get the list of Business Entity
        beId = getDefBeId();

        if (beList != null && beList.size() > 0) {
            boolean match = false;
            for (BtnSelectOption comb : beList) {
                if (ConvertLib.toLong(comb.getValue()) == beId) {
                    match = true;
                    break;
                }
            }
            if (!match)
                beId = ConvertLib.toLong(beList.get(0).getValue());
        }

        // Only the fixed columns are declared here; sel_upType_, number and edit columns per price
        // list are added by loadData the first time each list is shown.
        proList = new SqlTable();
        proList.addField(new SqlTableField("selPro", Boolean.class));
        proList.addField(new SqlTableField("proId", Long.class));
        proList.addField(new SqlTableField("bDesc", String.class));
        proList.addField(new SqlTableField("dDesc", String.class));
        proList.addField(new SqlTableField("unitId", Long.class));
        // the quantity break of the lines a row holds (hidden): each break is a row of its own
        proList.addField(new SqlTableField("qty", Double.class));

        // newPro marks rows the user added (set in footerDefault and afterFooterDupRow); it
        // unlocks proId and unitId, locks delPro and makes getPriceIndex return -1. delPro asks
        // saveData to delete the line from every checked price list.
        proList.addField(new SqlTableField("newPro", Boolean.class));
        proList.addField(new SqlTableField("delPro", Boolean.class));

        // Holds the multilingual descriptions for bDesc and dDesc; saveData writes them back with
        // saveI18InfoField before copying rows into footers.
        proList.addField(new SqlTableField("i18nField", String.class));
        MacBeanUtil.createI18InfoField(proList, FTName);

		// Columns match what getUpdateUplist returns so SqlTableLib.append can fill it; upnoId is
		// the price list and upnotId the line id that saveData matches against footer "id".
		priceList = new SqlTable();
		priceList.addField(new SqlTableField("upnoId", Long.class));
		priceList.addField(new SqlTableField("upTypeId", Long.class));
		priceList.addField(new SqlTableField("curId", Long.class));
		priceList.addField(new SqlTableField("rate", Double.class));
		priceList.addField(new SqlTableField("staffId", Long.class));
		priceList.addField(new SqlTableField("virDeptId", Long.class));
		priceList.addField(new SqlTableField("tDate", Date.class));
		priceList.addField(new SqlTableField("upnotId", Long.class));

		priceList.addField(new SqlTableField("proId", Long.class));
		priceList.addField(new SqlTableField("unitId", Long.class));
		priceList.addField(new SqlTableField("qty", Double.class));
		priceList.addField(new SqlTableField("up", Double.class));
		priceList.addField(new SqlTableField("disc", Double.class));

		priceList.addField(new SqlTableField("proCode", String.class));
		priceList.addField(new SqlTableField("bDesc", String.class));
		priceList.addField(new SqlTableField("dDesc", String.class));

		priceList.addField(new SqlTableField("unitCode", String.class));
		priceList.addField(new SqlTableField("i18nField", String.class));
		// the view listeners (VAT) read and add their fields to the price lists' lines under this name
		setVariable("priceList", priceList);

		// Resets the filter and turns synFormat on and editable, which the request-parameter block
		// below may then override.
		prepareFilterInfo();

        // Opened for a single product: beId is taken from the request as given, a filter on hId
        // equal to that product is preset, and synFormat is forced off and locked.
        if (FacesUtil.getRequestParamMap().get("proId") != null) {
            long proId = ConvertLib.toLong(FacesUtil.getRequestParamMap().get("proId"));

            beId =  ConvertLib.toLong(FacesUtil.getRequestParamMap().get("beId"));

	        FilterGroupDto filterGroupDto = new FilterGroupDto();
	        filterGroupDto.addCriteria(new FilterCriteriaDto("hId", Operators.EQUAL, String.valueOf(proId)));
	        setFilterData1(filterGroupDto);
	        
	        setVariable("synFormat", false);
	        WebUtil.setReadonly(true, "synFormat");
        }

        // Keeps the frame's business entity in step with this page.
        if (controller instanceof FrameController)
            ((FrameController) controller).setBeId(beId);
        
        setVariable("showSaveResult", false);
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		// Every lookup on the page is scoped to the current business entity.
		super.lookupParameter(event);
		event.getLookupAction().setBeId(beId);
		
		StParameter param = (StParameter) event.getSource();
		String compId = ConvertLib.toString(event.getComponentId());
        List<FormatCond> appendConds = param.getAppendConds();

        // The lookup source carries the row index between the last "priceList:" and the following
        // last ":"; for a source "f:priceList:2:x" the index is "2", and the price lists offered
        // are restricted to the price type at position 2 of priceTypeList.
        if (compId.equals("mlookup_pl")) {
    		String source = event.getLookupAction().getSource();
    		String index = source.substring(source.lastIndexOf("priceList:") + "priceList:".length(), source.lastIndexOf(":"));

    		String upTypeId = priceTypeList.get(ConvertLib.toInteger(index)) + "";
    		appendConds.add(MacUtil.simpleCond("upTypeId", "=" , upTypeId));
        } else if (compId.equals("proList")) {
            int index = event.getLookupAction().getRowIndex();

            String columnName = event.getLookupAction().getFrom();
            // Product lookups offer sales products valid today; unit lookups offer only the row's
            // product's units that are not expired and are effective today.
            if (columnName.equals("proId")) {
	            String tDate = DateLib.dateToString(DateLib.getCurDate());
                appendConds.addAll(TradeUtil.getProductSearchCond("salesPro", tDate));
            } else if (columnName.equals("unitId")) {
                appendConds.add(ErpQueryUtil.simpleCond("proUnit.hId", "=", proList.getLong(index, "proId") + ""));
                appendConds.add(ErpQueryUtil.simpleCond("proUnit.expired", "=", "0"));
	            String tDate = DateLib.dateToString(DateLib.getCurDate());
                appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
                appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
            }
	    } else if (param.getStSearch().equals("coreGenSetting")) {
            param.setCheckAccess(true);
            param.setCheckExpired(true);

            param.getAppendConds().add(ErpQueryUtil.simpleCond("beId", "=", beId + ""));
            param.getAppendConds().add(ErpQueryUtil.simpleCond("ce01Module", "=", "updateUplist"));
        }
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		// Adds no checks of its own.
		return super.validateValue(ve);
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);

		String compId = vce.getComponent().getId();
		// With unsaved changes the old and new ids are stashed and the user is asked;
		// dialogCallback "changeBe" then applies or reverts. Without changes the switch, refresh
		// and decorator notice happen at once.
		if (compId.equals("beList")) {
			if (modified) {
				// The old value is cast to Long, so the beList component must report a Long old
				// value.
				setVariable("oldBeId", ((Long)vce.getOldValue()).longValue());
				setVariable("newBeId", ConvertLib.toLong(vce.getNewValue()));

				String message = CawGlobal.getMess("ce01_trdg.updateUplist") + " " + 
							CawGlobal.getMess("module.changedPromptSave") + CawGlobal.getMess("prompt.beChange") + "?";
				WebUtil.askif("changeBe", CawDialog.DialogTarget.frame, message, "");
	        } else {
	        	beId = ConvertLib.toLong(vce.getNewValue());
				refresh();

				controller.notifyDecorator(UpdatePriceListDecorator.class,
						(decorator, params) -> decorator.afterUplBEChanged((Long) params[0]),
						beId);
			}
				
	    	// Runs on both paths; on the asking path beId is still the old id here, and
	    	// dialogCallback sets frame and default again once the user answers.
	    	if (controller instanceof FrameController)
                ((FrameController) controller).setBeId(ConvertLib.toLong(beId));
	    	FacesUtil.getAssistant().addCallbackParam("beId", ConvertLib.toLong(beId));
	    	MacBeanUtil.setDefBeId(ConvertLib.toLong(vce.getNewValue()));
			WebUtil.update("@form", vce.getComponent());
		} else if (compId.startsWith("condFilter1")) {
			setVariable("synFormat", filterData1.getCriterias().size() == 0);
			WebUtil.setReadonly(filterData1.getCriterias().size() > 0, "synFormat");
			
			WebUtil.update("synFormat");
		} else if (compId.startsWith("sel_")) {

			WebUtil.update("mainHeader2");
		} else if (compId.equals("priceTypeList")) {
			// Rebuilds the map so removed types drop out, kept types keep their chosen lists, and
			// new types start with an empty list; types [1,4] over {1:[10],2:[20]} give
			// {1:[10],4:[]}.
			Map<Long, List<Long>> map = new HashMap<>();
			for (Long priceTypeId: priceTypeList) {
				if (!priceListMap.containsKey(priceTypeId)) {
					map.put(priceTypeId, new ArrayList<>());
					continue;
				}

				map.put(priceTypeId, priceListMap.get(priceTypeId));
			}
			priceListMap = map;

			WebUtil.update("mainHeader1_2");
		} else if (compId.equals("proList")) {
			EditTable eTable = (EditTable) vce.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

			// Row select drives every per-list select flag of the row; unselecting also clears
			// delPro so a hidden deletion cannot remain.
			if (eTable.getCellColumnName().startsWith("selPro")) {
				for (String field: proList.getFieldsName()) {
					if (field.startsWith("sel_upType_"))
						proList.setValue(rowIndex, field, ConvertLib.toBoolean(vce.getNewValue()));
				}
				
				if (!ConvertLib.toBoolean(vce.getNewValue()))
					proList.setValue(rowIndex, "delPro", false);
			} else if (eTable.getCellColumnName().startsWith("sel_upType_")) {
				if (ConvertLib.toBoolean(vce.getNewValue()))
					proList.setValue(rowIndex, "selPro", true);
			} else if (eTable.getCellColumnName().startsWith("delPro")) {
				proList.setValue(rowIndex, "selPro", ConvertLib.toBoolean(vce.getNewValue()));
				for (String field: proList.getFieldsName()) {
					if (field.startsWith("sel_upType_"))
						proList.setValue(rowIndex, field, ConvertLib.toBoolean(vce.getNewValue()));
				}
			} else if ("proId".equals(eTable.getCellColumnName())) {
		        // An empty lookup result blanks the product, unit and descriptions of the row.
		        SqlTable lookupData = eTable.getLookupResult();
		        
		        if (lookupData != null && lookupData.size() > 0) {
			        load_pro_code(rowIndex, lookupData, eTable);
		        } else {
		            proList.setValue(rowIndex, "proId", 0);
		            proList.setValue(rowIndex, "bDesc", "");
		            proList.setValue(rowIndex, "dDesc", "");
		            proList.setValue(rowIndex, "unitId", 0);
		        }
		    } else if (eTable.getCellColumnName().contains("_upType_")) {
		    	String sel_upType = "sel" + eTable.getCellColumnName().substring(eTable.getCellColumnName().indexOf("_"));
		    	// when any number field value changed, select is true, sel_upType is true
		    	proList.setValue(rowIndex, "selPro", Boolean.valueOf(true));
		    	proList.setValue(rowIndex, sel_upType, Boolean.valueOf(true));
		    }
		}
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);

		String command = vae.getActionCommand();
		// Both reload commands ask first when there are unsaved changes; a YES answer arrives in
		// dialogCallback under the same name.
		if (command.equals("loadData")) {
			if (modified) {
				String message = CawGlobal.getMess("ce01_trdg.updateUplist") + " " + 
								CawGlobal.getMess("module.changedPromptSave") + CawGlobal.getMess("ce01_core.loadData") + "?";
				WebUtil.askif("loadData", CawDialog.DialogTarget.frame, message, "");
			} else
				loadData();
		} else if (command.equals("refresh")) {
			if (modified) {
				String message = CawGlobal.getMess("ce01_trdg.updateUplist") + " " + 
								CawGlobal.getMess("module.changedPromptSave") + CawGlobal.getMess("prompt.refresh") + "?";
				WebUtil.askif("refresh", CawDialog.DialogTarget.frame, message, "");
			} else
				refresh();
		} else if (command.equals("save")) {
			saveData();
        } else if ("downloadFile".equals(command)) {
            downloadExport();
		} else if (command.startsWith("fn_tex_")) {
			String id = command.substring("fn_".length());
			UICompItem item = getItem(command.substring("fn_tex_".length()));
			if (item == null)
				return;
			
			List<ZTreeSimpleNode> nodes = new ArrayList<>();
	        nodes.add(FilterField.createField(item.getFieldName(), "", item.getFieldMess(), item.getPattern()));
	        List<VariableOption> var = BpmJSFUtil.getFormulaVarList(nodes);
	        Map<String, Object> testData = BpmJSFUtil.getFormulaTestData(nodes, var);
	        
			// The intersection cast makes the lambda serializable so it can be held with the view
			// state.
			FormulaUtil.openEditor("", var, testData, (DialogCallback & Serializable) d -> {
	            if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
	                String newFormula = (String) d.getReturn().getResult();
	                if (!StringLib.isEmpty(newFormula)) {
					    item.setSuffixLabel("${[" + newFormula.trim() + "]}");
					    
					    WebUtil.update(id);
	                }
	            }
	        });
		} else if (command.startsWith("btn_")) {
			// Applies the item's template to the item's column of each checked price list in each
			// selected row.
			UICompItem item = getItem(command.substring("btn_".length()));
			if (item == null)
				return;
			
			String itemName = item.getFieldName();
			String tplt = item.getSuffixLabel();
			ErpTpltLocal tpltEJB = MacEJBLib.getErpTpltEJB();
	        // Does nothing when there are no rows, no template or no template service.
	        if (proList == null || proList.size() == 0 || tplt.isEmpty() || tpltEJB == null)
	        	return;
	        
	        Map<String, Double> data = new HashMap<>();
	        boolean flag = false;
	        for (int i = 1; i <= proList.size(); i++) {
	        	if (proList.getBoolean(i, "selPro")) {
	        		for (String field: proList.getFieldsName()) {
	        			if (field.startsWith(itemName + "_upType_")) {
	            			// The price list id comes from the column suffix: "up_upType_12" gives
	            			// 12, and the cell is skipped unless sel_upType_12 is checked in that
	            			// row.
	            			long upnoId = ConvertLib.toLong(field.substring((itemName + "_upType_").length()));
	        				if (!proList.getBoolean(i, "sel_upType_" + upnoId))
	        					continue;
	        				
	        				// The template sees only the cell's current value under the item name,
	        				// e.g. {up: 8.0}.
	        				data.put(itemName, proList.getDouble(i, field));
	        				double myValue = 0;
	        				try {
	        					// A render result that cannot be parsed, or any exception, leaves
	        					// the value at 0.
	        					myValue = new Double(tpltEJB.renderText(tplt, data));
	        				} catch(Exception e) {
	        					
	        				}
	        				
	        				// Results are clamped: NaN, infinite or negative become 0 and
	        				// discounts above 100 become 100, so a template giving -5 stores 0 and
	        				// a discount of 120 stores 100.
	        				if (Double.isNaN(myValue) || Double.isInfinite(myValue))
	        					myValue = 0;
	        				if (myValue < 0)
	        					myValue = 0;
	        				if (field.startsWith("disc_upType_") && myValue > 100)
	        					myValue = 100;
	        				
	        				proList.setValue(i, field, myValue);
	        			}
	        		}
	        		
	        		// Counts the row as processed even when none of its price lists was checked.
	        		flag = true;
	        	}
	        }
	        
	        if (!flag) {
	        	postMessage(CawGlobal.getMess("ce01_trdg.updateUplistInfo3"));
	        	return;
	        }

	        MacWebUtil.reloadEditTable("proList");
	        setModified(true);
		} else if (command.startsWith("edit_upType_")) {
			// The view button opens the line editor for one price list of the row.
			EditTable eTable = (EditTable) vae.getComponent();
			
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
	        long upnoId = ConvertLib.toLong(command.substring("edit_upType_".length()));

	        // The dialog always gets one row with priceList's columns; it holds the existing line,
	        // or stays empty for new rows and rows with no line in that list.
	        SqlTable uplist = priceList.genEmptyTable();
	        uplist.addRow();
	        
            int index = getPriceIndex(rowIndex, upnoId);
            if (index > 0) {
            	SqlTableLib.copyRow(index, priceList, 1, uplist);
            }            

			CawDialog dialog = new CawDialog("/view/erp/trdg/dialog/genUplist.faces", "genUplist");
			dialog.addParam("uplist", uplist);

			WebUtil.showDialog(dialog);
		} else if (command.equals("langChanged")) {
			// The business entity list is rebuilt only when department descriptions are
			// multilingual, since only then do labels depend on the language.
			if (MessLib.isUseI18n("dept", "desc")) 
				setVariable("beList", MacBeanUtil.createBeSelectList());
        } else if (command.equals("saveSetting")) {
			// The current options are sent as JSON; an OK answer returns the record id, kept in
			// setId so a later save targets the same record.
			CawDialog dialog = new CawDialog("/view/erp/core/dialog/saveGenSetting.faces");
			dialog.addParam("dialogModule", "coreGenSetting");
			dialog.addParam("dialogModuleId", setId);
			dialog.addParam("beId", beId);
			dialog.addParam("sourceMenu", "updateUplist");
        	dialog.addParam("optionJSON", saveSetting().toJSONString());
			dialog.setCallback(new DialogCallback() {
				private static final long serialVersionUID = -6857964033526056355L;

				@Override
				public void processAction(CawDialog dialog) {
					if (dialog.getCloseStatus().equals(DialogObject.DialogStatus.OK))
						setId = ConvertLib.toLong(dialog.getReturn().getResult());
				}
			});

			WebUtil.showDialog(dialog);
		} else if (command.equals("viewSetting")) {
			// The chosen record comes back in dialogCallback as "viewGenSetting".
			MacWebUtil.browseData("coreGenSetting", false, "viewGenSetting");
		}
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);

		// Each branch is keyed by the dialog or prompt name set when it was opened.
		CawDialog dialog = (CawDialog) vae.getSource();
		if (dialog.getDialogName().equals("loadData")) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				loadData();
			}
		} else if (dialog.getDialogName().equals("refresh")) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				refresh();
			}
		} else if (dialog.getDialogName().equals("changeBe")) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				// YES applies the stashed new id and reloads; any other answer restores the old id
				// everywhere and redraws the selector.
				beId = ConvertLib.toLong(getVariable("newBeId"));
				if (controller instanceof FrameController)
					((FrameController) controller).setBeId(ConvertLib.toLong(beId));
				refresh();
			} else {
                beId = ConvertLib.toLong(getVariable("oldBeId"));
                if (controller instanceof FrameController)
                    ((FrameController) controller).setBeId(ConvertLib.toLong(beId));

                FacesUtil.getAssistant().addCallbackParam("beId", ConvertLib.toLong(beId));
                MacBeanUtil.setDefBeId(ConvertLib.toLong(beId));
				WebUtil.update("beList");
			}
			
			// Decorators are told the resulting business entity whichever answer was given.
			controller.notifyDecorator(UpdatePriceListDecorator.class,
					(decorator, params) -> decorator.afterUplBEChanged((Long) params[0]),
					beId);
		} else if (dialog.getDialogName().equals("synFormat")) {
			// Prompt raised by load_proList when row order differs between price lists.
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				// reload the product list without keeping the price list order
				load_proList(false);
			}
		} else  if (dialog.getDialogName().equals("viewGenSetting")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                JSONObject obj = (JSONObject) dialog.getReturn().getResult();
                // Reads the setting entity's optionJson and applies it; setId is kept even if the
                // entity or its options are missing.
                if (obj != null && obj.containsKey("id")) {
	                setId = ConvertLib.toLong(obj.get("id"));
	                
                    SqlEntity entity = MacBeanUtil.readModuleEntity("coreGenSetting", setId);
                    if (entity != null) {
                        String optionStr = entity.getMainData().getValueStr(1, "optionJson");
		                if (!StringLib.isEmpty(optionStr)) {
                            JSONObject option = MacJSONUtil.jsonToObject(optionStr, JSONObject.class);
                            loadSetting(option);
                        }
                    }
                }
            }
        }
	}

	/**
	 * Empties the filter and rebuilds its field tree from the proUnit search format, turning
	 * folder fields into groups and the rest into typed fields.
	 */
	public void prepareFilterInfo() {
    	setFilterData1(new FilterGroupDto());
		setVariable("synFormat", true);
		WebUtil.setReadonly(false, "synFormat");

        FilterFieldData fieldInfo = new FilterFieldData();

        SearchFormatSrc formatData = StLookupLib.getFormatSrc("proUnit");
        if (formatData != null) {
            List<SearchField> fields = formatData.getCondFields();
			if (fields != null && !fields.isEmpty()) {
				for (SearchField field : fields) {
					if (field.isFolder()) {
						fieldInfo.addField(FilterField.createGroup(field.getKey(),
								field.getParentKey(), field.getMess()));
					} else {
						fieldInfo.addField(FilterField.createField(field.getKey(),
								field.getParentKey(), field.getMess(),
								field.getPattern()));
					}
				}
            }
        }
        setFilterFields1(fieldInfo);
	}

    /**
     * Returns the page to its initial state: no setting, empty filter with synFormat on, no price
     * types or lists, every number field enabled and all formulas cleared.
     */
    public void refresh() {
    	setId = 0;
        prepareFilterInfo();
		priceTypeList.clear();
		priceListMap.clear();
		
		for (int i = 0; i < items.size(); i++) {
			items.get(i).setFieldValue(true);
		    items.get(i).setSuffixLabel("");
		}
		    
    	clearTable();
    	MacWebUtil.reloadEditTable("proList");
    	
    	WebUtil.update("mainView");
    }

    /**
     * Rows and lines are emptied, but dynamic columns stay in the table; each is flagged sysColumn
     * true, and loadData sets it false again only for the lists it uses.
     */
    public void clearTable() {
    	setVariable("showSaveResult", false);
    	
    	this.getTableModel(FTName).clear();
        priceList.clear();
        
        EditTable eTable = (EditTable) WebUtil.findComponent("proList");
    	List<String> fieldsName = eTable.getColumnKey();
		for (int i = 0; i < fieldsName.size(); i++) {
			String colname = fieldsName.get(i);
			if (colname.contains("_upType_") && (eTable.getColumn(colname) != null)) {
				eTable.getColumn(colname).addAttribute("sysColumn", true);
			}
		}
        // Emptying the table discards edits, so the page counts as unchanged.
        setModified(false);
          
        WebUtil.update("mainHeader");
    }

    public void loadData() {
		// Checks in order: at least one price type, every chosen type has at least one list, at
		// least one number field enabled, and the sales service is available.
		if (priceListMap.size() == 0) {
    		postMessage(CawGlobal.getMess("ce01_trdg.updateUplistInfo0"));
			return;
		}
		for (Map.Entry<Long, List<Long>> et: priceListMap.entrySet()) {
			if (et.getValue().size() == 0) {
	    		postMessage(CawGlobal.getMess("ce01_trdg.updateUplistInfo1"));
				return;
			}
		}

        // Positions in items of the enabled number fields, in item order.
        List<Integer> itemIndexs = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (ConvertLib.toBoolean(items.get(i).getFieldValue()))
				itemIndexs.add(i);
		}
		
		if (itemIndexs.size() == 0) {
    		postMessage(CawGlobal.getMess("ce01_trdg.updateUplistInfo2").replace("%xxxx%", CawGlobal.getMess("ce01_core.numberFields")));
			return;
		}
    	
    	SalesLocal salesEJB = TrdgEJBLib.getSalesEJB();
    	if (salesEJB == null) {
        	MessageUtil.postMessage("SalesLocal is null");
    		return;
    	}

    	// Cleared before the query so a null result leaves an empty table.
    	clearTable();
    		
        // An empty proInfo means no product restriction; with filter criteria it becomes the
        // matching product and unit pairs of valid units today.
        String proInfo = "";
        if (filterData1.getCriterias().size() > 0) {
            List<FormatCond> conds = StLookupLib.filter2Cond(filterData1);
            conds.add(ErpQueryUtil.simpleCond("expired", "=", "0"));

            String tDate = DateLib.dateToString(DateLib.getCurDate());
            conds.add(ErpQueryUtil.simpleCond("effDate", "<=", tDate));
            conds.add(ErpQueryUtil.simpleCond("endDate", ">=", tDate));

            List<String> extraFieldList = ListLib.newList();
            extraFieldList.add("proUnit.hId.pro.id");
            SqlTable myTable = ErpQueryUtil.searchWsData("proUnit", extraFieldList, conds, true);
            
            proInfo = MacXMLUtil.buildXmlString(myTable, new String[] { "proUnit.hId.pro.id", "id" }, new String[] { "proId", "unitId" });
            
            // no matching unit: use a dummy row so the filter still applies
            if (proInfo == null )
                proInfo = "(proId,unitId) values (0,0)";
        }
        
        // Comma list of chosen list ids that starts with -1, so lists 10 and 11 give "-1,10,11".
        String upnoIds = "-1";
		for (Map.Entry<Long, List<Long>> et: priceListMap.entrySet()) {
			for (Long upnoId: et.getValue()) {
				upnoIds = upnoIds.isEmpty() ? upnoId + "" : upnoIds + "," + upnoId;
			}
		}
    	
    	SqlTable uplist = salesEJB.getUpdateUplist(beId, proInfo, upnoIds);
        if (uplist == null)
            return;
        
        SqlTableLib.append(priceList, uplist);

        // Column groups left from earlier loads are relabelled with current descriptions, walking
        // groups from 1 until none is returned.
        int groupCount = 1;
        String lastField = "unitId"; 
        
    	EditTable eTable = (EditTable) WebUtil.findComponent("proList");
    	Option cg = eTable.getColumnGroup(groupCount);
    	while (cg != null) {
			long upnoId = ConvertLib.toLong(cg.getAttributeValue("upnoId"));
			long upTypeId = ConvertLib.toLong(cg.getAttributeValue("upTypeId"));
            
            String groupLabel = priceTypeGroup(upnoId, priceTypeDesc(upTypeId));
            
    		cg.addAttribute("label", groupLabel);
    		
    		groupCount++;
    		cg = eTable.getColumnGroup(groupCount);
    	}
    	
    	// For each chosen list, in type then list order, adds a column group holding the select
    	// column, one column per enabled number field and a view button.
    	for (int j = 0; j < priceTypeList.size(); j++) {
    		long upTypeId = priceTypeList.get(j);

    		for (Long upnoId: priceListMap.get(upTypeId)) {
    			eTable.startOption("columnGroup");

                String groupLabel = priceTypeGroup(upnoId, priceTypeDesc(upTypeId));
                
                Option group = new Option("columnGroup");
                group.addAttribute("upnoId", upnoId);
                group.addAttribute("upTypeId", upTypeId);
                group.addAttribute("label", groupLabel);
                
            	eTable.addOption(group);
            	
                String selColumn = "sel_upType_" + upnoId;

                // A column built by an earlier load is reused and only re-enabled; the proList
                // field is added only when the column is first created, which avoids duplicate
                // fields.
                Option column = eTable.getBuildColumn(selColumn);
                if (column == null) {
                	column = new Option("tableColumn");
                	column.setCacheMode(true);
                	
                    column.addAttribute("columnName", selColumn);
                    column.addAttribute("label", "ce01_core.select");
                    column.addAttribute("edittype", "cawCheckbox");
                    column.addAttribute("allowSelectAll", "true");
                    column.addAttribute("width", 60);
                    column.addAttribute("editable", true);
                	
                	eTable.addOption(column);
                    proList.addField(new SqlTableField(selColumn, Boolean.class));
                } else {
                	Option column2 = eTable.getColumn(selColumn);
                	if (column2 != null)
                    	column2.addAttribute("sysColumn", false);
                }
                column.addAttribute("sysColumn", false);
                // afterColumn chains the columns, giving unitId, sel_upType_10, up_upType_10,
                // qty_upType_10, disc_upType_10, edit_upType_10, then sel_upType_11 and so on.
                column.addAttribute("afterColumn", lastField);
                column.addAttribute("columnGroup", groupLabel);
                lastField = selColumn;
                
                for (int i = 0; i < itemIndexs.size(); i++) {
                	UICompItem item = items.get(itemIndexs.get(i));
                	
                	String numColumn = item.getFieldName() + "_upType_" + upnoId;

                    column = eTable.getBuildColumn(numColumn);
                    if (column == null) {
                    	column = new Option("tableColumn");
                    	column.setCacheMode(true);
                    	
	                    column.addAttribute("columnName", numColumn);
	                    column.addAttribute("label", item.getFieldMess());
	                    column.addAttribute("edittype", item.getFieldType());
	                    column.addAttribute("pattern", item.getPattern());
	                    column.addAttribute("width", 100);
	                    column.addAttribute("editable", true);
	                	
	                	eTable.addOption(column);
	                    proList.addField(new SqlTableField(numColumn, Double.class));
                    } else {
                    	Option column2 = eTable.getColumn(numColumn);
                    	if (column2 != null)
                        	column2.addAttribute("sysColumn", false);
                    }
	                
                	// Price and quantity columns take their decimal places from the business
                	// entity settings; the discount uses its pattern only.
                	if (item.getFieldName().equals("up")) {
	                    column.addAttribute("Decimal", TradeUtil.getUpDecimal(getBeId()));
                	} else if (item.getFieldName().equals("qty")) {
	                    column.addAttribute("Decimal", TradeUtil.getQtyDecimal(Long.valueOf(getBeId()), "uplist"));
                	}

                	column.addAttribute("sysColumn", false);
                    column.addAttribute("afterColumn", lastField);
                    column.addAttribute("columnGroup", groupLabel);
                    lastField = numColumn;
                }
                
                String btnColumn = "edit_upType_" + upnoId;
                column = eTable.getBuildColumn(btnColumn);
                if (column == null) {
                	column = new Option("tableColumn");
                	column.setCacheMode(true);
                	
                    column.addAttribute("columnName", btnColumn);
                    column.addAttribute("label", "ce01_trdg.view");
                    column.addAttribute("edittype", "cawButton");
                    column.addAttribute("width", 60);
                    column.addAttribute("editable", true);
                	
                	eTable.addOption(column);
                } else {
                	Option column2 = eTable.getColumn(btnColumn);
                	if (column2 != null)
                    	column2.addAttribute("sysColumn", false);
                }
                column.addAttribute("sysColumn", false);
                column.addAttribute("afterColumn", lastField);
            	column.addAttribute("columnGroup", groupLabel);
                lastField = btnColumn;
                
            	eTable.endOption("columnGroup");
    		}
    	}
    	
        // The delete column is placed after the last generated column so it ends the row.
        String btnColumn = "delPro";
        Option column = eTable.getBuildColumn(btnColumn);
        if (column == null) {
        	column = new Option("tableColumn");
        	
            column.addAttribute("columnName", btnColumn);
            column.addAttribute("label", "core.delete");
            column.addAttribute("edittype", "cawCheckbox");
            column.addAttribute("width", 60);
            column.addAttribute("editable", true);
        	
        	eTable.addOption(column);
        }
        column.addAttribute("afterColumn", lastField);

        // synFormat decides whether load_proList checks that every list keeps the first list's row
        // order.
        boolean synFormat = ConvertLib.toBoolean(getVariable("synFormat"));
        load_proList(synFormat);
	}
    
    /**
     * Builds proList from priceList, one row per distinct proId, unitId and quantity break, and copies up, disc
     * and qty into each price list's own "_upType_" column. Walks price types and their lists in
     * display order so row order follows the first list; synFormat checks that later lists keep
     * that order.
     */
    public void load_proList(boolean synFormat) {
        // Maps each upnoId, as a string, to its row numbers in priceList.
        Map<String, List<Integer>> seekInds = SqlTableLib.genSeekIndex(priceList, "upnoId");        

        String firstUpno = "";
        for (Long upTypeId: priceTypeList) {
        	for (Long upnoId: priceListMap.get(upTypeId)) {
        		// Per list, sortOrder holds the proList row reached by that list's previous line
        		// and restarts at 0 for each list.
        		int sortOrder = 0;
        		List<Integer> seeks = seekInds.get(String.valueOf(upnoId));
        		if (seeks != null && seeks.size() > 0) {
        			for (Integer k: seeks) {
		        		// A line joins an existing row when proId, unitId and qty match; otherwise
		        		// a new loaded row is created.
		        		int rowIndex = MacSqlTableLib.seek(proList,
		        					new String[] { "proId", "unitId", "qty" }, priceList, k);
		        		if (rowIndex == -1) {
		        			rowIndex = SqlTableLib.copyRow(k, priceList, proList);

		                    // A row built from an existing line gets lookup display data and i18n
		                    // descriptions, and newPro false so its product and unit stay locked.
		                    setLookupShow(true, "salesPro", priceList, k, "pro");
		                    setLookupShow(true, "proUnit", priceList, k, "unit");

		                    MacBeanUtil.setI18nTextFieldValue(proList, proList, FTName, FTName, "bDesc", rowIndex, rowIndex, true);
		                    MacBeanUtil.setI18nTextFieldValue(proList, proList, FTName, FTName, "dDesc", rowIndex, rowIndex, true);

		                    proList.setValue(rowIndex, "newPro", false);
		        		}

		        		if (synFormat) {
		        			// If first list lines A, B, C made rows 1, 2, 3 and a later list has B
		        			// then A, A lands on row 1 after row 2 and the user is asked to load
		        			// without the order check.
		        			if (sortOrder > rowIndex) {
		        				String mess = CawGlobal.getMess("ce01_trdg.updateUplistSynInfo1").replace("%XXXX%", firstUpno);
		        				WebUtil.askif("synFormat", StringLib.applyHTML(mess), "");
		        				
		        				// Leaves the table empty, returns without notifying decorators,
		        				// and waits for the "synFormat" answer.
		        				this.getTableModel(FTName).clear();
		        				WebUtil.update("proList");
		        				return;
		        			}
		        			
		        			sortOrder = rowIndex;
		        		}
		        		
	        			// Values are copied only for enabled number fields, whose columns exist.
	        			for (int t = 0; t < items.size(); t++) {
	        				String itemName = items.get(t).getFieldName();
	        				String fieldName = itemName + "_upType_" + upnoId;
		        			if (proList.isFieldExist(fieldName)) 
		        				proList.setValue(rowIndex, fieldName, priceList.getValue(k, itemName));
	        			}
        			}
        		}

        		// firstUpno becomes the code of the first list in display order and is named in
        		// the order message for later lists.
        		if (firstUpno.isEmpty()) {
        			StLookupDto dto = StLookupLib.getDto("uplist", upnoId);
        			if (dto != null)
        				firstUpno = dto.getCode();
        		}
        	}
        }
        
        // Decorators receive priceList after the pivot is finished.
        controller.notifyDecorator(UpdatePriceListDecorator.class,
				(decorator, params) -> decorator.afterLoadProductList((SqlTable) params[0]),
				priceList);

		WebUtil.update("proList");
    }

    /**
     * Fills proList from a product lookup, possibly with several results: the first result fills
     * the edited row, and each further result asks the table model to add a row and fills it; a
     * refused add skips that result. The unit comes from the result's "salesPro.id.price.id"
     * field, and lookup display, i18n descriptions and lookup data are assigned per row.
     */
    public void load_pro_code(int rowIndex, SqlTable lookupData, EditTable eTable) {
        int currentIndex = rowIndex;
    	for (int i = 1; i <= lookupData.size(); i++) {
    		if (i != 1) {
    			boolean flag = 
        				this.getTableModel(FTName).triggerTableEvent(eTable, TableAction.ActionType.addRow);
    			if (!flag)
    				continue;
    			
    			currentIndex = eTable.getNewIndex();
        	}
    		
    		proList.setValue(currentIndex, "proId", lookupData.getValue(i, "id"));
            proList.setValue(currentIndex, "unitId", lookupData.getValue(i, "salesPro.id.price.id"));
            
            proList.setValue(currentIndex, "bDesc", lookupData.getString(i, "desc"));
            proList.setValue(currentIndex, "dDesc", lookupData.getString(i, "dDesc"));

            setLookupShow(true, "salesPro", lookupData, i, "");
            setLookupShow(true, "proUnit", lookupData, i, "salesPro.id.price.unitId.unit.");

            MacBeanUtil.setI18nTextFieldValue(proList, lookupData, "pro", "desc", FTName, "bDesc", currentIndex, i, true);
            MacBeanUtil.setI18nTextFieldValue(proList, lookupData, "pro", FTName, "dDesc", currentIndex, i, true);

			this.getTableModel(FTName).assignedLookupData(FTName, currentIndex, lookupData, i);
		}
    }

    /**
     * Saves the selected rows into each affected price list entity and sends every entity to the
     * save service. A duplicate proId, unitId and quantity break among selected rows stops the save before
     * anything is sent, and both rows are marked. With synFormat on, every row and every price
     * list column is written, and footers are reordered to proList row order.
     */
    public boolean saveData() {
    	boolean retValue = true;

    	// Maps each key to the first selected row that used it, so the error can mark both rows.
    	Map<String, Integer> dupMap =  new HashMap<>();
    	for (int i = 1; i <= proList.size(); i++) {
    		if (proList.getBoolean(i, "selPro")) {
    			// Duplicate key is proId, unitId and the row's quantity break; with products 5 and 7,
    			// units 2 and 3 and break 1 the keys are "5_2_1.0" and "7_3_1.0", and a second "5_2_1.0" is rejected.
    			String key = proList.getLong(i, "proId") + "_" + proList.getLong(i, "unitId") + "_" + proList.getDouble(i, "qty");
    			if (dupMap.containsKey(key)) {
    	            CheckMsg msg = new CheckMsg();
    	            msg.setPass(false);
    	            msg.setType(MsgType.Error);
    	            msg.setInfo_desc(CawGlobal.getMess(CawError.DUP_TABLE_FIELD.getMess()));

    	            // Marks proId and unitId on both the earlier and the current duplicate row.
    	            MsgLocator loc = new MsgLocator(FTName, "proId");
    	            loc.setRow(dupMap.get(key));
    	            msg.getLocators().add(loc);
    	            loc = new MsgLocator(FTName, "unitId");
    	            loc.setRow(dupMap.get(key));
    	            msg.getLocators().add(loc);
    	            loc = new MsgLocator(FTName, "proId");
    	            loc.setRow(i);
    	            msg.getLocators().add(loc);
    	            loc = new MsgLocator(FTName, "unitId");
    	            loc.setRow(i);
    	            msg.getLocators().add(loc);

    	            WebMessage amsg = MessageUtil.createMessage(msg);
    	            amsg.setAutoClose(false);
    	            MessageUtil.postMessage(amsg);

    	            return false;
    			}
    			dupMap.put(key, i);
    		}
    	}

    	boolean synFormat = ConvertLib.toBoolean(getVariable("synFormat"));
    	
    	// Descriptions are written back before rows are copied into footers so the footers get
    	// current text.
    	MacBeanUtil.saveI18InfoField(proList, FTName);

    	Map<Long, SqlEntity> entityMap = new HashMap<>();
    	for (int i = 1; i <= proList.size(); i++) {
    		// Under synFormat every row and every list column is visited, loading the entity and
    		// setting sortOrder for existing lines, while values are still written only where the
    		// list is checked.
    		if (synFormat || proList.getBoolean(i, "selPro")) {
	    		for (String field: proList.getFieldsName()) {
	    			if (field.startsWith("sel_upType_")) { 
	    				if (!synFormat && !proList.getBoolean(i, field))
	    					continue;
	    				
	    			    long upnoId = ConvertLib.toLong(field.substring("sel_upType_".length()));

	                    // -1 for new rows, and for loaded rows that have no line in this list.
	                    int index = getPriceIndex(i, upnoId);
	                    boolean isAddRow = false;
	                    if (index == -1) 
	                    	isAddRow = true; 

	                    // discard
	                    if (proList.getBoolean(i, "delPro") && isAddRow)
	                        continue; 

	                    // Each entity is read once and cached; its footer is first reordered by
	                    // itemNo.
	                    SqlEntity entity = entityMap.get(upnoId);
	                    if (entity == null) {
	                        entity = MacBeanUtil.readModuleEntity("uplist", upnoId);
	                        
	                        MacSqlTableLib.changeOrder(entity.getData(FTName), "itemNo");
	                    }
	                    
	                    SqlTable footer = entity.getData(FTName);

	                    // Footer row whose id equals the line's upnotId; stays -1 for new lines.
	                    int myIndex = -1;
	                    if (!isAddRow) {
	                    	long upnotId = priceList.getLong(index, "upnotId");
	                    	for (int j = 1; j <= footer.size(); j++) {
	                    		if (footer.getLong(j, "id") == upnotId) {
	                    			myIndex = j;
	                    			break;
	                    		}
	                    	}
	                    }

	                    // when value is modified or deleted
	                    if (proList.getBoolean(i, field)) {
		                    // An existing line missing from the freshly read entity means it
		                    // changed elsewhere; the save stops before anything is sent.
		                    if (myIndex == -1 && !isAddRow) {
					            CheckMsg msg = new CheckMsg();
					            msg.setPass(false);
					            msg.setType(MsgType.Error);
					            msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.dataModified"));
					
					            MsgLocator loc = new MsgLocator(FTName, field);
					            loc.setRow(i);
					            msg.getLocators().add(loc);
					
					            WebMessage amsg = MessageUtil.createMessage(msg);
					            amsg.setAutoClose(false);
					            MessageUtil.postMessage(amsg);
					
					            return false;
		                    }

		                    // when deleted
		                    if (proList.getBoolean(i, "delPro")) {
	                            // Deleting removes the line's photo rows with the same footerKey
	                            // first, then the footer row itself.
	                            final String myfooterkey = footer.getValueStr(myIndex, "footerKey");
	                            TableDeleteAdapter delete = new TableDeleteAdapter(entity.getData("upphoto")) {
									@Override
									public boolean condition() {
										return myfooterkey.equals(src.getString(srcRow, "footerKey"));
									}
								};
								delete.action();
	                            
	                            footer.deleteRow(myIndex);
	                            // save to entity map
	                            entityMap.put(upnoId, entity);
		                    	
		                    	continue;
		                    }
		                                        
	                        // A new line copies same-named fields from the row, is marked as
	                        // product sourced, gets a generated footer key and receives the
	                        // product's printable photos.
	                        if (isAddRow) {
	                            myIndex = footer.addRow();
	                            SqlTableLib.copyRow(i, proList, myIndex, footer);
	                            
	                        	footer.setValue(myIndex, "sourceType", "pro");
	                            MacUtil.genSubFooterkey(myIndex, footer);

								List<FormatCond> conds = ListLib.newList();
			            		conds.add(ErpQueryUtil.simpleCond("#prophoto#.print = 1 and #prophoto#.hId = " + footer.getLong(myIndex, "proId")));
						        SqlTable proPhoto = ErpQueryUtil.searchWsData("proPhoto", null, conds);
						        if (proPhoto != null && proPhoto.size() > 0) {
							        for (int k = 1; k <= proPhoto.size(); k++) {
								        int myIndex2 = entity.getData("upphoto").addRow();
								        entity.getData("upphoto").setValue(myIndex2, "footerKey", footer.getValue(myIndex, "footerKey"));
								        entity.getData("upphoto").setValue(myIndex2, "photoId", proPhoto.getValue(k, "id"));
								        entity.getData("upphoto").setValue(myIndex2, "desc", proPhoto.getValue(k, "desc"));
							        }
						        }
	                        } else {
	                        	// An existing line is overwritten with the row's same-named fields
	                        	// such as proId, unitId, qty and descriptions.
	                        	SqlTableLib.copyRow(i, proList, myIndex, footer);
	                        }

	                        // For list 12 the footer's "up" gets the row's "up_upType_12", and
	                        // likewise for qty and disc when enabled.
	                        for (int k = 0; k < items.size(); k++) {
            					String itemName = items.get(k).getFieldName();
            					String fieldName = itemName + "_upType_" + upnoId;
	                			if (proList.isFieldExist(fieldName)) 
	                				footer.setValue(myIndex, itemName, proList.getValue(i, fieldName));
	                		}
	                        
	                        // Decorators get the entity, footer row, priceList and the priceList
	                        // row, which is -1 for new lines.
	                        controller.notifyDecorator(UpdatePriceListDecorator.class,
			    					(decorator, params) -> decorator.beforeSavePriceList((SqlEntity) params[0], (Integer) params[1], (SqlTable) params[2], (Integer) params[3]),
			    					entity, myIndex, priceList, index);
	                    }

	        			// sortOrder stores the proList row number so the footer can later be
	        			// ordered as on screen; the field is added once per footer.
	        			if (synFormat) {
	        				if (!footer.isFieldExist("sortOrder"))
	        					footer.addField(new SqlTableField("sortOrder", Integer.class));
	        				
	        				if (myIndex != -1)
	        					footer.setValue(myIndex, "sortOrder", i);
	        			}

                        // save to entity map
                        entityMap.put(upnoId, entity);
	    			}
	        	}
    		}
    	}

        // Nothing selected to save posts an error, yet returns true.
        if (entityMap.size() == 0) {
            CheckMsg msg = new CheckMsg();
            msg.setType(MsgType.Error);
            msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.noDataSaving"));

            WebMessage amsg = MessageUtil.createMessage(msg);
            amsg.setAutoClose(false);
            MessageUtil.postMessage(amsg);

            return retValue;
        }
        
        // One result row per entity, in map order, for the Excel export.
        SqlTable saveResult = new SqlTable();
        saveResult.addField(new SqlTableField("upTypeCode", String.class));
        saveResult.addField(new SqlTableField("upnoCode", String.class));
        saveResult.addField(new SqlTableField("status", String.class));

        // save
        for (Map.Entry<Long, SqlEntity> et : entityMap.entrySet()) {
        	SqlTable mainData = et.getValue().getMainData();
        	
            int resultIndex = saveResult.addRow();
            saveResult.setValue(resultIndex, "upTypeCode", priceTypeDesc(mainData.getLong(1, "upTypeId")));
            saveResult.setValue(resultIndex, "upnoCode", mainData.getString(1, "code"));
            saveResult.setValue(resultIndex, "status", "--");

        	// After a failed save the remaining entities get a row with status "--" and are not
        	// sent.
        	if (!retValue)
        		continue;

        	if (synFormat) {
        		SqlTable footer = et.getValue().getData(FTName);
    			// With synFormat on, footers are reordered by sortOrder just before sending.
    			MacSqlTableLib.changeOrder(footer, "sortOrder");
        	}

            // The whole entity goes as JSON in a query parameter of a PUT to the uplist save
            // service.
            RestfulWs ws = WsFactory.createWS("entity/save/uplist", WsType.put);
            ws.addQueryParam("menuCode", "uplist");
            ws.addQueryParam("entity", JSON.toJSONString(et.getValue()));
            ws.addQueryParam("param", "");
            HttpResponse response = ws.sendRequest();

            if (WsFactory.isResponseOK(response)) {
            	saveResult.setValue(resultIndex, "status", "Y");
            	continue;
            }

            // Only the first error returned is shown.
            List<CheckMsg> errorMsgs = WsFactory.getErrorInfo(response, WsFactory.getErrorId(response));
            if (errorMsgs != null && errorMsgs.size() > 0) {
            	WebMessage amsg = MessageUtil.createMessage(errorMsgs.get(0));
            	amsg.setAutoClose(false);
            	MessageUtil.postMessage(amsg);
            }
            retValue = false;
            saveResult.setValue(resultIndex, "status", "N");
        }
        
        // On full success the data is reloaded, which clears the table and the modified flag.
        if (retValue) {
        	postMessage(CawGlobal.getMess("ce01_core.updateSuccess"));
        	loadData();
        }

        prepareExport(saveResult);
		// Set after loadData, whose clearTable hides the result panel, so the panel stays visible.
		setVariable("showSaveResult", true);

    	setModified(false);
        return retValue;
    }

    /**
     * Writes the per-list save status to an Excel file with localized column titles and keeps its
     * path for downloadExport.
     */
    public void prepareExport(SqlTable myTable) {
        List<String> fieldsName = new ArrayList<>();
        fieldsName.add("upTypeCode");
        fieldsName.add("upnoCode");
        fieldsName.add("status");

        List<String> fieldsMess = new ArrayList<>();
        fieldsMess.add("ce01_core.priceType");
        fieldsMess.add("ce01_trdg.upList");
        fieldsMess.add("core.status");

        File file = MacBeanUtil.genExcel(myTable, fieldsName, fieldsMess, CawGlobal.getMess("ce01_trdg.updateUplist"));
        exportFilePath = file.getPath();
    }

    public void downloadExport() {
        // The download is named after the localized module title with an .xlsx extension.
        FileUtil.fileToRespStream(exportFilePath, CawGlobal.getMess("ce01_trdg.updateUplist") + ".xlsx");
    }

	@Override
    public void footerDefault(String tableName, int rowIndex) {
		// A blank row is a new row: product and unit editable, delete off.
		super.footerDefault(tableName, rowIndex);

        if (tableName.equals(FTName)) {
			proList.setValue(rowIndex, "newPro", true);
			proList.setValue(rowIndex, "delPro", false);
        }
    }

	@Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        // Product and unit can change only on new rows; loaded rows are deleted through delPro
        // instead.
        if (tableName.equals(FTName)) {
        	if (isIn(columnName, "proId", "unitId")) {
        		return proList.getBoolean(rowIndex, "newPro");
        	} else if (isIn(columnName, "delPro")) {
        		return !proList.getBoolean(rowIndex, "newPro");
        	}
        }

        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public boolean footerActionEnable(String tableName, int rowIndex, String columnName, String action) {
        // Only new rows can be removed from the table; loaded rows use delPro.
        if (tableName.equals(FTName) && action.equals("delRow")) 
            return proList.getBoolean(rowIndex, "newPro");

        return super.footerActionEnable(tableName, rowIndex, columnName, action);
    }

    @Override
    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
        // A duplicated row becomes new even when copied from a loaded row, so it is saved as a new
        // line.
        super.afterFooterDupRow(tableName, orgIndex, tarIndex);
        
        if (tableName.equals(FTName)) {
	        proList.setValue(tarIndex, "newPro", true);
	        proList.setValue(tarIndex, "delPro", false);
        }
    }

    @Override
    public void afterFooterAction(TableAction action) {
    	// After select-all on a column, each row follows the same rules as valueChange, reading
    	// the new state from row 1 since select-all gives every row the same value.
    	if (action.getActionType().equals(TableAction.ActionType.selectAllChange)) {
        	EditTable eTable = action.getEditTable();
        	if (eTable !=null && eTable.getTableName().equals(FTName)) {
                for (int i = 1; i <= proList.size(); i++) {
        			if (eTable.getCellColumnName().equals("selPro")) {
        				for (String field: proList.getFieldsName()) {
        	    			if (field.startsWith("sel_upType_"))
        	    				proList.setValue(i, field, proList.getBoolean(1, "selPro"));
        	    		}
        				
    	    			if (!proList.getBoolean(1, "selPro"))
    	    				proList.setValue(i, "delPro", false);
        			} else if (eTable.getCellColumnName().startsWith("sel_upType_")) {
        				if (proList.getBoolean(1, eTable.getCellColumnName()))
        					proList.setValue(i, "selPro", true);
        			}
	    		}
        		
			    // Reload redraws the dependent flags changed here.
			    MacWebUtil.reloadEditTable("proList");
        	}
    	}
    }
    
	public long getBeId() {
		return beId;
	}

	public void setBeId(long beId) {
		this.beId = beId;
	}

    public SqlTable getProList() {
		return proList;
	}

	public void setProList(SqlTable proList) {
		this.proList = proList;
	}

	public FilterGroupDto getFilterData1() {
		return filterData1;
	}

	public void setFilterData1(FilterGroupDto filterData1) {
		this.filterData1 = filterData1;
	}

	public FilterFieldData getFilterFields1() {
		return filterFields1;
	}

	public void setFilterFields1(FilterFieldData filterFields1) {
		this.filterFields1 = filterFields1;
	}

	public List<Long> getPriceTypeList() {
		return priceTypeList;
	}

	public void setPriceTypeList(List<Long> priceTypeList) {
		this.priceTypeList = priceTypeList;
	}

	public Map<Long, List<Long>> getPriceListMap() {
		return priceListMap;
	}

	public void setPriceListMap(Map<Long, List<Long>> priceListMap) {
		this.priceListMap = priceListMap;
	}

	public List<UICompItem> getItems() {
		return items;
	}

	public void setItems(List<UICompItem> items) {
		this.items = items;
	}

    /**
     * Callers pass a price type id; an unknown id gives an empty description.
     */
    public String priceTypeDesc(Long priceListId) {
    	StLookupDto dto = StLookupLib.getDto("pricetype", ConvertLib.toLong(priceListId));
    	if (dto != null)
    		return dto.getDesc();
    	
    	return "";
    }
    
    /**
     * Column group label such as "Retail (UL01)" from a type description and the list code, or
     * just the description when the list is unknown.
     */
    public String priceTypeGroup(Long upnoId, String priceTypeDesc) {
    	StLookupDto dto = StLookupLib.getDto("uplist", upnoId);
    	if (dto != null)
    		return priceTypeDesc + " (" + dto.getCode() + ")";
    	
    	return priceTypeDesc;
    }
    
    public void setModified(boolean modified) {
    	this.modified = modified;

    	// Pushes the flag to the client frame, guarded so pages without myFrame do nothing.
    	FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.setModified(" + modified + ");myFrame.updateFrameTitle();}");
	}

    /**
     * Linear search by field name; null for an unknown name.
     */
    private UICompItem getItem(String fieldName) {
    	for (int i = 0; i < items.size(); i++) {
    		if (items.get(i).getFieldName().equals(fieldName))
    			return items.get(i);
    	}
    	
    	return null;
    }

    /**
     * Returns the priceList row for this product, unit, quantity break and price list, or -1. New rows always give
     * -1, even when a matching line exists, so they are saved as new lines.
     */
    private int getPriceIndex(int proIndex, long upnoId) {
    	// Matches on list, product, unit and exact double equality of the quantity break.
    	if (!proList.getBoolean(proIndex, "newPro")) {
    		long proId = proList.getLong(proIndex, "proId");
    		long unitId = proList.getLong(proIndex, "unitId");

    		for (int k = 1; k <= priceList.size(); k++) {
    			if (priceList.getLong(k, "upnoId") == upnoId &&
    				priceList.getLong(k, "proId") == proId &&
    					priceList.getLong(k, "unitId") == unitId &&
    						priceList.getDouble(k, "qty") == proList.getDouble(proIndex, "qty"))
    				return k;
    		}
    	}
    	
    	return -1;
    }
    
    public void postMessage(String message) {
    	// Informational message that the user can close and that closes itself after 6000 ms.
    	final ActionMessage msg = new ActionMessage(WebMessage.MessageType.INFO, message);
        msg.setAutoClose(true);
        msg.setClosable(true);
        msg.setDelayClose(6000); 
        
        MessageUtil.postMessage(msg);
	}

    /**
     * Serializes the synFormat flag, filter, price types, list map and number-field settings;
     * decorators may add their own keys before the object is returned.
     */
    public JSONObject saveSetting() {
    	JSONObject option = new JSONObject();
    	
    	// case
        option.put("synFormat", getVariable("synFormat"));

    	// table
        option.put("filterData1", MacJSONUtil.objectToJson(filterData1));
        option.put("priceTypeList", MacJSONUtil.objectToJson(priceTypeList));
        option.put("priceListMap", MacJSONUtil.objectToJson(priceListMap));
        option.put("items", MacJSONUtil.objectToJson(items));

        controller.notifyDecorator(UpdatePriceListDecorator.class,
				(decorator, params) -> decorator.beforeSaveSetting((JSONObject) params[0]),
				option);
        
        return option;
    }

    /**
     * Restores options written by saveSetting without reloading data; the list map comes back
     * keyed by Integer, so each type's lists are looked up by its int value and widened to Long.
     * Items are matched by field name and unknown names are ignored, and synFormat is locked when
     * the restored filter has criteria.
     */
    public void loadSetting(JSONObject option) {
    	
    	// case
    	setVariable("synFormat", option.getBoolean("synFormat"));

    	// table
    	filterData1 = MacJSONUtil.jsonToObject(option.getString("filterData1"), FilterGroupDto.class);
    	List<Long> jsonPriceType = MacJSONUtil.jsonToList(option.getString("priceTypeList"), Long.class);
    	@SuppressWarnings("unchecked")
		Map<Integer, List<Integer>> jsonPriceList = (Map<Integer, List<Integer>>) MacJSONUtil.jsonToObject(option.getString("priceListMap"), HashMap.class);
    	List<JSONObject> jsonItems = MacJSONUtil.jsonToList(option.getString("items"), JSONObject.class);

    	priceTypeList.clear();
    	priceListMap.clear();
    	for (Long priceTypeId: jsonPriceType) {
    		priceTypeList.add(priceTypeId);

    		List<Long> priceLists = ListLib.newList();
    		for (Integer priceListId: jsonPriceList.get(priceTypeId.intValue()))
    			priceLists.add(Long.valueOf(priceListId.intValue()));

    		priceListMap.put(priceTypeId, priceLists);
    	}

    	for (JSONObject obj: jsonItems) {
    		UICompItem objItem = MacJSONUtil.jsonToObject(obj.toJSONString(), UICompItem.class);
    		for (int i = 0; i < items.size(); i++) {
    			if (items.get(i).getFieldName().equals(objItem.getFieldName())) {
    				items.get(i).setFieldValue(objItem.getFieldValue());
    				items.get(i).setSuffixLabel(objItem.getSuffixLabel());
    				break;
    			}
    		}
    	}
    	
    	WebUtil.setReadonly(filterData1.getCriterias().size() > 0, "synFormat");
        
        controller.notifyDecorator(UpdatePriceListDecorator.class,
				(decorator, params) -> decorator.afterSaveSetting((JSONObject) params[0]),
				option);
    
        WebUtil.update("mainHeader");
    }
}
