/*
 * Runs the consignment delivery document screen. The header is row 1 of getMainData. It also keeps
 * four tables in step: the line table consigncdnt (the main footer), the charge and discount table
 * consigncdndisc, the one-row remarks table consignremcdn and the lot table consigncdntlot.
 * Lifecycle hooks call prepareData. Lookup, validation, value-change and dialog callbacks then
 * react to each user edit. Line edits go through the calc delegate into calc_invamt, which adds up
 * line amounts and rebuilds the header amt with the totals from calc_adisc. A change of customer,
 * currency or department on a document that has lines first opens a confirm dialog. The old value
 * is saved as a view variable so dialogCallback can put it back if the user declines. Source
 * documents are loaded through assign_header and assign_footer, which read mainTable, lotnoTable
 * and the saved row index from view variables.
 */
package com.zaldator.erp.consign.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.decorator.ITransactionDecorator;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * View bean for the Consignment Delivery module
 */

@ManagedBean(name = "consignConsignmentDelivery")
@ViewScoped
public class ConsignmentDeliveryBean extends MacCalcModuleBean {

	private static final long serialVersionUID = 1L;
	/**
	 * Accounts still waiting to be placed on charge/discount rows. valueChange fills it from
	 * MacBeanUtil.getAccountList when the accounting app is present. The tablelookup dialog
	 * callback then uses it up, starting at the row after the one just edited, and keeps whatever
	 * list assignAccount returns.
	 */
	List<Long> accList = new ArrayList<Long>();
	/**
	 * Cached lookup display for the header alocId. getDefaultALocDto reloads it only when its id
	 * no longer matches the header alocId, so repeated calls for the same location cost no extra
	 * lookup.
	 */
	private StLookupDto defaultALocDto = new StLookupDto();
	
    /**
     * After a new document is created, the base setup runs first, then prepareData sets lookup
     * texts, field locks and the country list.
     */
    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // prepareData runs only when the read action carries a true status parameter. A missing
        // status defaults to false, so nothing here runs and the screen keeps the base class
        // state.
        if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status,false)) {
            prepareData(action);
        }
    }

    /**
     * A refresh repeats the same field preparation as create, so locks and lookup texts match the
     * reloaded data.
     */
    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    /**
     * Shared by create, read and refresh. It sets the currency symbol, fills location lookup texts
     * for non-zero header locations, locks or unlocks key header fields based on chkload, and
     * publishes the ISO country list for the remarks country field.
     */
    private void prepareData(ModuleAction action) {
        setCurSym();
        // Header ids are read from row 1. A value of 0 means the field is empty, so no lookup text
        // is loaded for it.
        if (getMainData().getLong(1, "locId") != 0) {
            setLookupShow("approvedLoc", getDefaultLocDto());
        }
        if (getMainData().getLong(1, "alocId") != 0) {
            setLookupShow("approvedLoc", getDefaultALocDto());
        }
        // When chkload returns true, flow type, customer, currency and rate are disabled as one
        // group. When it returns false, they are enabled and the rate field gets its own enabling
        // logic below.
        boolean isDisable = chkload();
        WebUtil.setDisabled(isDisable, new String[]{
                getMTName() + "_flowTypeId",
                getMTName() + "_cusId",
                getMTName() + "_curId",
                getMTName() + "_rate"});
        // The department field is locked only when chkload is true and the business entity filters
        // sources by department. Otherwise it stays editable even when the other header fields are
        // locked.
        WebUtil.setDisabled(isDisable&&TradeUtil.useVirDeptSourceId(getBeId()), new String[]{
            getMTName() + "_virDeptId"});
        if (!isDisable) {
            // Runs only on the unlocked path, so a locked document never has its rate field
            // re-enabled here.
            enableRateField();
        }
        setVariable("countryList", MacBeanUtil.getISOCountryList());//Set ISO Country List to variable
    }

    /**
     * Returns the charge/discount table, or null before an entity exists. Lookup and dialog code
     * that calls getADisc().getValueStr or setValue therefore expects a loaded entity.
     */
    public SqlTable getADisc() {
        if (getEntity() == null) {
            return null;
        }
        return getEntity().getData("consigncdndisc");
    }

    // Add table default value
    @Override
    public void footerDefault(String tableName, int rowIndex) {
        // Base defaults are applied first, so the module-specific values set below take precedence
        // for the same columns.
        super.footerDefault(tableName, rowIndex);
        SqlTable footer = getEntity().getData(tableName);
        if ("consigncdnt".equals(tableName)) {
            // Default Loc and ALoc
            footer.setValue(rowIndex, "locId", getMainData().getValue(1, "locId"));
            // New lines take both header locations. Later header alocId changes reach lines only
            // through the alocId value-change handler or load_aloc.
            footer.setValue(rowIndex, "alocId", getMainData().getValue(1, "alocId"));
        }else if("consigncdndisc".equals(tableName)) {
        	// New charge/discount rows start as charges. calc_adisc adds rows whose c_d is
        	// "charge" to ttlCharge and every other non-empty-account row to ttlDisc.
        	footer.setString(rowIndex, "c_d", "charge");
        }
    }

    // Add table delete action
    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        if ("consigncdndisc".equals(tableName)) {
            // Removing a charge/discount row changes the sums, so ttlCharge, ttlDisc and the
            // header amt are rebuilt at once.
            calc_adisc();
        }
    }
    
    // Add table lookup data return
    @Override
    public void lookupData(LookupDecorateEvent event) {
        // No module-specific handling; the base class alone decorates returned lookup data.
        super.lookupData(event);

    }

    // Add table lookup parameter
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        // The event source is the search parameter. Conditions appended to its list narrow the
        // lookup query that runs after this method returns.
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        // appendConds is the live list inside param. setLocParameter returns the same param
        // object, so appends made either way land in one list.
        List<FormatCond> appendConds = param.getAppendConds();

        if ("dcur".equals(event.getLookupAction().getLookupType())) {
            // Currency lookups get the module's standard "dcur" parameters and nothing else.
            setlookupParameter(param, "dcur");
        }
        else if ((getMTName()+"_manId").equals(compId) && "salesMan".equals(event.getLookupAction().getLookupType())) {
            // Salesmen are limited to rows whose hId equals the header customer. With no customer
            // chosen, the condition compares with 0.
            appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1,"cusId")+""));
        } 
        else if ((getMTName()+"_alocId").equals(compId)) {
            // The header approved-location lookup excludes the header locId. When locId is set, it
            // also keeps only locations whose type has the same calcCost flag as locId's type.
            param = setLocParameter(param, getMainData().getLong(1, "locId"));
            // Adds a raw SQL condition with the customer id joined into the text. A location
            // passes if it is an unexpired cusconsloc entry for this customer, or if the customer
            // has no cusconsloc rows at all, in which case every location in the calcCost group
            // passes.
            param.getAppendConds().add(ErpQueryUtil.simpleCond(" and (exists (select null from cusconsloc where cusconsloc.hId = "+getMainData().getLong(1,"cusId")+" and cusconsloc.locId = #loc#.id and cusconsloc.expired = 0) or not exists(select null from cusconsloc where cusconsloc.hId = "+getMainData().getLong(1,"cusId")+"))"));
        } 
        else if ((getMTName()+"_locId").equals(compId)) {
        	// Mirror of the alocId rule: locId candidates exclude the header alocId and share its
        	// calcCost group, but no customer consignment-location condition is added.
        	param = setLocParameter(param, getMainData().getLong(1,"alocId"));
        } 
        else if("consignremcdn_shipCodeId".equals(compId) && "salesShipCode".equals(event.getLookupAction().getLookupType())) {
        	// Ship codes offered in the remarks area are limited to those whose hId is the header
        	// customer.
        	appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1,"cusId")+""));
        } 
        else if ("mainFooter".equals(compId)) {
            // Line-grid lookups also carry the row being edited and the column that opened the
            // lookup. Both are used to pick conditions for that row only.
            int index = event.getLookupAction().getRowIndex();
            String lookupType = event.getLookupAction().getLookupType();
            String fieldName = event.getLookupAction().getFrom();
            
            // Same location rules as the header, but against the location already on this line.
            // Two lines can therefore get different candidate lists.
            if(fieldName.equals("alocId")) {
                param = setLocParameter(param, getMainFooter().getLong(index, "locId"));
                param.getAppendConds().add(ErpQueryUtil.simpleCond(" and (exists (select null from cusconsloc where cusconsloc.hId = "+getMainData().getLong(1,"cusId")+" and cusconsloc.locId = #loc#.id and cusconsloc.expired = 0) or not exists(select null from cusconsloc where cusconsloc.hId = "+getMainData().getLong(1,"cusId")+"))"));
            }
            else if (fieldName.equals("locId")) {
                param = setLocParameter(param, getMainFooter().getLong(index, "alocId"));
            }
            // Plain product lookups get only the location conditions added above and no
            // source-document filters.
            if("approvedSalesPro".equals(event.getLookupAction().getLookupType())) {
            	// do nothing
            }
            else if("consignMultico".equals(lookupType)||
                "multiaso".equals(lookupType)||
                "multiqc".equals(lookupType)) {
                // Source documents are offered only when their tDate is on or before the header
                // tDate. This condition applies to all three header-level source types.
                appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date)getMainData().getValue(1, "tDate"))));
                if("consignMultico".equals(lookupType)) {
                    // For consignment orders, the customer condition is an "in" against
                    // getGpCoData for the header customer. It and the currency condition are left
                    // out when the header value is 0.
                    long cusId = getMainData().getLong(1, "cusId");
                    if(cusId != 0) {
                    	appendConds.add(ErpQueryUtil.simpleCond("cusId", "in", getGpCoData(cusId))); // multi co cusId
                    }
                    long curId = getMainData().getLong(1, "curId");
                    if(curId != 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId+"")); // multi co curId
                    }
                }
                else if("multiaso".equals(lookupType)) {
                    // Advance shipment sources are filtered on asnRefType "cus" and, when a
                    // customer is chosen, on asnRefId, not on a cusId column.
                    appendConds.add(ErpQueryUtil.simpleCond("asnRefType", "=", "cus"));
                    long cusId = getMainData().getLong(1, "cusId");
                    if(cusId != 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("asnRefId", "=", cusId+""));
                    }
                    long curId = getMainData().getLong(1, "curId");
                    if(curId != 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId+""));
                    }
                }

                // A department filter applies only when the entity uses department as a source
                // filter and a department is chosen on the header.
                long virDeptId = getMainData().getLong(1,"virDeptId");
				if(TradeUtil.useVirDeptSourceId(getBeId())&&virDeptId!=0)
					appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId+""));

            }
            else if("consignCofooter".equals(lookupType)||
            		"asofooter".equals(lookupType)||
            		"qcfooter".equals(lookupType)) {
            	
            	
            	// Conditions on fields of the source document header are written with this dotted
            	// prefix chosen from the lookup type. Conditions such as hId and qcRequired are
            	// written without it. consignCofooter is the default when neither other type
            	// matches.
            	String prefix = "consignCofooter.hId.consignMultico.";
            	
            	if("asofooter".equals(lookupType)) prefix = "asofooter.hId.multiaso.";
            	else if("qcfooter".equals(lookupType)) prefix = "qcfooter.hId.multiqc.";
            	
            
                // If the line already names a source document, only footer rows of that document
                // are offered. A sourceId of 0 leaves the choice open.
                if(getMainFooter().getLong(index, "sourceId")!=0) {
                    appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainFooter().getLong(index, "sourceId")+""));
                }
                
                // Same date rule as the header-level lookup, applied through the prefix to the
                // source header date.
                appendConds.add(ErpQueryUtil.simpleCond(prefix+"tDate", "<=", DateLib.dateToString((Date)getMainData().getValue(1, "tDate"))));

                if("consignCofooter".equals(lookupType)) {
                	long cusId = getMainData().getLong(1,"cusId");
                	if(cusId!=0) {
                		appendConds.add(ErpQueryUtil.simpleCond(prefix+"cusId", "in", getGpCoData(cusId))); // multi co cusId
                	}
                	long curId = getMainData().getLong(1,"curId");
                	if(curId!=0) {
                		appendConds.add(ErpQueryUtil.simpleCond(prefix+"curId", "=", curId+"")); // multi co curId
                	}
                    // Footer rows needing quality control are held back from consignment-order and
                    // ASN footer lookups. The qcfooter branch below does not add this condition.
                    appendConds.add(ErpQueryUtil.simpleCond("qcRequired","=","0"));
                }
                else if("asofooter".equals(lookupType)) {
                	// For ASN footers, asnRefType is checked through the prefix, while qcRequired
                	// is checked on the footer row itself.
                	appendConds.add(ErpQueryUtil.simpleCond(prefix+"asnRefType","=","cus")); // multi aso
                	appendConds.add(ErpQueryUtil.simpleCond("qcRequired","=","0"));
                	long cusId = getMainData().getLong(1,"cusId");
                	if(cusId!=0) {
                		appendConds.add(ErpQueryUtil.simpleCond(prefix+"asnRefId", "=", cusId+"")); // multi aso cusId
                	}
                	long curId = getMainData().getLong(1,"curId");
                	if(curId!=0) {
                		appendConds.add(ErpQueryUtil.simpleCond(prefix+"curId", "=", curId+"")); // multi aso curId
                	}
                }
                else if("qcfooter".equals(lookupType)) {
                	// For QC footers, the customer, currency and asnRefType conditions are written
                	// without the prefix, unlike the other two footer types.
                	appendConds.add(ErpQueryUtil.simpleCond("asnRefType","=","cus"));
                	
                	long cusId = getMainData().getLong(1,"cusId");
                	if(cusId!=0) {
                		appendConds.add(ErpQueryUtil.simpleCond("asnRefId", "=", cusId+"")); // qc cusId
                	}
                	long curId = getMainData().getLong(1,"curId");
                	if(curId!=0) {
                		appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId+"")); // qc curId
                	}
                }

                // The department filter for footer lookups goes through the prefix, with the same
                // entity setting and non-zero guard as the header-level lookup.
                long virDeptId = getMainData().getLong(1,"virDeptId");
                if(TradeUtil.useVirDeptSourceId(getBeId())&&virDeptId!=0)
                	appendConds.add(ErpQueryUtil.simpleCond(prefix+"virDeptId", "=", virDeptId+""));
            }
        }
        else if ("discFooter".equals(compId)) {
        	// The column that opened the lookup decides whether an entered description narrows
        	// accounts or an entered account narrows descriptions.
        	String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            if("nGroupAcc".equals(event.getLookupAction().getLookupType())) {
            	// Accounts must be flagged isCorrAccAR and belong to the current chart-of-accounts
            	// set before any description-based narrowing is added.
            	appendConds.add(ErpQueryUtil.simpleCond("isCorrAccAR", "=", "1"));
            	param.getAppendConds().add(ErpQueryUtil.simpleCond("coaSetId", "=", getCoaSetId()+""));
                setlookupParameter(param, "nGroupAcc");
                if(columnName.equals("consigncdndisc_accId")) {
                    // When picking from the account column, the description already typed on the
                    // row narrows the accounts through loadAcctCondFromBjm.
                    loadAcctCondFromBjm(param, getADisc().getValueStr(index,"accDesc"), getCoaSetId(), getBeId());
                }
            }
            else if("bjm".equals(event.getLookupAction().getLookupType())) {
                setlookupParameter(param, "bjm");
                if(columnName.equals("consigncdndisc_accDesc")) {
                	// The reverse case: a chosen account on the row narrows the descriptions
                	// offered in the accDesc lookup.
                	loadBjmCondFromAcct(param, getADisc().getLong(index,"accId"));
                }
        	}	
        }
    }

    // Button
    @Override
    public void actionPerformed(ViewActionEvent vae) {
    	// The base class handles its own commands first. The branches below react only to this
    	// module's remark and GPS commands.
    	super.actionPerformed(vae);
    	String command = vae.getActionCommand();
        if(command.startsWith("add_")){
            // Remark commands have the form add_X_Y. splits[1] and splits[2] are passed to
            // addRemark, so the command must have at least three underscore-separated parts.
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("consignremcdn"), "consignremcdn", splits[2], getBeId());
        }
        else if(command.equals("getGPS")){
            // Opens the GPS search dialog, seeded with the delivery address built from the single
            // remarks row.
            CawDialog dialog = new CawDialog("/view/erp/core/dialog/gpsSearch", "gpsSearch");
            SqlTable consignremcdn = getEntity().getData("consignremcdn");
            // Province, city and the four localized address lines are joined with single spaces,
            // in that order, into one search string.
            String location = consignremcdn.getString(1, "province") + " " +
                              consignremcdn.getString(1, "city") + " " +
                    MacUtil.getI18nValueStr(consignremcdn, "consignremcdn", 1, "shipAd1") + " " +
                    MacUtil.getI18nValueStr(consignremcdn, "consignremcdn", 1, "shipAd2") + " " +
                    MacUtil.getI18nValueStr(consignremcdn, "consignremcdn", 1, "shipAd3") + " " +
                    MacUtil.getI18nValueStr(consignremcdn, "consignremcdn", 1, "shipAd4");
            // If every part is blank, the joined text is only spaces. It is reset to empty so the
            // dialog gets no search text. For example, six blank parts give five spaces, which
            // become "".
            if(location.replace(" ", "").equals("")) location = "";
            dialog.addParam("location", location);
            // Row 1 is passed because the remarks table has one row, and the gpsSearch callback
            // writes back to row 1.
            dialog.addParam("rowIndex", 1);
            WebUtil.showDialog(dialog);
        }
    }

    // Add field manual validate function
    @Override
    public boolean validateValue(ValidateEvent ve) {
        // Module rules run first and may return early. Only values that none of them decide reach
        // super.validateValue.
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        
        if ((getMTName()+"_rate").equals(component.getId())) {
            // Rate must be strictly positive: 0.0001 passes, while 0 or a negative number fails
            // without calling the base validation.
            return ConvertLib.toDouble(value) > 0;
        }
        // An empty country falls through to base validation. A non-empty one must be a known
        // country code, and that result is returned without calling super.
        if("consignremcdn_country".equals(component.getId())){
            if(!ve.getNewValue().toString().isEmpty())
                return MacUtil.isCountryCode(ve.getNewValue().toString());
        }
        else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) ve.getComponent();
            String columnName = eTable.getCellColumnName();
            if ("consigncdnt".equals(eTable.getTableName())) {
                if ("disc".equals(columnName)) {
                    // Line discount is a percentage in 0 to 100 inclusive, so 100 passes and 100.5
                    // fails.
                    return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
                }
                else if ("refCode".equals(columnName)) {
                    // A typed reference code that matches no lookup row is rejected only when
                    // customer reference control is on. Otherwise it passes on to base validation.
                    if (StringLib.isNotEmpty(ve.getNewValue().toString())) {
                        if (MacSqlTableLib.isEmptyTable(eTable.getLookupResult())) {
                            return !isCusRefCtrl();
                        }
                    }
                }else if((columnName.equals("sourceId")&&isIn(getVarSourceIdLookupType(),new String[]{"consignMultico","multiaso","multiqc"}))
                		||(columnName.equals("proId")&&isIn(getVarProIdLookupType(),new String[]{"consignCofooter","asofooter","qcfooter"}))) {
                    // These checks cover dropping source documents through sourceId and dropping
                    // source footer rows through proId, for the matching lookup types.
                    SqlTable porList = eTable.getLookupResult();
                    // A null or empty lookup result, as when the field is cleared, skips every
                    // multi-source check.
                    if (porList != null && porList.size() > 0) {
                    	
                    	// Rows whose flow types differ, judged for this line's sourceType, are
                    	// rejected with the multiple-document-type message.
                    	if(BsFlowUtil.checkDuplicateFlowType(getModule(),getMainFooter().getValueStr(eTable.getModel().getRowIndex(eTable.getCellRowid()),"sourceType"),porList,"flowTypeId")) {
                    		MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_core.multipleDoctypeWarning"});
                            return false;
                    	}
                    	
                    	// Consignment-order sources must all belong to one customer group and
                    	// share one currency.
                    	if(columnName.equals("sourceId")&&isIn(getVarSourceIdLookupType(),new String[]{"consignMultico"})||
                    	   columnName.equals("proId")&&isIn(getVarProIdLookupType(),new String[]{"consignCofooter"})) {
                            // Uses the customer group data from loadGpCoData. More than one group
                            // among the selected rows fails.
                            if (TradeWebUtil.multiGpCoData(porList, "cusId",loadGpCoData())) {
                                MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_trdg.multipleCusWarning"});
                                return false;
                            }
                            // Exactly one distinct curId is allowed. Two rows in different
                            // currencies fail, and a null distinct table also fails.
                            SqlTable curList = MacSqlTableLib.selectDistinctTable(porList, "curId");
                            if (curList == null || curList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_trdg.differentCurSO"});
                                return false;
                            }
                    	}else if(columnName.equals("sourceId")&&isIn(getVarSourceIdLookupType(),new String[]{"multiaso"})||
                         	     columnName.equals("proId")&&isIn(getVarProIdLookupType(),new String[]{"asofooter","qcfooter"})) {
                            // ASN and QC sources must share one (asnRefType, asnRefId) pair. For
                            // example, two rows with refs "cus"/5 and "cus"/7 fail.
                            SqlTable cusList = MacSqlTableLib.selectDistinctTable(porList, new String[]{"asnRefType","asnRefId"});
                            if (cusList == null || cusList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_trdg.multipleCusWarning"});
                                return false;
                            }
                            
                            // The same single-currency rule as for consignment orders.
                            SqlTable curList = MacSqlTableLib.selectDistinctTable(porList, "curId");
                            if (curList == null || curList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_trdg.differentCurSO"});
                                return false;
                            }
                    	}
                    	
                        SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
                        // Department uniqueness is checked only when the entity filters sources by
                        // department. Otherwise mixed departments pass.
                        if (TradeUtil.useVirDeptSourceId(getBeId())&&(virDeptList == null || virDeptList.size() > 1)) {
                            MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_core.differentVirDept"});
                            return false;
                        }
                        
                    }
                }
            }

        }
        // Reached when no module rule returned early, including the empty-country case and
        // validated multi-source drops.
        return super.validateValue(ve);
    }
    
    // Add field value change function
    @Override
    public void valueChange(ValueChangeEvent vce) {
        // The base class reacts first, so the handlers below see its updates to the header and
        // lines.
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        if ((getMTName()+"_manId").equals(component.getId())) {
            // A salesman pick copies that contact's details into the header. The last argument is
            // true here, while load_contact passes false.
            MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", (Long)vce.getNewValue(), true);
        }
        else if ((getMTName()+"_alocId").equals(component.getId())) {
        	// A header alocId change is pushed only to lines that have no product or no alocId
        	// yet. A line with both keeps its own approved location.
        	SqlTable cndt = getMainFooter();
        	for(int i=1;i<=cndt.size();i++) {
        		if(cndt.getLong(i, "proId")==0||cndt.getLong(i, "alocId")==0) {
        			cndt.setValue(i, "alocId", getMainData().getValue(1, "alocId"));
        		}
        	}
            // Refreshes the cached display for the new header alocId, then redraws the grid so the
            // updated lines show.
            setLookupShow("approvedLoc", getDefaultALocDto());
            MacWebUtil.reloadEditTable("mainFooter");
        }
        else if("consignremcdn_shipCodeId".equals(component.getId())) {
            // Picking a ship code copies that code's address into the remarks row, with true as
            // the last argument, unlike load_shipCode.
            MacBeanUtil.assignShipCode(getEntity().getData("consignremcdn"), "consignremcdn", "cusship", (Long)vce.getNewValue(), true);
        }
        else if((getMTName()+"_cusId").equals(component.getId())) {
            // The previous customer is saved so the blackStatus and changeCus dialogs can restore
            // it. The cast expects the old value to be a non-null long.
            setVariable("oldCusId", (long)vce.getOldValue());

            // A customer that fails the status check opens the blackStatus confirm dialog, with
            // the customer label and code placed into the %1 and %2 slots of the message. The
            // actual change then continues in dialogCallback.
            if(ErpQueryUtil.efe_check_cli_status(((LookupField)component).getLookupType(), (Long)vce.getNewValue())){
               StLookupDto dto = getLookupDto(((LookupField)component).getLookupType(), ConvertLib.toLong(vce.getNewValue()));
                WebUtil.askif("blackStatus", null, CawGlobal.getMess("ce01_core.useBlackList")
                    .replace("%1", CawGlobal.getMess("ce01_core.cus")).replace("%2", dto.getCode()), "");

            } else {
                // With lines present, the user is asked before lines that no longer match the
                // customer are cleared. With none, the customer is applied at once.
                if(hasTableData()){
                    askClearUnmatchCusData("changeCus");
                } else {
                    assign_cus();
                }
            }
        }
        else if((getMTName()+"_curId").equals(component.getId())) {
            // Saved for the changeCur dialog so a declined change can be undone.
            setVariable("oldCurId", (long)vce.getOldValue());

            // A currency change with lines present asks before clearing all lines through
            // clearFooter. With no lines, assign_cur runs directly.
            if(hasTableData()) {
               askClearTableData("changeCur");
            } else {
                assign_cur();
            }
        }else if((getMTName()+"_virDeptId").equals(component.getId())) {
        	// A department change asks first only when department filters sources and lines exist.
        	// Otherwise the business flow is rechecked and line prices reloaded for the new
        	// department.
        	setVariable("oldVirDeptId", (long)vce.getOldValue());
        	if(TradeUtil.useVirDeptSourceId(getBeId())&&hasTableData()) {
                askClearTableData("changeVirDept");
             } else {
                checkBsFlow("virDeptId");
                reload_price_pro(); // Reload Price if have new Dept is changed
            }
        }

        else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = getTableModel(tableName);
            // The grid row id is turned into the 1-based data row index, which every handler below
            // uses.
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            if("mainFooter".equals(component.getId())) {
                SqlTable consigncdnt = getEntity().getData(tableName);
                
                // A new product resets the line's derived data and its consignment-order link
                // before any new data is loaded.
                if("proId".equals(eTable.getCellColumnName())) {
                clearMainFooterInfo(rowIndex);
                
                consigncdnt.setValue(rowIndex, "coId", 0);
                consigncdnt.setValue(rowIndex, "coLot", "");
                
                // A non-empty result loads product data. A cleared product only recalculates
                // totals.
                SqlTable proList = eTable.getLookupResult();
                if(proList != null && proList.size() > 0){

                    // Plain product picks load master data and clear reference codes.
                    // Source-footer picks copy quantities and prices from the source rows.
                    if(getVarProIdLookupType().equals("approvedSalesPro")) {
                        load_pro_code(rowIndex, proList, eTable, true);
                    }
                    else if(isIn(getVarProIdLookupType(),new String[]{"consignCofooter","asofooter","qcfooter"})){
                        assign_footer(rowIndex, eTable, proList);
                    }
                    
                }else{
                    // Clearing the product removes the line's contribution, so totals are rebuilt.
                    calc_invamt();
                }
                }
                
                else if("sourceId".equals(columnName)) {
                	SqlTable lookupList = eTable.getLookupResult();
	                // Source-document drops are handled only for the three header-level lookup
	                // types. Other lookup types do nothing here.
	                if(lookupList != null && lookupList.size() > 0){ // if the field clear then do nothing
	                	
                        String lookupType = getVarSourceIdLookupType();
	                	
	                	if(isIn(lookupType,new String[]{"consignMultico","multiaso","multiqc"})) {
	                		
	                		// cusEmpty and the old flowTypeId are taken before assign_header
	                		// overwrites the header. The later askLoadingOption call can then tell
	                		// whether the flow type changed.
	                		boolean cusEmpty = getMainData().getLong(1, "cusId")==0; // check cus is empty
	        				long bsFlowType = getMainData().getLong(1, "flowTypeId"); // get old bsflow id
	        				// set main table value
	                        assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"),lookupList,lookupType);
	        				
	        				// load shippCode
	        				if(cusEmpty){
	        					// The customer's ship code is loaded only when the header had no
	        					// customer before this drop, so an existing delivery address is
	        					// kept.
	        					load_shipCode();
	        				}
	                    	
	                        // The line is reset before the loading-option dialog fills it. Its
	                        // consignment-order link is cleared as well.
	                        clearMainFooterInfo(rowIndex);
	         				consigncdnt.setValue(rowIndex, "coId", 0);
	         				consigncdnt.setValue(rowIndex, "coLot", "");
	        				
	        				// The list and row index are stored as view variables so the
	        				// loading-option callback can fill the correct row. dialogCallback
	        				// reads the row index back from getFTName()+"_rowIndex".
	        				setVariable(getFTName()+"_sourceId_lookupList",lookupList);
	        				setVariable(getFTName()+"_rowIndex",rowIndex);
	        				
	        				// load footer and set lookup data
	                        askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"), bsFlowType == getMainData().getLong(1, "flowTypeId")); // ask user for loading options
	                	}
	                }else{
	         			// Clearing the source wipes the line's source data, including sourceLot
	         			// and sourceCliId, and rebuilds totals.
	         			clearMainFooterInfo(rowIndex);
	         			consigncdnt.setValue(rowIndex, "coId", 0);
	         			consigncdnt.setValue(rowIndex, "coLot", "");
	         			getMainFooter().setValue(rowIndex, "sourceLot", "");
	         			getMainFooter().setValue(rowIndex, "sourceCliId", 0);
	         			
	         			calc_invamt();
	         		}
                }
	            else if ("refCode".equals(columnName)) {
                    SqlTable result = eTable.getLookupResult();
                    // The reference-code handler does nothing when the code matched nothing, when
                    // the line already has a product, when no customer is chosen, or when the
                    // match has no product.
                    if (result == null || result.size() == 0) {
                        return;
                    }
                    if (consigncdnt.getLong(rowIndex, "proId") != 0 || getMainData().getLong(1, "cusId") == 0) {
                        return;
                    }
                    if (result.getLong(1, "proId") == 0) {
                        return;
                    }

                    // The lookup used for the product depends on the line's sourceType. Only plain
                    // products and consignment-order footers are loaded from a reference code.
                    String lookupType = getSourceKeyLookupType(consigncdnt.getString(rowIndex, "sourceType"));
                    if (lookupType.equals("approvedSalesPro")) {
                    	// refCode set proId, get MasPro data
                    	SqlTable proList = ErpQueryUtil.searchWsData(lookupType, null, TradeUtil.getProductSearchCond(result.getLong(1,"proId"),
                                lookupType, getMainData().getValueStr(1,"tDate")));
                        // clearref is false so the reference code just typed stays on the line.
                        if (!MacSqlTableLib.isEmptyTable(proList)) {
                            load_pro_code(rowIndex, proList, eTable, false);
                        }
                    }
                    else if (lookupType.equals("consignCofooter")) {//use consignCo doc
                    	// For consignment-order lines, load_footer searches source footer rows
                    	// using the matched reference code, and any rows found are copied in like
                    	// a footer pick.
                    	SqlTable proList = load_footer(rowIndex, lookupType, result);
                    	if (!MacSqlTableLib.isEmptyTable(proList)&&lookupType.equals("consignCofooter")) {
                            assign_footer(rowIndex, eTable, proList);
                        }
	                }
                }
                else if("unitId".equals(eTable.getCellColumnName())) {
                   // A unit change with both product and unit set reloads price and description,
                   // forced by true. The unit price is then converted between the old and new unit
                   // and the line amount and totals are rebuilt.
                   if(consigncdnt.getLong(rowIndex, "proId")!=0 && consigncdnt.getLong(rowIndex, "unitId")!=0) {
                        reload_price_one_pro(true,consigncdnt,rowIndex);
                    }
                    getCalcDelegate().calc_up_byUnit(rowIndex, (Long)vce.getNewValue(), (Long)vce.getOldValue());
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();
                }
                else if("up".equals(eTable.getCellColumnName())) {
                    // A typed unit price drives the line amount, then the document totals.
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();
                }
                else if("disc".equals(eTable.getCellColumnName())) {
                    // The old discount is passed so the delegate can recompute the line amount
                    // from the new percentage.
                    getCalcDelegate().calc_a_mainfooter_disc(rowIndex, (Double)vce.getOldValue());
                    calc_invamt();
                }
                else if("amt".equals(eTable.getCellColumnName())) {
                    // A typed amount is handed to calc_a_mainfooter_amt, then totals are rebuilt.
                    getCalcDelegate().calc_a_mainfooter_amt(rowIndex);
                    calc_invamt();
                }
                else if("qty".equals(eTable.getCellColumnName())) {
                    // A quantity change reloads price only for product-sourced lines and without
                    // forcing, so configured origins decide. Amount, totals and carton count
                    // follow.
                    if(consigncdnt.getLong(rowIndex, "proId")!=0 && consigncdnt.getValueStr(rowIndex, "sourceType").equals("pro")) {
                        reload_price_one_pro(false,consigncdnt,rowIndex);
                    }
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();
                    ProPackUtil.calc_ctn(rowIndex, consigncdnt);//auto calc ctn
                }
                else if("length".equals(eTable.getCellColumnName())||
                   "width".equals(eTable.getCellColumnName())||
                   "height".equals(eTable.getCellColumnName())) {
                    // Volume is recomputed from the three dimensions using the header measurement
                    // unit.
                    ProPackUtil.calc_vol(getMainData().getString(1, "measUnit"),rowIndex,consigncdnt); //auto calc volume
                }
	            else if("perCtn".equals(eTable.getCellColumnName())) {
	                ProPackUtil.calc_ctn(rowIndex, consigncdnt);//auto calc ctn
	            }

	            else if("packingUnitId".equals(columnName)) {
		            // Packing unit changes are delegated to ProPackUtil, which receives this bean
		            // so it can call back into it.
		            ProPackUtil.changePackingUnit(consigncdnt, rowIndex,this);
		        }
            }
            else if ("consigncdndisc".equals(tableName)) {

                // Handles edits in the charge/discount grid. Every column change here ends with
                // calc_adisc so the header totals stay current.
                SqlTable consigncdndisc = getEntity().getData(tableName);
                if("accId".equals(columnName)){
                    SqlTable accInfo = eTable.getLookupResult();
                    if (accInfo != null && accInfo.size() > 0) {//if the field clear then do nothing
                        //without the accounting app, assign the account directly
                        if(AppManager.getApp("ce01_ac")==null){
                        // Without the accounting app, account details come straight from the
                        // lookup row. With it, getAccountList handles the pick and may leave
                        // accounts in accList for later rows.
                        assignAccount(accInfo,eTable,rowIndex,"consigncdndisc");
                        }else{accList = MacBeanUtil.getAccountList(getTableModel("consigncdndisc"),consigncdndisc,"discFooter", accInfo,eTable,rowIndex,"accId","accDesc",getBeId(),getMainData().getValueStr(1, "tDate"));}
                    }
                    else{consigncdndisc.setValue(rowIndex, "aDesc", "");}
                    
                }
                else if ("discRate".equals(columnName)) {
                    // A new discount rate recomputes that row's amount, and the row is redrawn so
                    // the new amount shows.
                    getCalcDelegate().calc_a_adisc_discrate(rowIndex);
                    eTable.fireTableRowUpdate(eTable.getCellRowid());
                }
                else if("amt".equals(columnName)) {
                    // A typed amount is handed to calc_a_adisc_amt for that row, and the row is
                    // redrawn.
                    getCalcDelegate().calc_a_adisc_amt(rowIndex);
                    eTable.fireTableRowUpdate(eTable.getCellRowid());
                }else if("accDesc".equals(eTable.getCellColumnName())) {
					// Typing ".." copies the accDesc of the row above. On row 1 there is no row
					// above, so the text stays as typed.
					if(vce.getNewValue().equals("..")){//Set previous row data
						if(rowIndex>1){
							consigncdndisc.setValue(rowIndex, "accDesc", consigncdndisc.getValue(rowIndex-1, "accDesc"));
						}
					}else if(vce.getNewValue().equals("//")){//Set first row data
						// Typing "//" copies row 1's accDesc to this row.
						consigncdndisc.setValue(rowIndex, "accDesc", consigncdndisc.getValue(1, "accDesc"));
					}
					// The account is then resolved from the description, restricted to accounts
					// flagged isCorrAccAR. This runs for shortcut and normal entries alike.
					List<FormatCond> bjmtConds = ListLib.newList();
					bjmtConds.add(ErpQueryUtil.simpleCond("bjmt.chaccId.account.isCorrAccAR", "=", "1"));
					loadAccIdFromBjm(consigncdndisc, "discFooter",  rowIndex,"accId","accDesc",getCoaSetId(),bjmtConds,getBeId());
				}
                // Sums charges and discounts after any change in this grid, including
                // description-only edits.
                calc_adisc();
            }
           
        }

    }
    
    @Override
    public void dialogCallback(ViewActionEvent vae) {
        // Base dialogs are handled first. Each branch below matches one dialog name set by this
        // bean or its base.
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if("blackStatus".equals(dialogName)){
            // Confirming a blacklisted customer continues exactly like a normal customer change.
            // Declining restores the saved customer and refreshes the field.
            if(dialog.getCloseStatus() == DialogObject.DialogStatus.YES){
                if(hasTableData()){
                    askClearUnmatchCusData("changeCus");
                } else {
                    assign_cus();
                }
            } else {
                getMainData().setLong(1, "cusId", (long)getVariable("oldCusId"));
                WebUtil.update(new String[]{getMTName() + "_cusId"});
            }
        }
        else if ("changeCus".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // Lines that no longer match the customer are cleared before the new customer's
                // data is applied.
                clearUnmatchCliFooter();
                assign_cus();
            }else{
                // Declining restores the customer saved in valueChange and redraws only that
                // field.
                getMainData().setLong(1, "cusId", (long)getVariable("oldCusId"));
                WebUtil.update(new String[]{getMTName() + "_cusId"});
            }
        }
        else if ("changeCur".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // Confirming a currency change clears the lines, then applies the new currency.
                clearFooter();
                assign_cur();
            }else {
            	// Declining restores the currency saved in valueChange.
            	getMainData().setLong(1, "curId", (long)getVariable("oldCurId"));
            	WebUtil.update(new String[]{getMTName() + "_curId"});
            }
        }else if ("changeVirDept".equals(dialog.getDialogName())) {//Handle action was clicked on dialog
           if(dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {//yes
        	   // Accepting clears the lines through clearFooter and rechecks the business flow for
        	   // the new department. Declining restores the saved department.
        	   clearFooter();
        	   checkBsFlow("virDeptId");
           }
           else{
               getMainData().setLong(1, "virDeptId", (long)getVariable("oldVirDeptId"));
               WebUtil.update(new String[]{getMTName() + "_virDeptId"});
           }
       }
        // remark dialogs
        else if (dialogName.startsWith("consignremcdn_")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                // Remark dialogs are named after the remarks table. Only an OK close loads the
                // chosen text into the row.
                MacBeanUtil.loadRemark(getEntity().getData("consignremcdn"), dialog.getDialogName(), dialog.getReturn().getResult());
            }
        }
        else if("tablelookup".equals(dialogName)) {
            // The row being edited comes from browseDataParam. Without a rowIndex entry, row 1 is
            // used.
            Map<String, Object> params = (Map<String, Object>)getModuleController().getVariable("browseDataParam");
            int rowIndex = 1;
            if(params!=null&&params.containsKey("rowIndex")){
                rowIndex = ConvertLib.toInteger(params.get("rowIndex"));
            }
            
        	// The dialog result is a map whose "data" entry holds the selected rows. A null map
        	// leaves lookupResult null.
        	Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
            SqlTable lookupResult = null;
            if (retMap != null) {
                lookupResult = (SqlTable) retMap.get("data");
            }
            
            if(params!=null&&params.containsKey("from")) {
	            if(params.get("from").equals("consigncdndisc_accDesc")){
	            	if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK){
	            		// Loads the chosen description on OK. The accList handling below runs on
	            		// any close status.
	            		loadBjmFromDialog(dialog, getADisc(), "discFooter", rowIndex,"accDesc");
	            	}
	            	if(accList!=null&&!accList.isEmpty()){
				     SqlTable consigncdndisc = getEntity().getData("consigncdndisc");
                     // Accounts left from the last account pick are placed from the next row down,
                     // and whatever assignAccount returns replaces accList.
                     accList = MacBeanUtil.assignAccount(consigncdndisc,"discFooter",rowIndex+1,accList,"accId","accDesc",getBeId(),getMainData().getValueStr(1, "tDate"));
				    }
	            	MacWebUtil.reloadEditTable("discFooter");
	            }
                else if(params.get("from").equals("consigncdndisc_accId")) {
                	if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK){
	            		// On OK the chosen account is loaded. aDesc takes the first selected row's
	            		// desc, or is emptied when nothing was selected, and only that row is
	            		// redrawn.
	            		loadAcctIdFromDialog(dialog, getADisc(), "discFooter", rowIndex,"accId");
	            		if(lookupResult!=null&&lookupResult.size()>0) {
	            			getADisc().setValue(rowIndex, "aDesc", lookupResult.getValue(1, "desc"));
	            		}else {
	            			getADisc().setValue(rowIndex, "aDesc", "");
	            		}
	            		EditTable eTable = (EditTable)WebUtil.findComponent("discFooter");
	            		eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
	            		MacWebUtil.partialUpdateEditTable(eTable);
	            	}
                }
            }
        }
        else if(dialogName.equals(getFTName()+"_proId_consignCofooter") || 
        		dialogName.equals(getFTName()+"_proId_asofooter") || 
        		dialogName.equals(getFTName()+"_proId_qcfooter")) {
        	// Source-footer loading dialogs fill the line saved under getFTName()+"_rowIndex" from
        	// the selected rows. User-defined proId updates run on the grid afterwards.
        	if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {

                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable lookupResult = (SqlTable) retMap.get("data");
                if (lookupResult != null && lookupResult.size() > 0) {
                    
                    EditTable eTable = (EditTable)WebUtil.findComponent("mainFooter");
                    assign_footer(ConvertLib.toInteger(getVariable(getFTName()+"_rowIndex")), eTable, lookupResult);
                    
                    MacWebUtil.runUdfUpdate(eTable,"proId",getModuleController());
					MacWebUtil.partialUpdateEditTable(eTable);
                }
            }
            
            // Discounts and remarks stored during the loading options are applied whatever the
            // close status, when their flag is true and the table variable is present.
            if(ConvertLib.toBoolean(getVariable(getFTName()+"_loadDisc"))&&getVariable("discTable")!=null) {
            	assign_disc((SqlTable)getVariable("discTable"));
            }
            
            if(ConvertLib.toBoolean(getVariable(getFTName()+"_loadRemarks"))&&getVariable("remTable")!=null) {
            	assign_remarks((SqlTable)getVariable("remTable"),(String)getVariable("remTableName"));
            }
        }else if ("gpsSearch".equals(dialog.getDialogName()) && DialogObject.DialogStatus.YES.equals(dialog.getCloseStatus())) {
            // A confirmed GPS search writes the chosen address and coordinates into remarks row 1,
            // then refreshes the delivery address panel.
            HashMap<String,Object> hm = (HashMap<String, Object>) dialog.getCloseObject();
            MacBeanUtil.assignGpsSearch(getEntity().getData("consignremcdn"),"consignremcdn",1,"shipAd",hm);
            WebUtil.update(new String[]{"fpDeliveryAddress"});
        }
    }

    /**
     * Applies the header customer's data to the header and remarks, rechecks the business flow for
     * cusId, clears line data tied to a previous customer and loads the default consignment
     * location.
     */
    private void assign_cus() {
        MacBeanUtil.assignCus(getMainData(), getMTName(), getEntity().getData("consignremcdn"), "consignremcdn", getMainData().getLong(1,"cusId"));
        checkBsFlow("cusId");
        SqlTable consigncdnt = getMainFooter();
        //出現舊的customer表示變更要清空refcode同地點
        if(getVariable("oldCusId")!=null && (long)getVariable("oldCusId")>0){
        	// Only when a previous customer id above zero was saved are every line's refCode and
        	// alocId cleared. On a first pick nothing is cleared before load_aloc.
        	for (int i = 1; i <= consigncdnt.size(); i++) {
				consigncdnt.setString(i, "refCode", "");//Clear refCode value
				consigncdnt.setValue(i, "alocId", 0);//Clear alocId value
			}
        }
        // load_aloc sets the header alocId and copies it to each line, and the grid is redrawn to
        // show it.
        load_aloc();
        MacWebUtil.reloadEditTable("mainFooter");
    }

    /**
     * Looks up the customer's default consignment location, optionally limited to location types
     * configured for this module. It sets the header alocId to the first match or to 0 when there
     * is none, then copies the header value to every line.
     */
    public void load_aloc(){
        SqlTable consigncdnt = getMainFooter();
        List<FormatCond> conds = ListLib.newList();
        // The customer id is joined into the condition text. A customer of 0 matches only rows
        // with hId 0.
        conds.add(ErpQueryUtil.simpleCond("#cusConsLoc#.hId = " + getMainData().getLong(1, "cusId") + " and #cusConsLoc#.default = 1"));
        String locTypeList = TradeUtil.getLocTypeIdList(getBeId(),getModule());
		// A type list of "0" means no type restriction, so no locTypeId condition is added.
		if(!locTypeList.equals("0")){
			conds.add(ErpQueryUtil.simpleCond("#cusConsLoc.locId.loc#.locTypeId in ("+locTypeList+")"));
		}
        SqlTable cusConsLoc = ErpQueryUtil.searchWsData("cusConsLoc", null, conds);
        if (cusConsLoc != null && cusConsLoc.size() > 0) {
            // Only the first matching row is used if several defaults exist.
            getMainData().setValue(1, "alocId", cusConsLoc.getValue(1, "locId"));
            setLookupShow(true, "approvedLoc", cusConsLoc, 1, "cusConsLoc.locId.loc");
        }else{
        		getMainData().setValue(1, "alocId", 0);
        }
        WebUtil.update(new String[]{getMTName() + "_alocId"});
        // Every line gets the header alocId, overwriting per-line choices. This differs from the
        // header alocId change handler, which keeps lines that are already filled.
        for (int i = 1; i <= consigncdnt.size(); i++) {
            consigncdnt.setValue(i, "alocId", getMainData().getValue(1, "alocId"));
        }
    }
    public void load_contact(){
        // Same contact copy as the salesman handler, but keyed by the customer id and with false
        // as the last argument.
        MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", getMainData().getLong(1,"cusId"), false);
    }
    public void load_shipCode(){
        // Loads the customer's ship-code address into the remarks row, with false as the last
        // argument unlike the ship-code field handler.
        MacBeanUtil.assignShipCode(getEntity().getData("consignremcdn"), "consignremcdn", "cusship", getMainData().getLong(1,"cusId"), false);
    }
    @Override
    public void clearFooter(boolean delProSource) {
    	// After the base clear, lot rows whose line is gone are deleted so no orphan lots remain.
    	super.clearFooter(delProSource);
    	clearSubFooter();
    }
    @Override
    public void clearUnmatchCliFooter() {
	// Same follow-up as clearFooter: lots left without a matching line are removed.
	super.clearUnmatchCliFooter();
	clearSubFooter();
    }
    
    /**
     * Indexes the remaining lines by footerKey, then deletes each lot row whose footerKey is not
     * found. For example, lines keyed A and B with lot rows keyed A, B and C leave only the C lot
     * row to delete.
     */
    public void clearSubFooter() {
        SqlTable cdnt = getMainFooter();
        SqlTable cdntlot = getEntity().getData("consigncdntlot");
        TableStaticIndexAdapter footerStaticIndex = new TableStaticIndexAdapter(cdnt) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "footerKey");
            }
        };
        // The index must be built before the delete adapter runs, because condition() seeks in it
        // for each lot row.
        footerStaticIndex.action();
        //delete lotno records
        TableDeleteAdapter delete = new TableDeleteAdapter(cdntlot) {
            @Override
            public boolean condition() {
                // seek returns a negative value when no line has this footerKey, which marks the
                // lot row for deletion.
                return footerStaticIndex.seek(src.getString(srcRow, "footerKey")) < 0;
            }
        };
        delete.action();
    }
    
    public void calc_invamt() {
    	// Default path: a changed total also triggers recalculation of the charge/discount rows.
    	calc_invamt(false);
    }
    
    /**
     * Sums line amounts into ttlAmt, adjusts charge/discount rows only if the sum moved, then
     * rebuilds amt from ttlAmt, ttlCharge and ttlDisc.
     */
    public void calc_invamt(boolean notRecalcADISC) {
        // The previous total is kept so charge/discount work is skipped when nothing changed.
        double myOriginalTTLAMT = getMainData().getDouble(1,"ttlAmt"); // original value
        double totalamt = 0;
        SqlTable consigncdnt = getMainFooter();
        for (int i = 1; i <= consigncdnt.size(); i++) {
            // Each line is rounded before summing. For example, 10.004 and 5.006 at two decimals
            // add up to 10.00 + 5.01 = 15.01, not the rounded raw sum 15.01 from 15.010.
            totalamt += MathLib.round(consigncdnt.getDouble(i, "amt"), getAmtDecimal());
        }
        getMainData().setValue(1, "ttlAmt", totalamt);
        
        // Changes of 1e-7 or less count as equal. Otherwise the delegate's calc_update_adisc runs
        // and the discount grid is reloaded, or, when notRecalcADISC is true, calc_adisc only
        // re-sums the existing row amounts.
        if(MathLib.abs(myOriginalTTLAMT-totalamt)>0.0000001){
        	if(!notRecalcADISC) {
        		getCalcDelegate().calc_update_adisc();
        		MacWebUtil.reloadEditTable("discFooter");
        	}else {
        		calc_adisc();
        	}
        }

        // Header amt is ttlAmt plus ttlCharge minus ttlDisc, rounded. For example, 100 + 5 − 10
        // gives 95.
        getMainData().setValue(1,"amt",MathLib.round(totalamt+getMainData().getDouble(1,"ttlCharge")-getMainData().getDouble(1,"ttlDisc"),getAmtDecimal()));
        updateSummaryUI();
    }
    /**
     * Rows whose accId is 0 are ignored. Rows with c_d "charge" add to ttlCharge and all others to
     * ttlDisc. For example, a charge of 5, a discount of 10 and an accountless row of 3 give 5 and
     * 10.
     */
    public void calc_adisc() {
        double ttlCharge = 0;
        double ttlDiscount = 0;
        SqlTable consigncdndisc = getEntity().getData("consigncdndisc");
        for (int i = 1; i <= consigncdndisc.size(); i++) {
            if(consigncdndisc.getLong(i, "accId") != 0){
             if("charge".equals(consigncdndisc.getString(i, "c_d"))) {
                    ttlCharge += consigncdndisc.getDouble(i, "amt");// total charge
                }else{
                    ttlDiscount += consigncdndisc.getDouble(i, "amt");// total discount
                }   
            }
        }
		getMainData().setValue(1, "ttlCharge", ttlCharge);
        getMainData().setValue(1, "ttlDisc", ttlDiscount);
        
		// Only the final amount is rounded. Charge and discount sums are stored as summed.
		getMainData().setValue(1,"amt",MathLib.round(getMainData().getDouble(1,"ttlAmt")+ttlCharge- ttlDiscount,getAmtDecimal()));
		updateSummaryUI();
    }

    /**
     * Refreshes the four header summary fields after any total changes.
     */
    public void updateSummaryUI(){
        WebUtil.update(new String[]{
            "consignmaincdn_ttlAmt",
            "consignmaincdn_ttlCharge",
            "consignmaincdn_ttlDisc",
            "consignmaincdn_amt"
        });
    }

    /**
     * Reloads price and description for one line from the configured origins. reload true forces
     * both, and either reload applies only to lines whose sourceType is "pro".
     */
    public void reload_price_one_pro(boolean reload,SqlTable consigncdnt,int rowIndex) {
		// Both controller variables must be set, because toString is called on them directly.
		String upOrigin = controller.getVariable("upOrigin").toString();
		String descOrigin = controller.getVariable("descOrigin").toString();
		// force reload || check if up or desc should use or not in sys ctrl
		boolean loadUp = consigncdnt.getValueStr(rowIndex, "sourceType").equals("pro") && (reload || (!upOrigin.equals("PRO")));
		// Without forcing, description is reloaded only when descOrigin is neither "PRO" nor
		// "CUSREF".
		boolean loadDesc = consigncdnt.getValueStr(rowIndex, "sourceType").equals("pro") && (reload || (!descOrigin.equals("PRO")&&!descOrigin.equals("CUSREF")));

		if (loadUp||loadDesc){
            SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"),
                MacPriceUtil.buildFooterTable(consigncdnt, rowIndex),upOrigin,descOrigin);
			if(priceList!=null) {
				// The unit price is applied only with a non-zero header rate and when price
				// loading was chosen. The line amount is then recalculated.
				if(getMainData().getDouble(1, "rate")!=0&&loadUp){
					getCalcDelegate().efe_mainfooter_up(false,rowIndex,priceList);
					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
				}
				if(loadDesc){
					getCalcDelegate().efe_mainfooter_desc(rowIndex,priceList);
				}else if(priceList.size()>0){//Dim and Pack
					ProPackUtil.assignPropack(consigncdnt, rowIndex, priceList, 1,this);
				}
			}

			// A null or empty price result clears the line's dimension and packing data.
			if(priceList==null||priceList.size()==0) {
				TradeBeanUtil.clearProPack(consigncdnt,rowIndex);//Dim and Pack
			}

		}

	}

    /**
     * Copies product master data from the lookup result into the given row and new rows, fetches
     * prices in one call when the source type needs origin pricing, recalculates amounts and
     * totals, and optionally clears reference codes.
     */
    public void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable, boolean clearref) {

        long cusId = getMainData().getLong(1, "cusId");
        SqlTable consigncdnt = getMainFooter();

        String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
        String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());

        
        
		// sourceType and loadOutQty of the target row are copied to each added row so all products
		// from one drop share them.
		String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
		boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
        boolean useOrigin = BsFlowUtil.needUseOrigin(getModule(),sourceType);
        int currentIndex = rowIndex;
        List<Integer> rowIndexs = ListLib.newList();
        // Row 1 of the result fills the given row, and each later product gets a new grid row. If
        // addRow is refused, that product is skipped. For example, three products dropped on row 4
        // fill row 4 and two new rows.
        for (int i = 1; i <= proList.size(); i++) {
              //Add New Row leave first row to onAdd()
            if (i != 1) {//if drop multi doc, add rows
            	boolean flag = getTableModel("consigncdnt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if(!flag) {
                    continue;
                }
                currentIndex = eTable.getNewIndex();
            }
            // Only rows actually filled are collected, so dual units, pricing and amounts cover
            // the same rows.
            rowIndexs.add(currentIndex);

            consigncdnt.setValue(currentIndex, "sourceType", sourceType);
			consigncdnt.setValue(currentIndex, "loadOutQty", loadOutQty);
			
            consigncdnt.setValue(currentIndex, "proId", proList.getValue(i, "id"));
            consigncdnt.setValue(currentIndex, "unitId", proList.getValue(i, "salesPro.id.price.id"));
            consigncdnt.setValue(currentIndex, "useLotno", proList.getValue(i, "salesPro.id.proco.useLotno"));
            consigncdnt.setValue(currentIndex, "soleLotno", proList.getValue(i, "salesPro.id.proco.soleLotno"));
            consigncdnt.setValue(currentIndex, "inventoryItem", proList.getValue(i, "salesPro.id.proco.inventoryItem"));
            consigncdnt.setValue(currentIndex, "dualUnitNeed",proList.getValue(i,"salesPro.id.proco.dualUnitNeed"));
            consigncdnt.setValue(currentIndex, "catchWeightNeed",proList.getValue(i,"salesPro.id.proco.catchWeightNeed"));
            consigncdnt.setValue(currentIndex, "catchWeightUnit",proList.getValue(i,"salesPro.id.proco.catchWeightUnit"));

            setLookupShow(true, "approvedSalesPro", proList, i,"");
            setLookupShow(true, "proUnit", proList, i,"salesPro.id.price.unitId.unit.");

            String locName = "salesPro.id.proco.locId.loc.";
            // The line location defaults to the header locId and is replaced by the product's own
            // location only when that is non-zero and its type is in the configured list.
            consigncdnt.setLong(currentIndex, "locId", getMainData().getLong(1, "locId"));
            // The list is wrapped in commas so an exact type id is matched: type 3 is found in
            // ",2,3," but not inside ",13,".
            if (proList.getLong(i, locName+"id") != 0 && ("," + locTypeList.replace(" ", "") + ",").contains("," + proList.getLong(i,locName+"locTypeId") + ",")) {
                consigncdnt.setValue(currentIndex, "locId", proList.getValue(i, locName+"id"));
                setLookupShow(true, locIdLookup, proList, i,locName);
            }

            // A lot value is generated for the new line.
            TradeBeanUtil.generateLOT(currentIndex,consigncdnt);

            // The footer key generated here is what clearSubFooter uses to match lot rows to
            // lines.
            MacUtil.genSubFooterkey(currentIndex, consigncdnt);

            // Lets the table model apply any extra mapped lookup fields for this row.
            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(),currentIndex,proList,i);
        }
        
     	//Dual UOM
		MacBeanUtil.assignDualUnit(getBeId(), consigncdnt, rowIndexs);

        SqlTable priceList = null;
		// Prices are fetched for all filled rows in one call, but only when the source type needs
		// origin pricing.
		if (useOrigin){
			String upOrigin = controller.getVariable("upOrigin").toString();
			String descOrigin = controller.getVariable("descOrigin").toString();
			priceList = MacPriceUtil.multi_get_price(cusId,MacPriceUtil.buildFooterTable(consigncdnt, rowIndexs),upOrigin,descOrigin);
		}

        for(int i:rowIndexs){
			//get price
			if(priceList!=null){
				// With a zero header rate only descriptions are applied. Prices from the list are
				// not used.
				if(getMainData().getDouble(1, "rate")!=0){
					getCalcDelegate().efe_mainfooter_up(true,i,priceList);
				}else{
					getCalcDelegate().efe_mainfooter_desc(i,priceList);
				}
			}

			//calculate amount from unit price
			getCalcDelegate().calc_a_mainfooter_up(i);
		}

        // Totals are rebuilt once after all rows are filled.
        calc_invamt();
		// When clearref is true, reference codes on the filled rows are handled for the customer,
		// date and description origin.
		if(clearref){//Clear Refcode,SaleRefCode
			handleSalesRefcode(getBeId(), cusId,(Date)getMainData().getValue(1, "tDate"),ConvertLib.toString(getVariable("descOrigin")), consigncdnt, rowIndexs);//Clear CusRefcode,SaleRefCode
		}
    }

    /**
     * Appends source discount rows to the charge/discount grid between before and after decorator
     * notices, derives rate-based amounts from ttlAmt, adds a trailing blank row and recomputes
     * totals. Does nothing without the grid or with no source rows.
     */
    private void assign_disc(SqlTable sodisc) {
        SqlTable consigncdndisc = getEntity().getData("consigncdndisc");
        EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");

        if (eTable != null && sodisc != null && sodisc.size() > 0) {
            String accIdLookup = MacWebUtil.getLookupType(eTable, "accId");
            controller.notifyDecorator(ITransactionDecorator.class,
                (decorator, params) -> decorator.beforeAssignDisc((SqlTable) params[0]), new Object[] {sodisc});

            //Add New Row leave first row to onAdd()
            int rowIndex = consigncdndisc.size();
            // rowIndex starts at the last existing row. The first source row reuses it only when
            // it has no account. Otherwise, and for every later source row or an empty grid, a new
            // row is added. A refused addRow skips that source row.
            for (int i = 1; i <= sodisc.size(); i++) {
              //Add New Row leave first row to onAdd()
                if (i != 1 || rowIndex == 0 || consigncdndisc.getLong(rowIndex, "accId") != 0) {
                	boolean flag = getTableModel("consigncdndisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if(!flag) {
                        continue;
                    }
                    rowIndex = eTable.getNewIndex();
                }

                // An account id of 0 leaves accId unset, though the descriptions, type, rate and
                // amount are still copied.
                if(sodisc.getLong(i, "id") != 0){
                    consigncdndisc.setValue(rowIndex, "accId", sodisc.getLong(i, "id"));
                    setLookupShow(true, accIdLookup, sodisc, i, "");
                }

                    consigncdndisc.setValue(rowIndex, "accDesc", sodisc.getValue(i, "accDesc"));
                    consigncdndisc.setValue(rowIndex, "aDesc", sodisc.getValue(i, "desc"));
                    consigncdndisc.setValue(rowIndex, "c_d", sodisc.getValue(i, "c_d"));
                    consigncdndisc.setValue(rowIndex, "discRate", sodisc.getValue(i, "discRate"));

                // A positive discRate derives amt as |ttlAmt| × rate / 100, rounded. For example,
                // ttlAmt −200 at 5 percent gives 10. Otherwise the source amount is copied.
                double discRate = sodisc.getDouble(i,"discRate");
                if(discRate>0) {
                    consigncdndisc.setValue(rowIndex, "amt", MathLib.round(MathLib.abs((getMainData().getDouble(1,"ttlAmt")))*discRate/100, getAmtDecimal()));
                }else {
                    consigncdndisc.setValue(rowIndex, "amt", sodisc.getValue(i, "amt"));
                }
                    // Lets the table model apply any extra mapped lookup fields for this row.
                    getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, sodisc, i);
            }
            //Add New Row leave first row to onAdd()
            getTableModel("consigncdndisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            // After the loop a blank row is added, then the grid is redrawn and totals rebuilt.
            MacWebUtil.reloadEditTable("discFooter");
            calc_adisc();

            controller.notifyDecorator(ITransactionDecorator.class,
                (decorator, params) -> decorator.afterAssignDisc(), null);
        }
    }

    /**
     * Copies delivery and term fields from a source remarks table into the single remarks row and
     * refreshes the remarks fields. Does nothing for a null or empty source.
     */
    private void assign_remarks(SqlTable rem, String remName) {
        SqlTable consignremcdn = getEntity().getData("consignremcdn");

        if (rem != null && rem.size() > 0) {
        	// The type comes from the loading options. Above zero, rows are reordered by serialNo
        	// when that field exists, with true passed only for type 2.
        	int loadRemType = ConvertLib.toInteger(getVariable(getFTName()+"_loadRemType"));// related to loadingOption Popup

            if(loadRemType > 0 && rem.isFieldExist("serialNo"))
            	MacSqlTableLib.changeOrder(rem,"serialNo" , loadRemType == 2);
            // Type 2 copies from the first source row. Any other value, including 0, copies from
            // the last row, rem.size().
            if(loadRemType == 2) {
                consignremcdn.setValue(1, "shipCodeId", rem.getValue(1, "shipCodeId"));
                // The ship-code lookup text is set only when the source carries a shipCodeCode
                // field.
                if(rem.isFieldExist("shipCodeCode"))
                    setLookupShow(false,"salesShipCode",rem,1,"shipCode");
                consignremcdn.setValue(1, "shipAd1", rem.getValue(1, "shipAd1"));
                consignremcdn.setValue(1, "shipAd2", rem.getValue(1, "shipAd2"));
                consignremcdn.setValue(1, "shipAd3", rem.getValue(1, "shipAd3"));
                consignremcdn.setValue(1, "shipAd4", rem.getValue(1, "shipAd4"));
                consignremcdn.setValue(1, "telCountry", rem.getValue(1, "telCountry"));
                consignremcdn.setValue(1, "telArea", rem.getValue(1, "telArea"));
                consignremcdn.setValue(1, "tel", rem.getValue(1, "tel"));
                consignremcdn.setValue(1, "fax", rem.getValue(1, "fax"));
                consignremcdn.setValue(1, "city", rem.getValue(1, "city"));
                consignremcdn.setValue(1, "country", rem.getValue(1, "country"));
                consignremcdn.setValue(1, "zipcode", rem.getValue(1, "zipcode"));
                consignremcdn.setValue(1, "province", rem.getValue(1, "province"));
                consignremcdn.setValue(1, "email", rem.getValue(1, "email"));
                consignremcdn.setValue(1, "gpsLong", rem.getValue(1, "gpsLong"));
                consignremcdn.setValue(1, "gpsLat", rem.getValue(1, "gpsLat"));
                consignremcdn.setValue(1, "recipient", rem.getValue(1, "recipient"));
                consignremcdn.setValue(1, "heading", rem.getValue(1, "heading"));
                consignremcdn.setValue(1, "tradeTerm", rem.getValue(1, "tradeTerm"));
                consignremcdn.setValue(1, "payTerm", rem.getValue(1, "payTerm"));
                consignremcdn.setValue(1, "packing", rem.getValue(1, "packing"));
                consignremcdn.setValue(1, "shipMark", rem.getValue(1, "shipMark"));
                consignremcdn.setValue(1, "remarks", rem.getValue(1, "remarks"));
                consignremcdn.setValue(1, "dest", rem.getValue(1, "dest"));
                // Localized texts are copied after the plain values, from source row 1 into
                // remarks row 1.
                MacBeanUtil.setI18nTextFieldValue(consignremcdn, rem, remName, "consignremcdn", "shipAd1", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(consignremcdn, rem, remName, "consignremcdn", "shipAd2", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(consignremcdn, rem, remName, "consignremcdn", "shipAd3", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(consignremcdn, rem, remName, "consignremcdn", "shipAd4", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(consignremcdn, rem, remName, "heading", "consignremcdn", "heading", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(consignremcdn, rem, remName, "tradeTerm", "consignremcdn", "tradeTerm", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(consignremcdn, rem, remName, "payTerm", "consignremcdn", "payTerm", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(consignremcdn, rem, remName, "packing", "consignremcdn", "packing", 1, 1);
                MacBeanUtil.setI18nTextFieldValue(consignremcdn, rem, remName, "remarks", "consignremcdn", "remarks", 1, 1);
            } else {
                // The same fields as the type-2 branch, taken from the last source row.
                consignremcdn.setValue(1, "shipCodeId", rem.getValue(rem.size(), "shipCodeId"));
                if(rem.isFieldExist("shipCodeCode"))
                    setLookupShow(false,"salesShipCode",rem,rem.size(),"shipCode");
                consignremcdn.setValue(1, "shipAd1", rem.getValue(rem.size(), "shipAd1"));
                consignremcdn.setValue(1, "shipAd2", rem.getValue(rem.size(), "shipAd2"));
                consignremcdn.setValue(1, "shipAd3", rem.getValue(rem.size(), "shipAd3"));
                consignremcdn.setValue(1, "shipAd4", rem.getValue(rem.size(), "shipAd4"));
                consignremcdn.setValue(1, "telCountry", rem.getValue(rem.size(), "telCountry"));
                consignremcdn.setValue(1, "telArea", rem.getValue(rem.size(), "telArea"));
                consignremcdn.setValue(1, "tel", rem.getValue(rem.size(), "tel"));
                consignremcdn.setValue(1, "fax", rem.getValue(rem.size(), "fax"));
                consignremcdn.setValue(1, "city", rem.getValue(rem.size(), "city"));
                consignremcdn.setValue(1, "country", rem.getValue(rem.size(), "country"));
                consignremcdn.setValue(1, "zipcode", rem.getValue(rem.size(), "zipcode"));
                consignremcdn.setValue(1, "province", rem.getValue(rem.size(), "province"));
                consignremcdn.setValue(1, "email", rem.getValue(rem.size(), "email"));
                consignremcdn.setValue(1, "gpsLong", rem.getValue(rem.size(), "gpsLong"));
                consignremcdn.setValue(1, "gpsLat", rem.getValue(rem.size(), "gpsLat"));
                consignremcdn.setValue(1, "recipient", rem.getValue(rem.size(), "recipient"));
                consignremcdn.setValue(1, "heading", rem.getValue(rem.size(), "heading"));
                consignremcdn.setValue(1, "tradeTerm", rem.getValue(rem.size(), "tradeTerm"));
                consignremcdn.setValue(1, "payTerm", rem.getValue(rem.size(), "payTerm"));
                consignremcdn.setValue(1, "packing", rem.getValue(rem.size(), "packing"));
                consignremcdn.setValue(1, "shipMark", rem.getValue(rem.size(), "shipMark"));
                consignremcdn.setValue(1, "remarks", rem.getValue(rem.size(), "remarks"));
                consignremcdn.setValue(1, "dest", rem.getValue(rem.size(), "dest"));
                // Localized texts are copied from the last source row into remarks row 1.
                MacBeanUtil.setI18nTextFieldValue(consignremcdn, rem, remName, "consignremcdn", "shipAd1", 1, rem.size());
                MacBeanUtil.setI18nTextFieldValue(consignremcdn, rem, remName, "consignremcdn", "shipAd2", 1, rem.size());
                MacBeanUtil.setI18nTextFieldValue(consignremcdn, rem, remName, "consignremcdn", "shipAd3", 1, rem.size());
                MacBeanUtil.setI18nTextFieldValue(consignremcdn, rem, remName, "consignremcdn", "shipAd4", 1, rem.size());
                MacBeanUtil.setI18nTextFieldValue(consignremcdn, rem, remName, "heading", "consignremcdn", "heading", 1, rem.size());
                MacBeanUtil.setI18nTextFieldValue(consignremcdn, rem, remName, "tradeTerm", "consignremcdn", "tradeTerm", 1, rem.size());
                MacBeanUtil.setI18nTextFieldValue(consignremcdn, rem, remName, "payTerm", "consignremcdn", "payTerm", 1, rem.size());
                MacBeanUtil.setI18nTextFieldValue(consignremcdn, rem, remName, "packing", "consignremcdn", "packing", 1, rem.size());
                MacBeanUtil.setI18nTextFieldValue(consignremcdn, rem, remName, "remarks", "consignremcdn", "remarks", 1, rem.size());
            }

            // Redraws the remarks fields after the copy.
            WebUtil.update(new String[]{"consignremcdn_shipCodeId",
                                        "consignremcdn_shipAd1",
                                        "consignremcdn_shipAd2",
                                        "consignremcdn_shipAd3",
                                        "consignremcdn_shipAd4",
                                        "consignremcdn_telCountry",
                                        "consignremcdn_telArea",
                                        "consignremcdn_tel",
                                        "consignremcdn_fax",
                                        "consignremcdn_city",
                                        "consignremcdn_country",
                                        "consignremcdn_zipcode",
                                        "consignremcdn_province",
                                        "consignremcdn_email",
                                        "consignremcdn_gpsLong",
                                        "consignremcdn_gpsLat",
                                        "consignremcdn_recipient",
                                        "consignremcdn_heading",
                                        "consignremcdn_tradeTerm",
                                        "consignremcdn_payTerm",
                                        "consignremcdn_packing",
                                        "consignremcdn_shipMark",
                                        "consignremcdn_packing",
                                        "consignremcdn_remarks"});
        }
    }
    
    /**
     * Copies selected source footer rows into the grid from rowIndex onward. The matching source
     * header sets the document header; then prices, lots, locations and totals are filled. Does
     * nothing for an empty result.
     */
    public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult) {
        if (lookupResult != null && lookupResult.size() > 0) {
        	boolean cusEmpty = getMainData().getLong(1, "cusId")==0; // check cus is empty
        	// mainTable and lotnoTable come from view variables. incRow is the mainTable row whose
        	// orderId matches the first lookup row, and that source header drives assign_header.
        	SqlTable mainTable = (SqlTable)getVariable("mainTable");
        	SqlTable lotnoTable = (SqlTable)getVariable("lotnoTable");
        	int incRow = MacSqlTableLib.seek(mainTable, new String[]{"orderId"}, lookupResult, 1);
			String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
			boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
        	assign_header(sourceType,SqlTableLib.copyRow(incRow,mainTable),"");
        	// For QC sources, the first footer row is also applied as header data after the source
        	// header.
        	if(sourceType.equals("qc")) {
        		assign_header(sourceType,SqlTableLib.copyRow(1,lookupResult),"");
        	}
			// load shippCode
			if(cusEmpty){
				load_shipCode();
			}
            
            SqlTable consigncdnt = getMainFooter();
            EditTableModel tableModel = getTableModel("consigncdnt");
            // Points the grid at the target row and redraws it before any new rows are added.
            eTable.setCellRowid(tableModel.getRowId(rowIndex));
            eTable.fireTableRowUpdate(eTable.getCellRowid());

            long headerFlowTypeId = getMainData().getLong(1, "flowTypeId");
            // The flow type of the source header is compared with the header flowTypeId to decide
            // whether price and description come from configured origins or from the source rows.
            long flowTypeId = BsFlowUtil.getFlowTypeId(getModule(),sourceType,SqlTableLib.copyRow(incRow,mainTable),"flowTypeId");
            boolean usePriceOrigin = needUsePriceOrigin(sourceType,headerFlowTypeId,flowTypeId);
            boolean useDescOrigin = needUseDescOrigin(sourceType,headerFlowTypeId,flowTypeId);
            // Set once any loaded row has an empty refCode, so reference codes are handled only
            // when needed.
            boolean nedRefCode = false;
            
            String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
            String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
            String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());

            List<Integer> skipCalcAmtList = ListLib.newList();
            
            //Add New Row leave first row to onAdd()
            int currentIndex = rowIndex;
            List<Integer> rowIndexs = ListLib.newList();
            // Same row scheme as load_pro_code: row 1 fills the given row, later rows are added,
            // and a refused addRow skips that source row.
            for (int i = 1; i <= lookupResult.size(); i++) {
            	if (i != 1) {//if drop multi doc, add rows
                	boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (!flag) {
                        continue;
                    }
                    currentIndex = eTable.getNewIndex();
                }
            	rowIndexs.add(currentIndex);
            	
                getMainFooter().setValue(currentIndex, "sourceType",sourceType);
				getMainFooter().setValue(currentIndex, "loadOutQty",loadOutQty);
                // Each line records its source document, lot and customer so later edits can trace
                // it.
                getMainFooter().setValue(currentIndex, "sourceId",lookupResult.getValue(i, "orderId"));
                getMainFooter().setValue(currentIndex, "sourceLot",lookupResult.getValue(i, "lot"));
                getMainFooter().setValue(currentIndex, "sourceCliId",lookupResult.getValue(i, "cusId"));
                
                // For consignment-order sources the link comes from the row itself. For other
                // sources it is taken from the row's own sourceType/sourceId/sourceLot, only when
                // those fields exist and point to a consignment order.
                if(sourceType.equals("consignCo")) {
                	consigncdnt.setValue(currentIndex, "coId", lookupResult.getValue(i, "orderId"));
                	consigncdnt.setValue(currentIndex, "coLot", lookupResult.getValue(i, "lot"));
                }else if(lookupResult.isFieldExist("sourceType")&&lookupResult.isFieldExist("sourceId")&&lookupResult.isFieldExist("sourceLot")) {
                	String fromSource = lookupResult.getValueStr(i, "sourceType");
                	if(fromSource.equals("consignCo")) {
                		consigncdnt.setValue(currentIndex, "coId", lookupResult.getValue(i, "sourceId"));
                    	consigncdnt.setValue(currentIndex, "coLot", lookupResult.getValue(i, "sourceLot"));
                	}
                }

                consigncdnt.setLong(currentIndex, "proId", lookupResult.getLong(i, "proId"));
                consigncdnt.setValue(currentIndex, "unitId", lookupResult.getValue(i, "unitId"));
                consigncdnt.setValue(currentIndex, "refCode", lookupResult.getValue(i, "refCode"));
                if (!nedRefCode&&StringLib.isEmpty(consigncdnt.getValueStr(currentIndex, "refCode"))) {
                    nedRefCode = true;
                }
                // Quantities are rounded to the module's quantity decimals.
                consigncdnt.setValue(currentIndex, "qty", MathLib.round(lookupResult.getDouble(i, "outQty"),getQtyDecimal()));
                consigncdnt.setLong(currentIndex, "dualUnitId", lookupResult.getLong(i, "dualUnitId"));
                consigncdnt.setValue(currentIndex, "dualQty", MathLib.round(lookupResult.getDouble(i, "outDualQty"),getQtyDecimal()));
                
                // Without origin pricing, price comes from the source row. When coQty equals
                // outQty after rounding, the source up, disc and coAmt are copied exactly and the
                // row is marked to skip recalculation. For example, coQty 10 and outQty 10 keeps
                // coAmt, while outQty 6 recalculates.
                if (!usePriceOrigin){
					getCalcDelegate().efe_mainfooter_up(!useDescOrigin,currentIndex,lookupResult, i,false);
					//efe up could use existing value, so use lookup override to calc actual value
					if (lookupResult.isFieldExist("coQty")
								&& MathLib.round(lookupResult.getDouble(i,"coQty"), getQtyDecimal()) == MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
						consigncdnt.setValue(currentIndex,"up", lookupResult.getValue(i,"up"));
						consigncdnt.setValue(currentIndex,"disc", lookupResult.getValue(i,"disc"));
						consigncdnt.setValue(currentIndex,"amt", lookupResult.getValue(i,"coAmt"));
						skipCalcAmtList.add(currentIndex);
					}
                }else{
					// With origin pricing, only the description is taken from the source row, and
					// only when description origin is not used.
					if(!useDescOrigin) getCalcDelegate().efe_mainfooter_desc(currentIndex,SqlTableLib.copyRow(i,lookupResult));//Cal Desc
                }
				// Same location rule as load_pro_code: the header locId, replaced by the source
				// row's location when it is non-zero and its type is configured.
				consigncdnt.setLong(currentIndex, "locId", getMainData().getLong(1, "locId"));
				if (lookupResult.getLong(i, "locId") != 0 && ("," + locTypeList.replace(" ", "") + ",").contains("," + lookupResult.getLong(i, "locTypeId") + ",")) {
					consigncdnt.setValue(currentIndex, "locId", lookupResult.getValue(i, "locId"));
					setLookupShow(true, locIdLookup, lookupResult, i, "loc");
				}
                consigncdnt.setValue(currentIndex, "useLotno",lookupResult.getValue(i, "useLotno"));
				consigncdnt.setValue(currentIndex, "soleLotno",lookupResult.getValue(i, "soleLotno"));
				consigncdnt.setValue(currentIndex, "inventoryItem",lookupResult.getValue(i, "inventoryItem"));

				//Dual UOM
				if (lookupResult.isFieldExist("dualUnitNeed")) consigncdnt.setValue(currentIndex, "dualUnitNeed",lookupResult.getValue(i, "dualUnitNeed"));
				if (lookupResult.isFieldExist("catchWeightNeed")) consigncdnt.setValue(currentIndex, "catchWeightNeed",lookupResult.getValue(i, "catchWeightNeed"));
				if (lookupResult.isFieldExist("catchWeightUnit")) consigncdnt.setValue(currentIndex, "catchWeightUnit",lookupResult.getValue(i, "catchWeightUnit"));

                // key code lookup
                setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i,"st_");
                // transaction lookup
                setLookupShow(true, getSourceTranLookupType(sourceType), lookupResult, i,"sor");
                // unit lookup
                setLookupShow(true, unitIdLookup, lookupResult, i,"unit");
                // Generate LOT
				TradeBeanUtil.generateLOT(currentIndex,consigncdnt);
                // Generate Footer Key
                MacUtil.genSubFooterkey(currentIndex,consigncdnt);
                //Load LOTNO
            	getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(),currentIndex,lookupResult,i);
                // Lot details from lotnoTable are attached to the line using the source row's
                // footerKey.
                TradeBeanUtil.assignedLotnoInfo(currentIndex,getCalcDelegate(),lookupResult.getValueStr(i, "footerKey"),lotnoTable,eTable);
            }
            
            SqlTable priceList = null;
			// When only one origin applies, the other origin variable is replaced, so
			// multi_get_price receives the same origin for both.
			if (usePriceOrigin||useDescOrigin) {
				String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
				String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
				if (!usePriceOrigin)
					upOrigin = descOrigin;
				else if (!useDescOrigin)
					descOrigin = upOrigin;
	            priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"),MacPriceUtil.buildFooterTable(consigncdnt, rowIndexs),upOrigin,descOrigin);
			}
            
	        for(int i:rowIndexs){
	        	if(priceList != null) {
		        	// Origin prices are applied only with a non-zero header rate. Otherwise, or
		        	// without price origin, only descriptions are applied when description origin
		        	// is used.
		        	if (usePriceOrigin && getMainData().getDouble(1, "rate") != 0){
		                getCalcDelegate().efe_mainfooter_up(useDescOrigin, i, priceList);
					}else if (useDescOrigin) {
						getCalcDelegate().efe_mainfooter_desc(i, priceList);
					}
	        	}
				// Rows with copied source amounts skip recalculation unless TradeUtil.isRecalcUp
				// is set for the entity.
				if(skipCalcAmtList.contains(i)&&!TradeUtil.isRecalcUp(getBeId())) {
					continue;
				}
				getCalcDelegate().calc_a_mainfooter_up(i);
	        }

            // Totals are rebuilt once all rows are in. The grid is fully redrawn only when
            // checkFlowTypeId returns true.
            calc_invamt();
            if(TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"), getModule(), ConvertLib.toString(getVariable("srcModuleNames")), consigncdnt)) {
            	eTable.fireTableDataChanged();
            }
            
            // Reference codes are handled only when some loaded row arrived without one.
            if(nedRefCode) {//Load Refcode,SaleRefCode
				handleSalesRefcode(getBeId(), getMainData().getLong(1, "cusId"),(Date) getMainData().getValue(1, "tDate"),ConvertLib.toString(getVariable("descOrigin")), consigncdnt, rowIndexs);//Load CusRefcode/SaleRefCode
			}
        }
    }

    /**
     * Only for sourceType "oldso": ids are joined with commas and the trailing one is dropped, so
     * ids 5 and 9 give "5,9". The sodisc rows with those ids are then appended to the discount
     * grid.
     */
    public void handleLoadingDisc(String sourceType, SqlTable lookupSourceIdList) {
        if (isIn(sourceType, new String[] {"oldso"}) && lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
            String idList = "";
            for (int i = 1; i <= lookupSourceIdList.size(); i++) {
                idList += lookupSourceIdList.getLong(i, "id") + ",";
            }
            if (idList.length() > 0) {
                SqlTable sodisc = ErpQueryUtil.searchDataByCond("sodisc", " id in ("+idList.substring(0, idList.length()-1) + ")");
                assign_disc(sodisc);
            }
        }
    }

    /**
     * Only for "consignCo" and "aso" sources: the source module's main table and its remTable
     * parameter locate the remarks of the listed ids, which are then copied into the remarks row.
     */
    public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList) {
        if (isIn(sourceType, new String[] {"consignCo","aso"}) && lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
            String idList = "";
            for (int i = 1; i <= lookupSourceIdList.size(); i++) {
                idList += lookupSourceIdList.getLong(i, "id") + ",";
            }
            if (idList.length() > 0) {
                Module module = CawGlobal.getModule(sourceType);
                String mainTableName = module.getMainTable();
                String remName = module.getParam().get("remTable");
                SqlTable remTable = TradeQueryUtil.getRemarks(mainTableName,remName, idList.substring(0, idList.length()-1));
                assign_remarks(remTable,remName);
            }
        }
    }
    
    /**
     * Returns the cached display for the header alocId and reloads it only when the id changed. An
     * alocId of 0 is looked up like any other id when it differs from the cached one.
     */
    public StLookupDto getDefaultALocDto() {
		long locId = getMainData().getLong(1, "alocId");
        if (defaultALocDto.getId() != locId) {
            defaultALocDto = StLookupLib.getDto("approvedLoc", locId);
        }
        return defaultALocDto;
    }
    
    /**
     * Appends raw conditions to param and returns the same object. The other location is excluded
     * in every case. Only a non-zero locId adds the calcCost match, so locId 0 leaves every
     * location type allowed.
     */
    private StParameter setLocParameter(StParameter param, Long locId) {
        param.getAppendConds().add(ErpQueryUtil.simpleCond("#loc#.id != " + locId));
        if(locId != 0)
            param.getAppendConds().add(ErpQueryUtil.simpleCond("and exists (select null from loc as l, locType as m, locType as n where l.id = " + locId + " and l.locTypeId = m.id and #loc#.locTypeId = n.id and m.calcCost = n.calcCost )"));
		return param;
	}
    
	/**
	 * Keeps the customer from before the base assignment. If the source leaves the customer empty
	 * and has asnRefId, that value from the first row becomes the customer. When the customer goes
	 * from empty to set, the default consignment location is loaded.
	 */
	@Override
	public void assign_header(String sourceType,SqlTable lookupList,String lookupType) {
		long oCusId = getMainData().getLong(1, "cusId");
		super.assign_header(sourceType,lookupList,lookupType);
		long cusId = getMainData().getLong(1, "cusId");
		if(cusId==0&&lookupList.isFieldExist("asnRefId")) {
			getMainData().setValue(1, "cusId",lookupList.getValue(1, "asnRefId"));
		}
		cusId = getMainData().getLong(1, "cusId");
		// The default location is loaded only on the change from no customer to a customer, so an
		// existing header alocId is kept when the customer was already set.
		if(oCusId==0&&cusId!=0)load_aloc();
		WebUtil.update((new String[]{getMTName()+"_cusId"}));
	}
	
}
