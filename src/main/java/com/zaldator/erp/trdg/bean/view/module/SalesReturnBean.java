/*
 * Drives the editing screen of one document held as a header row (getMainData, row 1), a line
 * table srett, a charge and discount table sretdisc, a remarks row remsret and a lot table
 * srettlot, building on the base calculation bean's lifecycle hooks. Lookups are narrowed by the
 * header's cusId, curId, tDate and virDeptId. Validation rejects multi-row picks whose rows
 * disagree on flow type, customer, currency or virDeptId. A header change that can invalidate
 * existing lines stores the old value in a view variable and opens a confirmation dialog;
 * dialogCallback either applies the change or restores the old value. Lines come from product
 * lookups (load_pro_code) or source-document lines (assign_footer). They are then priced and
 * recalculated row by row through the calc delegate, and calc_invamt and calc_adisc roll them up
 * into the header ttlAmt, ttlCharge, ttlDisc and amt.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSONObject;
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
import com.zaldator.web.config.DialogObject.DialogStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as the view-scoped managed bean trdgSalesReturn, so one instance, with its accList
 * field and the view variables it sets, serves the user for as long as the same view stays open.
 */
@ManagedBean(name = "trdgSalesReturn")
@ViewScoped
public class SalesReturnBean extends MacCalcModuleBean {
	private final static long serialVersionUID = 1L;

	/**
	 * Key of the view variable holding the srett row touched by the last refCode edit. assign_foot
	 * reads it back through the literal "currentRowIndex", so the constant and that literal must
	 * stay equal.
	 */
	private final static String currentRowIndex = "currentRowIndex";

	/**
	 * Key of the view variable holding the last refCode lookup result, or the table returned by
	 * the tablelookup dialog. It is stored even when that result is null.
	 */
	private final static String currentTable = "currentTable";

	/**
	 * Accounts waiting for later sretdisc rows. getAccountList fills it when an accId is picked
	 * while the ce01_ac app is present, and after the sretdisc_accDesc dialog it is handed to
	 * assignAccount, whose returned list replaces it.
	 */
	List<Long> accList = new ArrayList<>();

	/**
	 * A newly created document gets the same field setup as a refreshed one.
	 */
	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		
		prepareData(action);
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		
		// The setup reruns only when the action carries a true status flag. The flag defaults to
		// false, so a read without it keeps the field states the base class left.
		if(action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			
			prepareData(action);			
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		
		prepareData(action);			
	}
	
	/**
	 * Shared setup for create, read and refresh. It fills the currency symbol, shows the default
	 * location lookup when the header has a location, locks flow type, customer, currency and rate
	 * whenever chkload returns true, and publishes the ISO country list for the view.
	 */
	private void prepareData(ModuleAction action) {
		setCurSym();
		
		// A locId of 0 means the header has no location, and then the approvedLoc display is left
		// untouched.
		if(getMainData().getLong(1, "locId") != 0) {
			
			setLookupShow("approvedLoc", getDefaultLocDto());
		}

		boolean isDisable = chkload();
		
		WebUtil.setDisabled(isDisable, new String[] { 
				getMTName() + "_flowTypeId",
				getMTName() + "_cusId",
				getMTName() + "_curId",
				getMTName() + "_rate"
		});
		// virDeptId is locked only if chkload is true and the business entity also filters source
		// documents by virDeptId; otherwise it stays editable while the other four fields are
		// locked.
		WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(getBeId()), new String[] { 
				getMTName() + "_virDeptId",
		});

		// Only an unlocked header lets enableRateField apply its own rule to the rate field; a
		// locked header leaves rate disabled by the call above.
		if(!isDisable) {
			
			enableRateField();
		}
		
		setVariable("countryList", MacBeanUtil.getISOCountryList());
	}
	
	/**
	 * Charge and discount rows live in sretdisc. The method returns null before an entity exists,
	 * so callers running that early must check for null.
	 */
	@Override
	public SqlTable getADisc() {
		if(getEntity() == null) {
    		return null;
    	}
    	return getEntity().getData("sretdisc");
	}
	
	@Override
	public void footerDefault(String tableName, int rowIndex) {
		// The base class fills its defaults first; the lines below only add to them.
		super.footerDefault(tableName, rowIndex);
		SqlTable footer = getEntity().getData(tableName);
		Long locid = (Long) getMainData().getValue(1,"locId");
		// A new srett row inherits the header locId when one is set. A new sretdisc row starts as
		// a charge, which calc_adisc adds to the total rather than subtracting.
		if ("srett".equals(tableName) && locid != 0) {
			footer.setValue(rowIndex, "locId", locid);
		}else if ("sretdisc".equals(tableName)) {
			footer.setValue(rowIndex, "c_d", "charge");
		}
	}

	@Override
	public void afterFooterDelete(String tableName) {
		super.afterFooterDelete(tableName);
		// Removing a line reruns calc_invamt and removing a charge or discount row reruns
		// calc_adisc, so the header totals drop the deleted amounts at once.
		if ("srett".equals(tableName)) {
			calc_invamt();		
		}else if ("sretdisc".equals(tableName)) {
			calc_adisc();
		}
	}

	@Override
	public boolean footerCellVisible(String tableName, String columnName) {
		// The uc column of srett is hidden whenever getUseLotno is true and shown otherwise; every
		// other cell follows the base rule.
		if ("srett".equals(tableName) && isIn(columnName, new String[] {"uc"})) {
			return getUseLotno() ? false : true;
		}
		return super.footerCellVisible(tableName, columnName);
	}

	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		if ("srett".equals(tableName) && isIn(columnName, new String[] {"reDelivery"})) {
			// reDelivery is editable only on rows that already have a reDeliveryId and whose
			// sourceType is dn or siso. For example, a dn row with reDeliveryId 0 stays read-only,
			// and a pro row stays read-only even with a reDeliveryId.
			if (getMainFooter().getLong(rowIndex,"reDeliveryId") == 0) {
				return false;
			}else if (MacUtil.isIn(getMainFooter().getValueStr(rowIndex,"sourceType"), new String[] {"dn","siso"})) {
				return true;
			}else
				return false;
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	@Override
	public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
		if ("srett".equals(tableName) && isIn(columnName, new String[] {"reDeliveryId"})) {
			// The reDeliveryId cell takes its lookup type from the row's own reDeliveryType, so
			// different rows can open different lookups.
			return getMainFooter().getValueStr(rowIndex,"reDeliveryType");
		}
		return super.getFooterLookupType(tableName, rowIndex, columnName);
	}

	/**
	 * Narrows each lookup before it runs by adding conditions to the parameter's append list,
	 * chosen by component id and lookup type. Header values are applied only when non-zero, so an
	 * empty header widens the search instead of matching id 0.
	 */
	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		
		StParameter param = (StParameter) event.getSource();
		
		String compId = event.getComponentId();
		
		List<FormatCond> appendConds = param.getAppendConds();
		
		if ("dcur".equals(event.getLookupAction().getLookupType())) {
			
			setlookupParameter(param, "dcur");
		}else if ((getMTName() + "_manId").equals(compId)
				&& "salesMan".equals(event.getLookupAction().getLookupType())) {
			
			// The header salesman lookup lists only rows whose hId is the current cusId; with no
			// customer this becomes hId = 0.
			appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId") + ""));
		}else if ("remsret_shipCodeId".equals(compId)
				&& "salesShipCode".equals(event.getLookupAction().getLookupType())) {
			
			// The ship code lookup is limited to the current customer in the same way as the
			// salesman lookup.
			appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId") + ""));
		}else if ("mainFooter".equals(compId)) {
			
			// For mainFooter, approvedSalesPro hides expired products. The single-line source
			// lookups (dnfooter, qcfooter, asofooter, sifooter) filter on prefixed fields, and the
			// multi-document lookups filter on plain header fields.
			int index = event.getLookupAction().getRowIndex();
			String lookupType = event.getLookupAction().getLookupType();

			if ("approvedSalesPro".equals(lookupType)) {
				
				appendConds.add(ErpQueryUtil.simpleCond("expired", "=", "0"));
			}else if (!"multidn".equals(lookupType)
					&& !"multisi".equals(lookupType)
					&& !"multiqc".equals(lookupType)
					&& !"multiaso".equals(lookupType)) {
				
				if ("dnfooter".equals(lookupType)
						|| "qcfooter".equals(lookupType)
						|| "asofooter".equals(lookupType)
						|| "sifooter".equals(lookupType)) {
					
					// The prefix reaches the source document's header through the line's hId. For
					// example, a qcfooter lookup filters on qcfooter.hId.multiqc.tDate.
					String prefix = "dnfooter.hId.multidn.";
					
					if ("qcfooter".equals(lookupType)) {
						prefix = "qcfooter.hId.multiqc.";
					}else if ("asofooter".equals(lookupType)) {
						prefix = "asofooter.hId.multiaso.";
					}else if ("sifooter".equals(lookupType)) {
						prefix = "sifooter.hId.multisi.";
					}
					
					// When the row already names a source document, only lines of that document
					// are offered.
					if(getMainFooter().getLong(index, "sourceId") != 0) {
						
						appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainFooter().getLong(index, "sourceId") + ""));
					}
					
					// Source documents dated after this document's tDate are excluded.
					appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=",  DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
					
					// dnfooter and sifooter match the customer through the in-list from
					// getGpCoData on the prefixed cusId. asofooter matches the prefixed asnRefType
					// cus and asnRefId, and qcfooter matches the same fields without a prefix.
					if(!"dnfooter".equals(lookupType)
							&& !"sifooter".equals(lookupType)) {
						
						if ("asofooter".equals(lookupType)) {
							
							appendConds.add(ErpQueryUtil.simpleCond(prefix + "asnRefType", "=", "cus"));
							
							long co = getMainData().getLong(1, "cusId");
							
							if(co != 0) {
								appendConds.add(ErpQueryUtil.simpleCond(prefix + "asnRefId", "=", co + ""));
							}
							
							long cur = getMainData().getLong(1, "curId");
							
							if(cur != 0) {
								appendConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", cur + ""));
							}
							
							// Only asofooter lines with negative qty are offered. assign_footer
							// later negates outQty for sourceType aso.
							appendConds.add(ErpQueryUtil.simpleCond("asofooter.qty", "<", "0"));
						}else if("qcfooter".equals(lookupType)) {
							
							appendConds.add(ErpQueryUtil.simpleCond("asnRefType", "=", "cus"));
							
							long co = getMainData().getLong(1, "cusId");
							
							if(co != 0) {
								appendConds.add(ErpQueryUtil.simpleCond("asnRefId", "=", co + ""));
							}
							
							long cur = getMainData().getLong(1, "curId");
							
							if(cur != 0) {
								appendConds.add(ErpQueryUtil.simpleCond("curId", "=", cur + ""));
							}
						}
					}else {
						
						long co = getMainData().getLong(1, "cusId");
						
						if(co != 0) {
							appendConds.add(ErpQueryUtil.simpleCond(prefix + "cusId", "in",  getGpCoData(co)));
						}
						
						long cur = getMainData().getLong(1, "curId");
						
						if(cur != 0) {
							appendConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", cur + ""));
						}
					}
					
					// Source documents are restricted to the header virDeptId only when the entity
					// filters by virDeptId and a department is chosen.
					long virDeptId = getMainData().getLong(1, "virDeptId");
					if(TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
						
						appendConds.add(ErpQueryUtil.simpleCond(prefix + "virDeptId", "=",  virDeptId + ""));
					}
				}
			}else {
				
				// The multi-document lookups (multidn, multisi, multiaso, multiqc) filter the
				// source header directly: by tDate first, then by customer and currency depending
				// on the type.
				appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=",  DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
				
				if ("multidn".equals(lookupType)
						|| "multisi".equals(lookupType)) {
					
					long co = getMainData().getLong(1, "cusId");
					
					if(co != 0) {
						appendConds.add(ErpQueryUtil.simpleCond("cusId", "in", getGpCoData(co)));
					}
					
					long cur = getMainData().getLong(1, "curId");
					
					if(cur != 0) {
						appendConds.add(ErpQueryUtil.simpleCond("curId", "=", cur + ""));
					}
				}else if ("multiaso".equals(lookupType)) {
					
					appendConds.add(ErpQueryUtil.simpleCond("asnRefType", "=", "cus"));
					
					long co = getMainData().getLong(1, "cusId");
					
					if(co != 0) {
						appendConds.add(ErpQueryUtil.simpleCond("asnRefId", "=", co + ""));
					}
					
					long cur = getMainData().getLong(1, "curId");
					
					if(cur != 0) {
						appendConds.add(ErpQueryUtil.simpleCond("curId", "=", cur + ""));
					}
				}else if ("multiqc".equals(lookupType)) {
					
					// multiqc is filtered through a subquery: the document id must appear as hId
					// of a qct row with asnRefType cus and, when set, the header's customer as
					// asnRefId and the header's curId.
					StringBuffer cond = new StringBuffer(" #multiqc#.id in (select x.hId from qct x where x.asnRefType = 'cus' ");

					long co = getMainData().getLong(1, "cusId");
					
					if(co != 0) {
						cond.append(" and x.asnRefId = " + co + " ");
					}
				
					long cur = getMainData().getLong(1, "curId");
					
					if(cur != 0) {
						cond.append(" and x.curId = " + cur + " ");
					}
					
					cond.append(")");
					
					appendConds.add(ErpQueryUtil.simpleCond(cond.toString()));
				}
				
				long virDeptId = getMainData().getLong(1, "virDeptId");
				if(TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {

					appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=",  virDeptId + ""));
				}
			}
		}else if ("discFooter".equals(compId)) {
			// In discFooter, nGroupAcc lists only accounts flagged isCorrAccAR within getCoaSetId;
			// on the sretdisc_accId column it is also narrowed by the row's accDesc. A bjm lookup
			// is narrowed by the row's accId.
			String columnName = event.getLookupAction().getFrom();
			int index = event.getLookupAction().getRowIndex();
			if ("nGroupAcc".equals(event.getLookupAction().getLookupType())) {
				appendConds.add(ErpQueryUtil.simpleCond("isCorrAccAR", "=", "1"));
				param.getAppendConds().add(ErpQueryUtil.simpleCond("coaSetId", "=", getCoaSetId() + ""));
				setlookupParameter(param, "nGroupAcc");
				if (columnName.equals("sretdisc_accId")) {
					loadAcctCondFromBjm(param, getADisc().getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
				}
			}else if ("bjm".equals(event.getLookupAction().getLookupType())) {
				setlookupParameter(param, "bjm");
				loadBjmCondFromAcct(param, getADisc().getLong(index, "accId"));
			}
		}else if("mainFooter_proId_lookupType".equals(compId) && "asofooter".equals(event.getLookupAction().getLookupType())) {
			// The proId type chooser for asofooter keeps the same negative-qty rule as the line
			// lookup.
			appendConds.add(ErpQueryUtil.simpleCond("asofooter.qty", "<", "0"));
		}
	}

	/**
	 * Returns false to reject a new value, first adding a message when the rule has one. Values
	 * that no branch settles fall through to the base validation.
	 */
	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		Object value = ve.getNewValue();
		if ((getMTName() + "_rate").equals(component.getId())) {
			// Rate must be strictly positive; 0 and negative values are rejected.
			return ConvertLib.toDouble(value) > 0  ;
		}else if ("remsret_country".equals(component.getId())) {
	    	// An empty country falls through to the base check; any other value must be a known
	    	// country code.
	    	if (!ve.getNewValue().toString().isEmpty()) {
	    		return MacUtil.isCountryCode(ve.getNewValue().toString());
			}
		} else if (component instanceof EditTable) {
			EditTable eTable = (EditTable) ve.getComponent();
			String columnName = eTable.getCellColumnName();
			if ("srett".equals(eTable.getTableName())) {

				if ("disc".equals(columnName)) {
					// disc is a percentage from 0 to 100 inclusive, so 100 passes and 100.5 fails.
					return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
				}else if ("refCode".equals(columnName)) {
					
					// A typed refCode with no lookup match is rejected only when isCusRefCtrl is
					// true. An empty refCode, or one that matched, goes on to the base check.
					if(StringLib.isNotEmpty(ve.getNewValue().toString()) && MacSqlTableLib.isEmptyTable(eTable.getLookupResult())) {
						
						return !isCusRefCtrl();
					}
				}else if (columnName.equals("sourceId") 
							&& isIn(getVarSourceIdLookupType(), new String[] {"multidn","multisi","multiqc","multiaso"})
						|| columnName.equals("proId") 
									&& isIn(getVarProIdLookupType(), new String[] {"dnfooter","sifooter","qcfooter","asofooter"})) {
					// A multi-row pick on sourceId (multi lookups) or proId (footer lookups) must
					// return rows that agree on flow type for the row's sourceType, on customer,
					// on currency and, when the entity filters by it, on virDeptId. The first
					// disagreement found rejects the value with its own message.
					SqlTable porList = eTable.getLookupResult();
					if (porList != null && porList.size() > 0) {
						// Mixed flow types are checked first, so a pick that mixes both flow types
						// and customers reports only the flow type warning.
						if (BsFlowUtil.checkDuplicateFlowType(getModule(), getMainFooter().getValueStr(eTable.getModel().getRowIndex(eTable.getCellRowid()), "sourceType"), porList, "flowTypeId")) {
							MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_core.multipleDoctypeWarning" });
					        return false;
						}else if(columnName.equals("sourceId") 
									&& isIn(getVarSourceIdLookupType(), new String[] {"multidn","multisi"})
								|| columnName.equals("proId") 
									&& isIn(getVarProIdLookupType(), new String[] {"dnfooter","sifooter"})) {
							// dn and si picks check customers with multiGpCoData against the data
							// from loadGpCoData, then require exactly one distinct curId; a null
							// distinct list also fails.
							if (TradeWebUtil.multiGpCoData(porList, "cusId", loadGpCoData())) {
								MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_trdg.multipleCusWarning" });
						        return false;
							}else {
								SqlTable curList = MacSqlTableLib.selectDistinctTable(porList, "curId");
								if (curList == null || curList.size() > 1) {
									MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_trdg.differentCurSO" });
							        return false;
								}
							}
						}else if(columnName.equals("sourceId") 
									&& isIn(getVarSourceIdLookupType(), new String[] {"multiaso"})
								|| columnName.equals("proId") 
									&& isIn(getVarProIdLookupType(), new String[] {"asofooter","qcfooter"})) {
							// aso and qc picks identify the customer by the pair asnRefType and
							// asnRefId. For example, rows with asnRefId 5 and 7 form two distinct
							// pairs and are rejected before currency is checked.
							SqlTable cusList = MacSqlTableLib.selectDistinctTable(porList, new String[] {"asnRefType","asnRefId"});
							if (cusList == null || cusList.size() > 1) {
								MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_trdg.multipleCusWarning" });
						        return false;
							}else {
								SqlTable curList = MacSqlTableLib.selectDistinctTable(porList, "curId");
								if (curList == null || curList.size() > 1) {
									MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_trdg.differentCurSO" });
							        return false;
								}
							}
						}
						// This check runs for every pick type that passed the checks above.
						SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
						
						if(TradeUtil.useVirDeptSourceId(getBeId()) && (virDeptList == null || virDeptList.size() > 1)) {
							
							MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_core.differentVirDept" });
					        return false;
						}
					}
				}
			}
		}
		return super.validateValue(ve);

	}
	
	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		
		String command = vae.getActionCommand();
		
		// Only a saved document (id not 0) can start generation, and only if no maintar row yet
		// refers to it through sretId. Otherwise the existing code is shown with a cannot-continue
		// message.
		if ("btn_genInv".equals(command)) {
			
			long id = getMainData().getLong(1, "id");
			
			if(id == 0) {
				return;
			}
			
			SqlTable si  = ErpQueryUtil.searchDataByCond("maintar", " sretId = " + id);
			
			if(si == null || si.size() == 0) {

				// The user's choice returns through dialogCallback under the name genDocType.
				MacWebUtil.showGenDocTypeDialog(null);
			}else {
				WebUtil.showMessage(
						CawGlobal.getMess("ce01_trdg.invoiceGenerated") + "<br/>" + 
						CawGlobal.getMess("ce01_trdg.invoiceNo") + ":" + si.getString(1, "code") + "<br/>" +
						CawGlobal.getMess("ce01_core.cannotContinue")
						);
			}
		}else if(command.startsWith("add_")) {
			// A command of the form add_A_B passes A and B to addRemark for the remsret table; for
			// example, add_x_y gives x and y.
			String[] splits = command.split("_");
			MacBeanUtil.addRemark(splits[1], getEntity().getData("remsret"), "remsret", splits[2], getBeId());
		}else if(command.equals("getGPS")){
			CawDialog dialog = new CawDialog("/view/erp/core/dialog/gpsSearch", "gpsSearch");
			SqlTable remsret = getEntity().getData("remsret");
			// The search text is province, city and the four localized ship address lines of
			// remsret row 1, separated by single spaces.
			String location = remsret.getString(1, "province") + " " +
							remsret.getString(1, "city") + " " +
							MacUtil.getI18nValueStr(remsret, "remsret", 1, "shipAd1") + " " +
							MacUtil.getI18nValueStr(remsret, "remsret", 1, "shipAd2") + " " +
							MacUtil.getI18nValueStr(remsret, "remsret", 1, "shipAd3") + " " +
							MacUtil.getI18nValueStr(remsret, "remsret", 1, "shipAd4");
			// When only spaces remain, the dialog gets an empty location rather than a string of
			// blanks. The reply comes back as gpsSearch in dialogCallback.
			if (location.replace(" ", "").equals("")) {
				location = "";
			}
			dialog.addParam("location", location);
			dialog.addParam("rowIndex", 1);
			WebUtil.showDialog(dialog);
		}
	}
	
	/**
	 * Reacts to edited header fields and table cells. A header change that could invalidate lines
	 * saves the old value under an old… view variable and, when hasTableData is true, asks first;
	 * the answer is handled in dialogCallback under the same dialog name.
	 */
	@Override
	 public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		String id = component.getId();
		
		if ((getMTName() + "_locId").equals(id)) {

			SqlTable srett = getMainFooter();
			
			// Rows without a location take the new header locId; rows that already have one keep
			// it.
			for(int i = 1; i <= srett.size(); i++) {
				if (srett.getLong(i, "locId") == 0) {
					srett.setValue(i, "locId", getMainData().getValue(1, "locId"));
				}
			}
			setLookupShow("approvedLoc", getDefaultLocDto());

			MacWebUtil.reloadEditTable("mainFooter");
		}else if ((getMTName() + "_manId").equals(id)) {

			MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", (Long)vce.getNewValue(), true);
		}else if ((getMTName() + "_cusId").equals(component.getId())) {
			// The old cusId is kept so that refusing the blackStatus or changeCus dialog can put
			// it back.
			setVariable("oldCusId", (long) vce.getOldValue());
			
			// A customer flagged by efe_check_cli_status must be confirmed in the blackStatus
			// dialog before anything is assigned. The message fills %1 with the customer label and
			// %2 with the customer's code.
			if(ErpQueryUtil.efe_check_cli_status(((LookupField) component).getLookupType(), (Long)vce.getNewValue())) {
			
				StLookupDto dto = getLookupDto((((LookupField) component).getLookupType()), ConvertLib.toLong(vce.getNewValue()));
				WebUtil.askif("blackStatus", null, CawGlobal.getMess("ce01_core.useBlackList").replace("%1", CawGlobal.getMess("ce01_core.cus")).replace("%2", dto.getCode()), "");
			}else {

				// When lines exist, askClearUnmatchCusData asks before lines that do not fit the
				// new customer are cleared; without lines the customer is applied at once.
				if(hasTableData()) {
					
					askClearUnmatchCusData("changeCus");
				}else {
					
					assign_cus();
				}
			}
		}else if ((getMTName() + "_curId").equals(component.getId())) {
			
			// A currency change with existing lines goes through askClearTableExceptPro and the
			// changeCur dialog; with no lines, assign_cur runs at once.
			setVariable("oldCurId", (long) vce.getOldValue());

			if(hasTableData()) {
				
				askClearTableExceptPro("changeCur");
			}else {
				
				assign_cur();
			}
		}else if((getMTName() + "_virDeptId").equals(component.getId())) {
			
			setVariable("oldVirDeptId", (long) vce.getOldValue());

			// A virDeptId change asks first only when the entity filters sources by virDeptId and
			// lines exist; otherwise the flow is rechecked and product prices are reloaded at
			// once.
			if(TradeUtil.useVirDeptSourceId(getBeId()) && hasTableData()) {
				
				askClearTableExceptPro("changeVirDept");
			}else {
				checkBsFlow("virDeptId");
				reload_price_pro();
			}
		}else if ((getMTName() + "_flowTypeId").equals(component.getId())) {
			
			setVariable("oldFlowTypeId", (long) vce.getOldValue());

			// With no lines, a flow type change only reloads the table so that cell rules based on
			// flow type are shown again.
			if(hasTableData()) {
				
				askClearTableExceptPro("changeFlowType");
			}else {
				
				MacWebUtil.reloadEditTable("mainFooter");
			}
		}else if("remsret_shipCodeId".equals(id)) {
			MacBeanUtil.assignShipCode(getEntity().getData("remsret"), "remsret", "cusship", (Long) vce.getNewValue(), true);
		}else if (component instanceof EditTable) {
			EditTable eTable = (EditTable) vce.getComponent();
			String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			// The row index is stored for assign_foot and for the dialogs that load lines later.
			if ("mainFooter".equals(id)) {
				SqlTable srett = getMainFooter();
				setVariable("currentRowIndex", rowIndex);

				if ("proId".equals(columnName)) {
					
					// The row is cleared before it is filled, so values from the previous product
					// or source line do not remain. An emptied proId cell only reruns the totals.
					clearMainFooterInfo(rowIndex);
					
					SqlTable proList = eTable.getLookupResult();
					if(proList != null && proList.size() > 0) {
						
						if(getVarProIdLookupType().equals("approvedSalesPro")) {
							
							load_pro_code(rowIndex, eTable, proList, true);
						}else if(isIn(getVarProIdLookupType(), new String[] {"dnfooter","sifooter","qcfooter","asofooter"})) {
							
							assign_footer(rowIndex, eTable, proList); 
						}
					}else {
						
						calc_invamt();
					}
				}else if ("sourceId".equals(columnName)) {
					
					SqlTable lookupList = eTable.getLookupResult();
					
					if (lookupList != null && lookupList.size() > 0) {
						
						String lookupType = getVarSourceIdLookupType();
						
						if(isIn(lookupType, new String[] {"multidn","multiqc","multiaso","multisi"})) {
							
							// cusEmpty and the flow type are read before assign_header, which can
							// set both. The ship code is then loaded only when the customer came
							// from the source, and the loading dialog is told whether the flow
							// type stayed the same.
							boolean cusEmpty = (getMainData().getLong(1, "cusId") == 0);

							long bsFlowType = getMainData().getLong(1, "flowTypeId");
							assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList, lookupType);
							if(cusEmpty) {				
								load_shipCode();
							}

							clearMainFooterInfo(rowIndex);
							// The pick and the row are kept under FTName-based view variables so
							// the loading option dialog can fill lines after the user answers.
							setVariable(getFTName() + "_sourceId_lookupList", lookupList);
							setVariable(getFTName() + "_rowIndex", rowIndex);
							askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"), (bsFlowType == getMainData().getLong(1, "flowTypeId")));
						}
					}else {
						
						// Clearing the source also clears the sourceLot and sourceCliId columns,
						// which clearMainFooterInfo does not touch here.
						clearMainFooterInfo(rowIndex);
						getMainFooter().setValue(rowIndex, "sourceLot", "");
						getMainFooter().setValue(rowIndex, "sourceCliId", 0);
						
						calc_invamt();
					}
					
				}else if ("refCode".equals(columnName)) {
					
					SqlTable lookupList = eTable.getLookupResult();
					
					setVariable(currentRowIndex, rowIndex);
					setVariable(currentTable, lookupList);
					
					if(MacSqlTableLib.isEmptyTable(lookupList)) {
						
						return;
					}
					
					// A refCode match fills the row only when the row has no product yet and the
					// header has a customer; a match without a proId changes nothing.
					if (getMainFooter().getLong(rowIndex, "proId") != 0
							|| getMainData().getLong(1, "cusId") == 0) {
						return;
					}
					
					long loadProId = lookupList.getLong(1, "proId");
					if (loadProId == 0) {
						return;
					}
					
					// The lookup type depends on the row's sourceType. approvedSalesPro searches
					// the product as of tDate; dnfooter, sifooter and asofooter read the source
					// line through load_footer; any other type leaves the row unchanged.
					String lookupType = getSourceKeyLookupType(srett.getString(rowIndex, "sourceType"));
					
					if (lookupType.equals("approvedSalesPro")) {
						
						SqlTable proList = ErpQueryUtil.searchWsData(getBeId(), lookupType, null, TradeUtil.getProductSearchCond(loadProId, lookupType, getMainData().getValueStr(1, "tDate")), null, null, true, false);

						if (!MacSqlTableLib.isEmptyTable(proList)) {

							load_pro_code(rowIndex, eTable, proList, false);
						}
					}else if (lookupType.equals("dnfooter") || lookupType.equals("sifooter") || lookupType.equals("asofooter")) {
						
						SqlTable proList = load_footer(rowIndex, lookupType, lookupList);
						if (!MacSqlTableLib.isEmptyTable(proList)) {

							assign_footer(rowIndex, eTable, proList); 
						}
					}
				}else if ("unitId".equals(eTable.getCellColumnName())) {
					
					// The price is reloaded only once both product and unit are set.
					// calc_up_byUnit then gets the new and old unit ids before the row amount and
					// totals are recomputed.
					if (srett.getLong(rowIndex, "proId") != 0
							&& srett.getLong(rowIndex, "unitId") != 0) {
						
						reload_price_one_pro(false, srett, rowIndex);
					}

					getCalcDelegate().calc_up_byUnit(rowIndex, ((Long) vce.getNewValue()), ((Long) vce.getOldValue()));
					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
					calc_invamt();
				}else if ("up".equals(eTable.getCellColumnName())) {
					
					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
					calc_invamt();
				}else if ("disc".equals(eTable.getCellColumnName())) {
					
					// The previous disc value goes to calc_a_mainfooter_disc together with the
					// row.
					getCalcDelegate().calc_a_mainfooter_disc(rowIndex, ((Double) vce.getOldValue()));
					
					calc_invamt();
				}else if ("amt".equals(eTable.getCellColumnName())) {
					
					getCalcDelegate().calc_a_mainfooter_amt(rowIndex);
					
					calc_invamt();
				}else if ("qty".equals(eTable.getCellColumnName())) {

					// Product rows try a price reload with reload false, so reload_price_one_pro
					// decides from the origin settings whether anything is fetched.
					if (srett.getLong(rowIndex, "proId") != 0) {
						
						reload_price_one_pro(false, srett, rowIndex);
					}
					
					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
					
					calc_invamt();
				}
			}else if ("discFooter".equals(id)) {
				SqlTable sretdisc = getEntity().getData(tableName);
				if("accId".equals(columnName)) {
					SqlTable accInfo = eTable.getLookupResult();
					if (accInfo != null && accInfo.size() > 0) {
						
						// Without the ce01_ac app, the picked account is written straight to the
						// row. With it, getAccountList handles the pick and returns the list kept
						// in accList for the sretdisc_accDesc dialog.
						if (AppManager.getApp("ce01_ac") == null) {
							
			    			assignAccount(accInfo, eTable, rowIndex, "sretdisc");
						}else {
							accList = MacBeanUtil.getAccountList(getTableModel("sretdisc"), sretdisc, "discFooter", accInfo, eTable, rowIndex, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
	    		    	}
					}else {
						// A cleared account also clears aDesc.
						sretdisc.setValue(rowIndex,"aDesc", "");
					}
				}else if("discRate".equals(columnName)) {
					// The row is recalculated from discRate and then redrawn through its row id.
					getCalcDelegate().calc_a_adisc_discrate(rowIndex);
	    			eTable.fireTableRowUpdate(eTable.getCellRowid());
				}else if("amt".equals(columnName)) {
					getCalcDelegate().calc_a_adisc_amt(rowIndex);
	    			eTable.fireTableRowUpdate(eTable.getCellRowid());
				}else if ("accDesc".equals(eTable.getCellColumnName())) {

					// Typing .. copies accDesc from the previous row (it does nothing on row 1),
					// and // copies it from row 1. The resulting text then drives
					// loadAccIdFromBjm, limited to accounts flagged isCorrAccAR.
					if (vce.getNewValue().equals("..")) {
						if (rowIndex > 1) {
							sretdisc.setValue(rowIndex, "accDesc", sretdisc.getValue(rowIndex - 1, "accDesc"));
						}
					} else if (vce.getNewValue().equals("//")) {
						sretdisc.setValue(rowIndex, "accDesc", sretdisc.getValue(1, "accDesc"));
					}
					
					List<FormatCond> bjmtConds = ListLib.newList();
		    		bjmtConds.add(ErpQueryUtil.simpleCond("bjmt.chaccId.account.isCorrAccAR", "=", "1"));
		    		loadAccIdFromBjm(sretdisc, "discFooter", rowIndex, "accId", "accDesc", getCoaSetId(), bjmtConds, getBeId());
				}
				// Every discFooter edit ends with calc_adisc, including columns that matched no
				// branch above.
				calc_adisc();
			}
		}
	}
	
	/**
	 * Handles each dialog's answer by its name. Header-change dialogs apply the change on YES and
	 * otherwise restore the stored old value; lookup dialogs write their returned rows into the
	 * matching table.
	 */
	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
		
		CawDialog dialog = (CawDialog)vae.getSource();
		
		if("blackStatus".equals(dialog.getDialogName())) {
			
			// Once the flagged customer is accepted, the same path as a normal customer change
			// follows.
			if(dialog.getCloseStatus() == DialogStatus.YES) {
			
				if(hasTableData()) {
					
					askClearUnmatchCusData("changeCus");
				}else {
					
					assign_cus();
				}
			}else {
				// Refusal writes the saved cusId back and redraws the field, so the header and the
				// screen stay in step.
				getMainData().setLong(1, "cusId", (long) getVariable("oldCusId"));
				WebUtil.update(new String[] { getMTName() + "_cusId" });
			}
			
		}else if("changeCus".equals(dialog.getDialogName())) {
			
			if(dialog.getCloseStatus() == DialogStatus.YES) {
			
				// Lines of other customers are removed before the new customer is assigned.
				clearUnmatchCliFooter();
				
				assign_cus();
			}else {
				getMainData().setLong(1, "cusId", (long) getVariable("oldCusId"));
				WebUtil.update(new String[] { getMTName() + "_cusId" });
			}
		}else if("changeCur".equals(dialog.getDialogName())) {
			
			if(dialog.getCloseStatus() == DialogStatus.YES) {
			
				// All lines are cleared through clearFooter(false), which also trims srettlot,
				// before the currency is applied.
				clearFooter(false);
				
				assign_cur();
			}else {
				getMainData().setLong(1, "curId", (long) getVariable("oldCurId"));
				WebUtil.update(new String[] { getMTName() + "_curId" });
			}
		}else if("changeVirDept".equals(dialog.getDialogName())) {
			
			if(dialog.getCloseStatus() == DialogStatus.YES) {
			
				clearFooter(false);
				checkBsFlow("virDeptId");
			}else {
				getMainData().setLong(1, "virDeptId", (long) getVariable("oldVirDeptId"));
				WebUtil.update(new String[] { getMTName() + "_virDeptId" });
			}
		}else if("changeFlowType".equals(dialog.getDialogName())) {
			if(dialog.getCloseStatus() == DialogStatus.YES) {
			
				long flowTypeId = getMainData().getLong(1, "flowTypeId");
				
				// With flow type 0, clearFooter(false) is used. Otherwise clearFooter() is used
				// only when the flow's source module names are known and do not contain pro^v^.
				if(flowTypeId == 0) {
					
					clearFooter(false);
				}else {
					String srcModules = MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule());

					if (!StringLib.isEmpty(srcModules) && !srcModules.contains("pro^v^")) {
						
						clearFooter();
					}else {
						
						clearFooter(false);
					}
				}
			}else {
				getMainData().setLong(1, "flowTypeId", (long) getVariable("oldFlowTypeId"));
				WebUtil.update(new String[] { getMTName() + "_flowTypeId" });
			}
		}else if("tablelookup".equals(dialog.getDialogName())) {

			// The row comes from browseDataParam's rowIndex and defaults to 1; the from key tells
			// which field opened the lookup.
			Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
			int rowIndex = 1;
			if (params != null && params.containsKey("rowIndex")) {
				rowIndex = ConvertLib.toInteger(params.get("rowIndex"));
			}
			
			SqlTable lookupResult = null;
			
			Map<String,Object> retMap = (Map<String,Object>)dialog.getReturn().getResult();
			
			if (retMap != null) {
				lookupResult = (SqlTable)retMap.get("data");
			}
			
			setVariable(currentTable, lookupResult);
			
			if (params != null && params.containsKey("from")) {
				// A confirmed, non-empty refCode pick is written to the lines as dnfooter data
				// through assign_foot.
				if (params.get("from").equals("srett_refCode")) {
					if (dialog.getCloseStatus() == DialogStatus.OK && lookupResult != null) {
						if (lookupResult.size() > 0) {
							EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
							assign_foot(lookupResult, "dnfooter");
							MacWebUtil.partialUpdateEditTable(eTable);
						}
					}
				}else if (params.get("from").equals("sretdisc_accDesc")) {
					if (dialog.getCloseStatus() == DialogStatus.OK) {
						loadBjmFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accDesc");
					}
					// Accounts left in accList are assigned starting at the row after the dialog's
					// row, and the returned list replaces accList.
					if(accList != null && !accList.isEmpty()) {
						SqlTable sretdisc = getEntity().getData("sretdisc");
						accList = MacBeanUtil.assignAccount(sretdisc, "discFooter", rowIndex + 1, accList, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
					}
					MacWebUtil.reloadEditTable("discFooter");
				}else if (params.get("from").equals("sretdisc_accId")) {
					if (dialog.getCloseStatus() == DialogStatus.OK) {
						// Only the rows that loadAcctIdFromDialog reports as changed are redrawn,
						// followed by one partial table update.
						List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accId", "aDesc");
    		        	EditTable eTable = (EditTable)WebUtil.findComponent("discFooter");
	    		        for (int i : updatedRowIndexes) {
	    		        	eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
	    				}
			            MacWebUtil.partialUpdateEditTable(eTable);
					}
				}
			}
		}else if(dialog.getDialogName().startsWith("remsret_")) {
		
			if(dialog.getCloseStatus() == DialogStatus.OK) {
				
				// Remark dialogs are named after remsret fields, and only an OK answer loads the
				// result into remsret.
				MacBeanUtil.loadRemark(getEntity().getData("remsret"), dialog.getDialogName(), dialog.getReturn().getResult());
			}
		}else if(dialog.getDialogName().equals("genDocType")) {

			if(dialog.getCloseStatus() == DialogStatus.OK) {
		    	
		    	// Maps each table of this document to its counterpart in the generated document.
		    	// The generated header and its art lines point back through sretId, which is the
		    	// field btn_genInv checks before allowing generation.
		    	Map<String, String> subTables = new HashMap<>();
		    	subTables.put("srett", "art");
		    	subTables.put("remsret", "remtar");
		    	subTables.put("sretdisc", "sidisc");
		    	subTables.put(getMTName() + "_white", "maintar_white");
		    	subTables.put(getMTName() + "_black", "maintar_black");
		    	subTables.put(getMTName() + "_beshare", "maintar_beshare");
		    	
			    JSONObject result = (JSONObject)dialog.getReturn().getResult();
			    
			    // A dialog that returns no options still generates, using only the three reference
			    // fields set below.
			    if (result == null) {
			        result = new JSONObject();
			    }
		    	
		    	result.put("toRefField", "sretId");
		    	result.put("toMainFooter", "art");
		    	result.put("toMainFooterRefField", "sretId");
		    	
		    	MacBeanUtil.xEditorGenYEditor(getModule(), getMainData().getLong(1, "id"), "siso", subTables, result.toJSONString());
			}
		} else if(!dialog.getDialogName().equals(getFTName() + "_proId_dnfooter")
				&& !dialog.getDialogName().equals(getFTName() + "_proId_qcfooter")
				&& !dialog.getDialogName().equals(getFTName() + "_proId_asofooter")
				&& !dialog.getDialogName().equals(getFTName() + "_proId_sifooter")){
			
			// Only a YES answer from gpsSearch writes the returned address into the remsret shipAd
			// fields of row 1 and redraws fpRemarks.
			if ("gpsSearch".equals(dialog.getDialogName()) && DialogStatus.YES.equals(dialog.getCloseStatus())) {
				HashMap<String, Object> hm = (HashMap<String, Object>) dialog.getCloseObject();
				
				MacBeanUtil.assignGpsSearch(getEntity().getData("remsret"), "remsret", 1, "shipAd", hm);
				WebUtil.update(new String[] { "fpRemarks" });
			}
			
		}else {
			
			// This branch handles the four FTName_proId footer dialogs. On OK, the returned lines
			// are written from the row saved under FTName_rowIndex, and udf updates for proId run.
			if(dialog.getCloseStatus() == DialogStatus.OK) {
				
				Map<String,Object> retMap = (Map<String,Object>)dialog.getReturn().getResult();
	    		SqlTable lookupResult = (SqlTable)retMap.get("data");
		    	if (lookupResult != null && lookupResult.size() > 0) {
		    		EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
		    		assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")), eTable, lookupResult);
		    		MacWebUtil.runUdfUpdate(eTable, "proId", this.getModuleController());
		    		MacWebUtil.partialUpdateEditTable(eTable);
		    	}
			}
			
    		// Discounts and remarks are loaded according to the FTName_loadDisc and
    		// FTName_loadRemarks flags and the stored tables, whatever the dialog's close status.
    		if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadDisc")) 
    				&& getVariable("discTable") != null) {
    			assign_disc((SqlTable) getVariable("discTable"));
    		}
    		if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadRemarks")) 
    				&& getVariable("remTable") != null 
    				&& getVariable("remTableName") != null) {
    			assign_remarks((SqlTable) getVariable("remTable"), (String)getVariable("remTableName"));
    		}
		}
	 }
	
	/**
	 * Copies the customer's data into the header and remsret, then rechecks the business flow
	 * against the new cusId.
	 */
	public void assign_cus() {
	
		MacBeanUtil.assignCus(getMainData(), getMTName(), getEntity().getData("remsret"), "remsret", getMainData().getLong(1, "cusId"));

		checkBsFlow("cusId");
	}
	
	/**
	 * Fills the contact fields from the header customer; the false argument differs from the manId
	 * change, which passes true.
	 */
	public void load_contact() {
		MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", getMainData().getLong(1, "cusId"), false);
	}
	
	/**
	 * Fills the ship code fields in remsret from the header customer.
	 */
	public void load_shipCode() {
		MacBeanUtil.assignShipCode(getEntity().getData("remsret"), "remsret", "cusship", getMainData().getLong(1, "cusId"), false);
	}
	
	@Override
	public void clearFooter() {
		// Clearing every line also empties srettlot.
		super.clearFooter();
		getEntity().getData("srettlot").clear();
	}
	
	@Override
	public void clearFooter(boolean delProSource) {
		// After the lines are cleared, clearSubFooter removes the lot rows of removed lines.
		super.clearFooter(delProSource);
		clearSubFooter();
	}
	
	@Override
	public void clearUnmatchCliFooter() {
		super.clearUnmatchCliFooter();
		clearSubFooter();
	}
	
	/**
	 * Keeps srettlot in step with srett. It indexes srett by footerKey, then deletes each srettlot
	 * row whose footerKey the index cannot find (seek below 0). For example, lines keyed A and B
	 * with lot rows keyed A and C leave only the A lot row.
	 */
	public void clearSubFooter() {
		SqlTable sret = getMainFooter();
		SqlTable srettlot = getEntity().getData("srettlot");

		TableStaticIndexAdapter footerStaticIndex = new TableStaticIndexAdapter(sret) {
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "footerKey");
			}
		};
		// The index must be built before the delete pass runs, because the delete condition seeks
		// into it.
		footerStaticIndex.action();
		
		 TableDeleteAdapter delete = new TableDeleteAdapter(srettlot) {
			 
			 @Override
			public boolean condition() {
				return footerStaticIndex.seek(src.getString(srcRow, "footerKey")) < 0;
			}
		 };
		 
		 delete.action();
	}
	
	@Override
	public void calc_invamt() {
		// Callers without an argument let the charge and discount rows be refreshed through the
		// calc delegate.
		calc_invamt(false);
	}
	
	/**
	 * Sums line amounts into ttlAmt, rounding each one to getAmtDecimal first. For example, 10.004
	 * and 5.006 at 2 decimals give 10.00 + 5.01 = 15.01.
	 */
	public void calc_invamt(boolean notRecalcADISC) {
		double myOriginalTTLAMT = getMainData().getDouble(1, "ttlAmt");
		double totalamt = 0;
		SqlTable srett = getMainFooter();
		for (int i = 1; i <= srett.size(); i++) {
			totalamt += MathLib.round(srett.getDouble(i, "amt"), getAmtDecimal());
		}
		getMainData().setValue(1, "ttlAmt", totalamt);
		// Charge and discount rows are refreshed only when ttlAmt moved by more than 1e-7: through
		// calc_update_adisc and a table reload by default, or through calc_adisc alone when
		// notRecalcADISC is true.
		if (MathLib.abs(myOriginalTTLAMT - totalamt) > 0.0000001) {
			if (!notRecalcADISC) {
				getCalcDelegate().calc_update_adisc();
				
				MacWebUtil.reloadEditTable("discFooter");
			}else
				calc_adisc();
		}

		// amt is computed after that refresh, so it uses the updated ttlCharge and ttlDisc; for
		// example, 15.01 + 2 - 1 gives 16.01.
		getMainData().setValue(1, "amt", MathLib.round(totalamt + getMainData().getDouble(1, "ttlCharge") - getMainData().getDouble(1, "ttlDisc"), getAmtDecimal()));
		
		updateSummaryUI();
	}
	
	/**
	 * Rows without an accId are ignored. c_d charge adds to ttlCharge and any other c_d value adds
	 * to ttlDisc. Amounts are summed unrounded and only amt is rounded; for example, ttlAmt 100
	 * with a charge of 20 and a discount of 5 gives amt 115.
	 */
	@Override
	public void calc_adisc() {
		
		double ttlCharge = 0;
		double ttlDiscount = 0;
		SqlTable sretdisc = getEntity().getData("sretdisc");
		for (int i = 1; i <= sretdisc.size(); i++) {
			if (sretdisc.getLong(i, "accId") != 0) {
				if("charge".equals(sretdisc.getString(i,"c_d"))) {
    				ttlCharge = ttlCharge + sretdisc.getDouble(i, "amt");
    			}else {
    				ttlDiscount = ttlDiscount + sretdisc.getDouble(i, "amt");
    			}
			}
		}
		getMainData().setValue(1, "ttlCharge", ttlCharge);
		getMainData().setValue(1, "ttlDisc", ttlDiscount);
		getMainData().setValue(1, "amt", MathLib.round(getMainData().getDouble(1, "ttlAmt") + ttlCharge - ttlDiscount, getAmtDecimal()));
		
		updateSummaryUI();
	}

	@Override
	public void reload_price_one_pro(boolean reload, SqlTable srett, int rowIndex) {
		// Both origin variables must be set on the controller, since toString is called on them
		// directly.
		String upOrigin = controller.getVariable("upOrigin").toString();
		String descOrigin = controller.getVariable("descOrigin").toString();

		// Price lookup happens only for rows of sourceType pro, and only when the up origin is not
		// PRO, when the desc origin is neither PRO nor CUSREF, or when reload forces it.
		boolean loadUp = (srett.getValueStr(rowIndex, "sourceType").equals("pro")) && !upOrigin.equals("PRO");
		boolean loadDesc = (srett.getValueStr(rowIndex, "sourceType").equals("pro")) && !descOrigin.equals("PRO") && !descOrigin.equals("CUSREF");
		
		if (reload || loadUp || loadDesc) {
			
			SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"), MacPriceUtil.buildFooterTable(srett, rowIndex), upOrigin, descOrigin);
			if(priceList != null) {
				// The unit price is written only when the rate is non-zero. The description is
				// handled separately, so a zero rate still lets descriptions update.
				if (getMainData().getDouble(1, "rate") != 0 && (reload || loadUp)) {
					getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList);
					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
				}
				if(reload || loadDesc) {
					getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
				}
			}
		}
	}

	/**
	 * Same lookup as the overload above, except that the caller decides loadUp and loadDesc
	 * instead of the row's sourceType and origins.
	 */
	@Override
	public void reload_price_one_pro(boolean reload, SqlTable srett, int rowIndex, boolean loadUp, boolean loadDesc) {
		String upOrigin = controller.getVariable("upOrigin").toString();
		String descOrigin = controller.getVariable("descOrigin").toString();

		if (reload || loadUp || loadDesc) {
			
			SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"), MacPriceUtil.buildFooterTable(srett, rowIndex), upOrigin, descOrigin);
			if(priceList != null) {
				if (getMainData().getDouble(1, "rate") != 0 && (reload || loadUp)) {
					getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList);
					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
				}
				if(reload || loadDesc) {
					getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
				}
			}
		}
	}
	
	public void load_product(int rowIndex, SqlTable lookupData) {
		
		SqlTableLib.printSqlTable(lookupData, null);

		// The row and the table travel as extra dialog parameters, so the answer to loadProduct
		// can find them.
		Map<String, Object> extraParam = new HashMap<>();
		extraParam.put("currentRowIndex", rowIndex);
		extraParam.put("myTable", lookupData);
		askIf("loadProduct", null, null, CawGlobal.getMess("ce01_core.loadProduct"), null, extraParam);
	}
	
	/**
	 * Opens a yes/no dialog under the given name (askIf by default), carrying command as
	 * myCommand. Extra params are merged afterwards, so a myCommand key among them replaces
	 * command.
	 */
	private void askIf(String command, String name, CawDialog.DialogTarget target, String message, String title, Map<String, Object> extraParams) {
	        if (name == null) {
	        	
	            name = "askIf";
	        }

	        CawDialog dialog = CawDialog.createAskif(name, target, message, title);
	        dialog.addParam("myCommand", command);
	        
	        if (extraParams != null 
	        		&& extraParams.size() > 0) {
	        	
	        	dialog.getParams().putAll(extraParams);
	        }
	        WebUtil.showDialog(dialog);
	}
	
	/**
	 * Writes table records into srett, starting at the row stored under currentRowIndex and adding
	 * a new row for each later record; a refused addRow skips that record. Only multiso and
	 * dnfooter set values, and dnfooter copies every field that srett also has.
	 */
	public void assign_foot(SqlTable myTable, String lookupType) {
		int rowIndex = ((Integer)getVariable("currentRowIndex")).intValue();
		EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
		eTable.setCellRowid(getTableModel("srett").getRowId(rowIndex));
		eTable.fireTableRowUpdate(eTable.getCellRowid());
		SqlTable srett = getMainFooter();
		for (int i = 1; i <= myTable.size(); i++) {
			if (i != 1) {
				boolean flag = getTableModel("srett").triggerTableEvent(eTable, TableAction.ActionType.addRow);
				if (!flag)
					continue;
				rowIndex = eTable.getNewIndex();
			}
			if (lookupType.equals("multiso")) {
				getMainFooter().setValue(rowIndex, "soId", myTable.getValue(i, "id"));
				setLookupShow(true, "multiso", myTable, i);
			}else if (lookupType.equals("dnfooter")) {
				for (String key : myTable.getFieldsName()) {
					if (getMainFooter().isFieldExist(key)) {
						getMainFooter().setValue(rowIndex, key, myTable.getValue(i, key));
					}
				}
				// A record without a location falls back to the header locId.
				if (myTable.getLong(i, "locId") == 0) {
					getMainFooter().setValue(rowIndex, "locId", getMainData().getValue(1, "locId"));
				}
				setLookupShow(true, "multiso", myTable, i, "sor");
				setLookupShow(true, "multidn", myTable, i, "dn");
				setLookupShow(true, "approvedSalesPro", myTable, i, "pro");
	            setLookupShow(true, "proUnit", myTable, i, "unit");
				setLookupShow(true, "approvedLoc", myTable, i, "loc");
			}
			// Each filled row gets its lot and sub-footer key before the lookup data is attached
			// through the table model.
			TradeBeanUtil.generateLOT(rowIndex, srett);
			MacUtil.genSubFooterkey(rowIndex, srett);
			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, myTable, i);
		}
		// Totals are recomputed only for dnfooter, the type that brings amounts with it.
		if (lookupType.equals("dnfooter")) {
			calc_invamt();
		}
		MacWebUtil.reloadEditTable("mainFooter");
	}

	/**
	 * Fills srett from product lookup rows, starting at rowIndex and adding rows for later
	 * products. Every new row inherits the first row's sourceType and loadOutQty, and starts with
	 * qty 0. Prices are looked up only when needUseOrigin allows it for the sourceType. When
	 * clearref is true, reference codes are then resolved for all filled rows.
	 */
	public void load_pro_code(int rowIndex, EditTable eTable, SqlTable proList, boolean clearref) {
		long cusId = getMainData().getLong(1, "cusId");
		EditTableModel model = getTableModel("srett");
		SqlTable srett = getMainFooter();
		
		String unitLookup = MacWebUtil.getLookupType(eTable, "unitId");
		String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
		String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
		
		// Pointing the table at the row first makes the later addRow calls insert relative to it.
		eTable.setCellRowid(model.getRowId(rowIndex));
		eTable.fireTableRowUpdate(eTable.getCellRowid());
		
		String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
		boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
		
		boolean useOrigin = BsFlowUtil.needUseOrigin(getModule(), sourceType);
		
		int currentIndex = rowIndex;
		
		// rowIndexs collects the row numbers actually filled, so that dual units, prices and
		// recalculation cover exactly those rows.
		List<Integer> rowIndexs = ListLib.newList();
		
		for (int i = 1; i <= proList.size(); i++) {
			if (i != 1) {
				boolean flag = model.triggerTableEvent(eTable, TableAction.ActionType.addRow);
				if (!flag) {
					continue;
				}
				currentIndex = eTable.getNewIndex();
			}
			
			rowIndexs.add(currentIndex);
			
			srett.setValue(currentIndex, "sourceType", sourceType);
			srett.setValue(currentIndex, "loadOutQty", loadOutQty);
			srett.setValue(currentIndex, "proId", proList.getLong(i, "id"));
			srett.setValue(currentIndex, "unitId", proList.getLong(i, "salesPro.id.price.id"));
			srett.setValue(currentIndex, "bDesc", proList.getString(i, "bDesc"));
			srett.setValue(currentIndex, "dDesc", proList.getString(i, "dDesc"));
            srett.setValue(currentIndex, "useLotno", proList.getValue(i, "salesPro.id.proco.useLotno"));
            srett.setValue(currentIndex, "soleLotno", proList.getValue(i, "salesPro.id.proco.soleLotno"));
            srett.setValue(currentIndex, "inventoryItem", proList.getValue(i, "salesPro.id.proco.inventoryItem"));
            srett.setValue(currentIndex, "dualUnitNeed", proList.getValue(i, "salesPro.id.proco.dualUnitNeed"));
            srett.setValue(currentIndex, "catchWeightNeed", proList.getValue(i, "salesPro.id.proco.catchWeightNeed"));
            srett.setValue(currentIndex, "catchWeightUnit", proList.getValue(i, "salesPro.id.proco.catchWeightUnit"));
			setLookupShow(true, "approvedSalesPro", proList, i, "");
			setLookupShow(true, unitLookup, proList, i, "salesPro.id.price.unitId.unit.");
			srett.setValue(currentIndex, "qty", 0);
			srett.setValue(currentIndex, "dualQty", 0);
			
			// With lot expiry enabled and the column present, expDay 0 gives DateLib.getMaxDate();
			// otherwise the date is tDate plus expDay in expDayUnit.
			if (TradeUtil.checkUseLotnoExpDate(getBeId()) && srett.isFieldExist("lotnoExpDate")) {

				int expDay = (int)proList.getValueNum(i, "salesPro.id.proco.expDay");
				String expDayUnit = proList.getValueStr(i, "salesPro.id.proco.expDayUnit");
				if (expDay == 0) {
					srett.setValue(currentIndex, "lotnoExpDate", DateLib.getMaxDate());
				}else 
					srett.setValue(currentIndex, "lotnoExpDate", DateLib.dateAdd((Date) getMainData().getValue(1, "tDate"), expDay, expDayUnit));
			}
			
			String varName = "salesPro.id.proco.locId.loc.";
			// The header locId is the default. The product's own location replaces it only when
			// its locTypeId is in the comma list from getLocTypeIdList; for example, "3, 7"
			// becomes ",3,7,", which matches locTypeId 7 but not 17.
			srett.setLong(currentIndex, "locId", getMainData().getLong(1,"locId"));
			if (proList.getLong(i, varName + "id") != 0) {
				if (("," + locTypeList.replace(" ", "") + ",").contains("," + proList.getLong(i, varName + "locTypeId") + ",")) {
					srett.setValue(currentIndex, "locId", proList.getValue(i, varName + "id"));
					setLookupShow(true, locIdLookup, proList, i, varName);
				}
			}
			
			MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", getFTName(), "bDesc", currentIndex, i, true);
			MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", getFTName(), "dDesc", currentIndex, i, true);
			
			SqlTable proInfo = proList.genEmptyTable();
			SqlTableLib.copyRow(i, proList, proInfo);
			
			TradeBeanUtil.generateLOT(currentIndex, srett);
			MacUtil.genSubFooterkey(currentIndex, srett);
			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, proList, i);
		}
		
		// Dual units are assigned for all filled rows in one call, after the loop.
		MacBeanUtil.assignDualUnit(getBeId(), srett, rowIndexs);
		
		SqlTable priceList = null;
		
		if(useOrigin) {

			String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
			String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
			
			priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"),
					MacPriceUtil.buildFooterTable(srett, rowIndexs), upOrigin, descOrigin);
		}
		
		for (int i : rowIndexs) {
			
			
			if(priceList != null) {

				// With a non-zero rate, efe_mainfooter_up applies the looked-up price; with rate
				// 0, only efe_mainfooter_desc runs.
				if (getMainData().getDouble(1, "rate") != 0) {

					getCalcDelegate().efe_mainfooter_up(true, i, priceList);
				}else {
					getCalcDelegate().efe_mainfooter_desc(i, priceList);
				}
			}
			
			getCalcDelegate().calc_a_mainfooter_up(i);
			// ctn is set to 1 when it is 0 or negative.
			if(srett.getDouble(i, "ctn") <= 0) {
				srett.setDouble(i, "ctn", 1);
			}
		}
		
		calc_invamt();
		
		if (clearref) {
    		
    		handleSalesRefcode(getBeId(), cusId, (Date) getMainData().getValue(1, "tDate"), ConvertLib.toString(getVariable("descOrigin")), srett, rowIndexs);
		}
	}

	/**
	 * Fills srett from source-document lines, starting at rowIndex and adding rows for later
	 * lines. It copies source references, quantities, prices and locations, then applies an origin
	 * price lookup where the flow requires it, recalculates rows and totals, and resolves missing
	 * reference codes. Nothing happens when lookupResult is null or empty.
	 */
	public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult) {
		if (lookupResult != null && lookupResult.size() > 0) {
			boolean cusEmpty = (getMainData().getLong(1, "cusId") == 0);
			SqlTable mainTable = (SqlTable) getVariable("mainTable");
			SqlTable lotnoTable = (SqlTable) getVariable("lotnoTable");
			// incRow is the mainTable row whose orderId matches the first lookup line. Its header
			// fills the document header, and for sourceType qc the first line itself is applied as
			// well.
			int incRow = MacSqlTableLib.seek(mainTable, new String[] {"orderId"}, lookupResult, 1);
			String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
			boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
			
			assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable) , "");
			
			if (sourceType.equals("qc")) {
				assign_header(sourceType, SqlTableLib.copyRow(1, lookupResult) , "");
			}

			if(cusEmpty) {
				
				load_shipCode();
			}
			
			SqlTable srett = getMainFooter();
			eTable.setCellRowid(getTableModel("srett").getRowId(rowIndex));
			eTable.fireTableRowUpdate(eTable.getCellRowid());
			
			long headerFlowTypeId = getMainData().getLong(1, "flowTypeId");
			// The source's flow type and the header's flow type decide whether the unit price and
			// the description come from the source line or from a fresh price lookup.
			long flowTypeId = BsFlowUtil.getFlowTypeId(getModule(), sourceType, SqlTableLib.copyRow(incRow, mainTable) , "flowTypeId");
			boolean usePriceOrigin = needUsePriceOrigin(sourceType, headerFlowTypeId, flowTypeId);
			boolean useDescOrigin = needUseDescOrigin(sourceType, headerFlowTypeId, flowTypeId);
			boolean nedRefCode = false;
			
			String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
			String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
			String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
			
			int currentIndex = rowIndex;

			List<Integer> rowIndexs = ListLib.newList();
			List<Integer> skipCalcAmtList = ListLib.newList();
			
			for (int i = 1; i <= lookupResult.size(); i++) {
				if (i != 1) {
					boolean flag = getTableModel("srett").triggerTableEvent(eTable, TableAction.ActionType.addRow);
					if (!flag) {
						continue;
					}
					currentIndex = eTable.getNewIndex();
				}
				
				rowIndexs.add(currentIndex);
				
				srett.setValue(currentIndex, "sourceType", sourceType);
				srett.setValue(currentIndex, "loadOutQty", loadOutQty);
				srett.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
				srett.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));
				srett.setValue(currentIndex, "sourceCliId", lookupResult.getValue(i, "cusId"));
				if(MacUtil.isIn(sourceType, new String[] {"dn","siso"})) {
					
					srett.setValue(currentIndex, "qcId", lookupResult.getValue(i, "qcId"));
				}
				srett.setLong(currentIndex, "proId", lookupResult.getLong(i, "st_id"));
				// the source line's product, by which the source's references (fkCheck) find this line, as a generated line has it
				srett.setLong(currentIndex, "pproId", lookupResult.getLong(i, "st_id"));
				srett.setLong(currentIndex, "unitId", lookupResult.getLong(i, "unitId"));
				srett.setLong(currentIndex, "dualUnitId", lookupResult.getLong(i, "dualUnitId"));
				
				// Quantities are rounded to getQtyDecimal. For aso they are negated, so outQty
				// -4.5 becomes qty 4.5.
				if (sourceType.equals("aso")) {
					srett.setValue(currentIndex, "qty", MathLib.round(-lookupResult.getDouble(i, "outQty"), getQtyDecimal()));
					srett.setValue(currentIndex, "dualQty", MathLib.round(-lookupResult.getDouble(i, "outDualQty"), getQtyDecimal()));
				}else {
					srett.setValue(currentIndex, "qty", MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()));
					srett.setValue(currentIndex, "dualQty", MathLib.round(lookupResult.getDouble(i, "outDualQty"), getQtyDecimal()));
				}
				
				// When the source line itself came from oldso, aso or consignCo, reDelivery takes
				// the entity's reDeliverySret setting. oldso and consignCo become the reDelivery
				// reference (oldso also sets soId and soLot), and aso sets asnId and asnLot. A
				// reDelivery reference carried by the source line then replaces the one just set.
				if (lookupResult.isFieldExist("sourceType") && lookupResult.isFieldExist("sourceId") && lookupResult.isFieldExist("sourceLot")) {
					String curSource = lookupResult.getValueStr(i, "sourceType");
					if (MacUtil.isIn(curSource, new String[] {"oldso","aso","consignCo"})) {
						srett.setValue(currentIndex, "reDelivery", TradeUtil.getTradingSettingData(getBeId()).getBoolean(1, "reDeliverySret"));
					}
					
					if (MacUtil.isIn(curSource, new String[] {"oldso","consignCo"})) {
						if (curSource.equals("oldso")) {
							srett.setValue(currentIndex, "soId", lookupResult.getValue(i, "sourceId"));
							srett.setValue(currentIndex, "soLot", lookupResult.getValue(i, "sourceLot"));
						}
						srett.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "sourceType"));
						srett.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "sourceId"));
						srett.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "sourceLot"));
					}else if (curSource.equals("aso")) {
						srett.setValue(currentIndex, "asnId", lookupResult.getValue(i, "sourceId"));
						srett.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "sourceLot"));
					}
					
					if (lookupResult.isFieldExist("reDeliveryType") && lookupResult.isFieldExist("reDeliveryId") && lookupResult.isFieldExist("reDeliveryLot")) {
						String refSource = lookupResult.getValueStr(i, "reDeliveryType");
						if (MacUtil.isIn(refSource, new String[] {"oldso","consignCo"})) {
							if (refSource.equals("oldso")) {
								srett.setValue(currentIndex, "soId", lookupResult.getValue(i, "reDeliveryId"));
								srett.setValue(currentIndex, "soLot", lookupResult.getValue(i, "reDeliveryLot"));
							}
							srett.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "reDeliveryType"));
							srett.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "reDeliveryId"));
							srett.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "reDeliveryLot"));
						}
					}
				}
				
				// Explicit soId and asnId columns override what was derived above. The refType
				// columns are used only when no asnId columns exist.
				if (lookupResult.isFieldExist("soId") && lookupResult.isFieldExist("soLot")) {
					srett.setValue(currentIndex, "soId", lookupResult.getValue(i, "soId"));
					srett.setValue(currentIndex, "soLot", lookupResult.getValue(i, "soLot"));
				}

				if (lookupResult.isFieldExist("asnId") && lookupResult.isFieldExist("asnLot")) {
					srett.setValue(currentIndex, "asnId", lookupResult.getValue(i, "asnId"));
					srett.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "asnLot"));
				}else if (lookupResult.isFieldExist("refType") && lookupResult.isFieldExist("refId") && lookupResult.isFieldExist("refLot")) {
					String refSource = lookupResult.getValueStr(i, "refType");
					if (refSource.equals("aso")) {
						srett.setValue(currentIndex, "asnId", lookupResult.getValue(i, "refId"));
						srett.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "refLot"));
					}else if (MacUtil.isIn(refSource, new String[] {"oldso","consignCo"})) {
						srett.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "refType"));
						srett.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "refId"));
						srett.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "refLot"));
					}
				}
				
				srett.setValue(currentIndex, "cuspono", lookupResult.getValueStr(i, "cuspono"));
				srett.setValue(currentIndex, "refCode", lookupResult.getValue(i, "refCode"));
				
				// The flag turns true at the first row left without a refCode, so
				// handleSalesRefcode runs once for all rows at the end.
				if(!nedRefCode) {
					if(StringLib.isEmpty(srett.getValueStr(currentIndex, "refCode"))) {
						
						nedRefCode = true;
					}
				}
				
				// Without price origin, the source line's price is copied. When dnQty, or asoQty,
				// equals outQty at qty precision, the source up, disc and amount are kept and the
				// row is marked to skip recalculation; for example, dnQty 10 and outQty 10 give
				// amt = dnAmt, and asoAmt is negated.
				if(!usePriceOrigin) {
					getCalcDelegate().efe_mainfooter_up(!useDescOrigin, currentIndex, lookupResult, i, false);
                    
                    if(lookupResult.isFieldExist("dnQty") 
                    		&& MathLib.round(lookupResult.getDouble(i, "dnQty"), getQtyDecimal()) == MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
                    	
                    	getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                    	getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                    	getMainFooter().setValue(currentIndex, "amt", lookupResult.getValue(i, "dnAmt"));
                    	
                    	skipCalcAmtList.add(currentIndex);
                    }else if(lookupResult.isFieldExist("asoQty") 
                    		&& MathLib.round(lookupResult.getDouble(i, "asoQty"), getQtyDecimal()) == MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
                    	getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                    	getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                    	getMainFooter().setValue(currentIndex, "amt", -lookupResult.getDouble(i, "asoAmt"));
                    	
                    	skipCalcAmtList.add(currentIndex);
                    }
				}else if(!useDescOrigin) {
					getCalcDelegate().efe_mainfooter_desc(currentIndex, SqlTableLib.copyRow(i, lookupResult));
				}
				
				// The location follows the same locTypeId rule as in load_pro_code, using the
				// source line's locId and locTypeId.
				srett.setLong(currentIndex, "locId", getMainData().getLong(1, "locId"));
				if (lookupResult.getLong(i, "locId") != 0) {
					if (("," + locTypeList.replace(" ", "") + ",").contains("," + lookupResult.getLong(i, "locTypeId") + ",")) {
						srett.setValue(currentIndex, "locId", lookupResult.getValue(i, "locId"));
						setLookupShow(true, locIdLookup, lookupResult, i, "loc");
					}
				}
				srett.setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
	            srett.setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
	            srett.setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));
				if (lookupResult.isFieldExist("dualUnitNeed")) {
		            srett.setValue(currentIndex, "dualUnitNeed", lookupResult.getValue(i, "dualUnitNeed"));
				}
				if (lookupResult.isFieldExist("catchWeightNeed")) {
		            srett.setValue(currentIndex, "catchWeightNeed", lookupResult.getValue(i, "catchWeightNeed"));
				}
				if (lookupResult.isFieldExist("catchWeightUnit")) {
		            srett.setValue(currentIndex, "catchWeightUnit", lookupResult.getValue(i, "catchWeightUnit"));
				}

				if (TradeUtil.checkUseLotnoExpDate(getBeId()) && srett.isFieldExist("lotnoExpDate")) {

					int expDay = (int)lookupResult.getValueNum(i, "expDay");
					String expDayUnit = lookupResult.getValueStr(i, "expDayUnit");
					if (expDay == 0) {
						srett.setValue(currentIndex, "lotnoExpDate", DateLib.getMaxDate());
					}else 
						srett.setValue(currentIndex, "lotnoExpDate", DateLib.dateAdd((Date) getMainData().getValue(1, "tDate"), expDay, expDayUnit));
				}
				
				setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
				setLookupShow(true, unitIdLookup, lookupResult, i, "unit");
				
				TradeBeanUtil.generateLOT(currentIndex, srett);
				MacUtil.genSubFooterkey(currentIndex, srett);
				getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, lookupResult, i);
				// Lot details are taken from lotnoTable by the source line's footerKey.
				TradeBeanUtil.assignedLotnoInfo(currentIndex, getCalcDelegate(), lookupResult.getValueStr(i, "footerKey"), lotnoTable, eTable);
			}
			
			SqlTable priceList = null;
			
			// A single lookup serves both needs. When only one origin is required, the other
			// origin variable is set to the same value.
			if(usePriceOrigin || useDescOrigin) {

				String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
				String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
				if(!usePriceOrigin) {
					upOrigin = descOrigin;
				}else if(!useDescOrigin) {
					descOrigin = upOrigin;
				}
				
				priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"),
						MacPriceUtil.buildFooterTable(srett, rowIndexs), upOrigin, descOrigin);
			}
			
			for (int i : rowIndexs) {
				
				
				if(priceList != null) {

					if(usePriceOrigin && getMainData().getDouble(1, "rate") != 0) {
						
						getCalcDelegate().efe_mainfooter_up(useDescOrigin, i, priceList);
					}else if(useDescOrigin) {
						getCalcDelegate().efe_mainfooter_desc(i, priceList);
					}
				}
				
				// Rows that kept the source amount skip calc_a_mainfooter_up unless isRecalcUp is
				// set for the entity.
				if (skipCalcAmtList.contains(i) && !TradeUtil.isRecalcUp(getBeId())) {
					continue;
				}
				getCalcDelegate().calc_a_mainfooter_up(i);
			}
			
			calc_invamt();
			
			// A true result from checkFlowTypeId means rows changed, so the whole table is
			// redrawn.
			if(TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"), getModule(), ConvertLib.toString(getVariable("srcModuleNames")), srett)) {
				eTable.fireTableDataChanged();
			}
			
			if (nedRefCode) {
				handleSalesRefcode(getBeId(), getMainData().getLong(1, "cusId"), (Date) getMainData().getValue(1, "tDate"), ConvertLib.toString(getVariable("descOrigin")), srett, rowIndexs);
			}
		}
	}
	
	/**
	 * Appends charge and discount records to sretdisc, announcing the load to decorators before
	 * and after. The method returns without doing anything when the table component is missing or
	 * discTable is empty.
	 */
	private void assign_disc(SqlTable discTable) {
		SqlTable sretdisc = getADisc();
		EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
		if (eTable != null && discTable != null && discTable.size() > 0) {
			String accIdLookup = MacWebUtil.getLookupType(eTable, "accId");
			
			controller.notifyDecorator(ITransactionDecorator.class, (decorator, params) -> decorator.beforeAssignDisc((SqlTable) params[0]), discTable);

			int rowIndex = sretdisc.size();
			// A local set of account ids, separate from the accList field.
			Set<Long> accList = new HashSet<Long>();
			for (int i = 1; i <= discTable.size(); i++) {
				// With loadDiscType 2, a repeated account id is skipped unless its orderId equals
				// the first record's orderId. For example, account 8 in orders 1 and 2, with order
				// 1 first, keeps only the order 1 row.
				if (ConvertLib.toInteger(getVariable(getFTName() + "_loadDiscType")) == 2) {
					if (!accList.contains(discTable.getLong(i, "id"))) {
						accList.add(discTable.getLong(i, "id"));
					}else if (discTable.getLong(i, "orderId") != discTable.getLong(1, "orderId")) {
						continue;
					}
				}
				// A new row is added for every record after the first. The first record also gets
				// a new row when sretdisc is empty or its last row already has an account;
				// otherwise it reuses that last row.
				if (i != 1 || rowIndex == 0 || sretdisc.getLong(rowIndex, "accId") != 0) {
					boolean flag = getTableModel("sretdisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
					if (!flag)
						continue;
					rowIndex = eTable.getNewIndex();
				}
				if (discTable.getLong(i, "id") != 0) {
					sretdisc.setValue(rowIndex, "accId", discTable.getLong(i, "id"));
					setLookupShow(true, accIdLookup, discTable, i, "");
				}
				
				sretdisc.setString(rowIndex, "aDesc", discTable.getString(i, "desc"));
				sretdisc.setString(rowIndex, "accDesc", discTable.getString(i, "accDesc"));
				sretdisc.setValue(rowIndex, "c_d", discTable.getValue(i, "c_d"));
				sretdisc.setValue(rowIndex, "discRate", discTable.getValue(i, "discRate"));
				
				double discRate = discTable.getDouble(i, "discRate");
    			// A positive discRate is applied to the absolute ttlAmt, so ttlAmt -200 at 5
    			// percent gives amt 10.00. Otherwise the source amt is copied.
    			if (discRate > 0) {
    				sretdisc.setValue(rowIndex, "amt", MathLib.round(MathLib.abs(getMainData().getDouble(1, "ttlAmt")) * discRate / 100, getAmtDecimal()));
    			}else {
    				sretdisc.setValue(rowIndex, "amt", discTable.getValue(i, "amt"));
    			}

				getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, discTable, i);
			}
			// A blank row is added after loading, then the table is reloaded and totals are
			// recomputed.
			getTableModel("sretdisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
			MacWebUtil.reloadEditTable("discFooter");
			calc_adisc();

			controller.notifyDecorator(ITransactionDecorator.class, (decorator, params) -> decorator.afterAssignDisc(), null);
		}
	}
	
	/**
	 * Copies ship code, address, contact, heading and remarks from the first remTable row into
	 * remsret row 1, then redraws those fields. The method returns without doing anything when
	 * remTable is empty.
	 */
	private void assign_remarks(SqlTable remTable, String remName) {
		SqlTable remsret = getEntity().getData("remsret");
		if (remTable != null && remTable.size() > 0) {
			
			int loadRemType = ConvertLib.toInteger(getVariable(getFTName() + "_loadRemType"));
			// With loadRemType above 0, the table is reordered by serialNo first, so row 1 follows
			// that order.
			if (loadRemType > 0 && remTable.isFieldExist("serialNo")) {
				MacSqlTableLib.changeOrder(remTable, "serialNo");
			}
			remsret.setValue(1, "shipCodeId", remTable.getValue(1, "shipCodeId"));
			if (remTable.isFieldExist("shipCodeCode")) {
				setLookupShow(false, "salesShipCode", remTable, 1, "shipCode");
			}
			
			remsret.setValue(1, "shipAd1", remTable.getValue(1, "shipAd1"));
			remsret.setValue(1, "shipAd2", remTable.getValue(1, "shipAd2"));
			remsret.setValue(1, "shipAd3", remTable.getValue(1, "shipAd3"));
			remsret.setValue(1, "shipAd4", remTable.getValue(1, "shipAd4"));

			remsret.setValue(1, "telCountry", remTable.getValue(1, "telCountry"));
			remsret.setValue(1, "telArea", remTable.getValue(1, "telArea"));
			remsret.setValue(1, "tel", remTable.getValue(1, "tel"));
			remsret.setValue(1, "fax", remTable.getValue(1, "fax"));
			
			remsret.setValue(1, "email", remTable.getValue(1, "email"));
			
			MacBeanUtil.setI18nTextFieldValue(remsret, remTable, "cusship", "remsret", "shipAd1", 1, 1);
			MacBeanUtil.setI18nTextFieldValue(remsret, remTable, "cusship", "remsret", "shipAd2", 1, 1);
			MacBeanUtil.setI18nTextFieldValue(remsret, remTable, "cusship", "remsret", "shipAd3", 1, 1);
			MacBeanUtil.setI18nTextFieldValue(remsret, remTable, "cusship", "remsret", "shipAd4", 1, 1);
			
			// With loadRemType 2, heading and remarks come from setI18nField1vsN, which gets the
			// whole table and a space separator. Otherwise only the first row's values and
			// translations are used.
			if (loadRemType == 2) {
				MacBeanUtil.setI18nField1vsN(remsret, remTable, remName, "heading", "remsret", "heading", 1, " ", true);
				MacBeanUtil.setI18nField1vsN(remsret, remTable, remName, "remarks", "remsret", "remarks", 1, " ", true);
			}else {
				remsret.setValue(1, "heading", remTable.getValue(1, "heading"));
				remsret.setValue(1, "remarks", remTable.getValue(1, "remarks"));
				MacBeanUtil.setI18nTextFieldValue(remsret, remTable, remName, "heading", "remsret", "heading", 1, 1);
				MacBeanUtil.setI18nTextFieldValue(remsret, remTable, remName, "remarks", "remsret", "remarks", 1, 1);
			}
			
			WebUtil.update(new String[] {
					"remsret_shipCodeId",
					"remsret_shipAd1",
					"remsret_shipAd2",
					"remsret_shipAd3",
					"remsret_shipAd4",
					"remsret_telCountry",
					"remsret_telArea",
					"remsret_tel",
					"remsret_fax",
					"remsret_email",
					"remsret_heading",
					"remsret_remarks"
			});
		}
	}
	
	@Override
	public void handleLoadingDisc(String sourceType, SqlTable lookupSourceIdList) {
		// Only dn, aso and qc sources load discounts here. Their ids are joined into a comma list
		// without the trailing comma (ids 4 and 9 give "4,9") and read from the sourceType +
		// "disc" table.
		if (isIn(sourceType, new String[] {"dn","aso","qc"})) {
			if (lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
				String idList="";
		 		for (int i = 1; i <= lookupSourceIdList.size(); i++) {
		 			idList = idList + lookupSourceIdList.getLong(i, "id") +",";
		 		}
				if (idList.length() > 0) {
					SqlTable discTable = TradeQueryUtil.getDiscTable(sourceType + "disc", idList.substring(0, idList.length() - 1));
					assign_disc(discTable);
				}
			}
		}
	}
	
	@Override
	public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList) {
		// Remarks are read from the remTable named in the source module's parameters and joined to
		// that module's main table, using the same id list as the discounts.
		if (isIn(sourceType, new String[] {"dn","aso","qc"})) {
			if (lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
				String idList="";
		 		for (int i = 1; i <= lookupSourceIdList.size(); i++) {
		 			idList = idList + lookupSourceIdList.getLong(i, "id") +",";
		 		}
				if (idList.length() > 0) {
					Module module = CawGlobal.getModule(sourceType);
					String mainTable = module.getMainTable();
					String remName = module.getParam().get("remTable");
					SqlTable remTable = TradeQueryUtil.getRemarks(mainTable, remName, idList.substring(0, idList.length() - 1));
					assign_remarks(remTable, remName);
				}
			}
		}
	}
	
    /**
     * Redraws the four header total fields after calc_invamt or calc_adisc. The ids carry the
     * fixed mainsret prefix.
     */
    public void updateSummaryUI() {
		// summary bar
    	WebUtil.update(new String[] { "mainsret_ttlAmt", "mainsret_ttlCharge", "mainsret_ttlDisc", "mainsret_amt" });
	}

	@Override
	public void assign_header(String sourceType, SqlTable lookupList, String lookupType) {
		super.assign_header(sourceType, lookupList, lookupType);
		
		// When the header has no customer and the source has an asnRefId column, the customer is
		// taken from asnRefId in its first row. The cusId field is redrawn in every case.
		long cusId = getMainData().getLong(1, "cusId");

		if (cusId == 0
				&& lookupList.isFieldExist("asnRefId")) {
			
			getMainData().setValue(1, "cusId", lookupList.getValue(1, "asnRefId"));
		}
		
		WebUtil.update(new String[] {
				getMTName() + "_cusId"
		});
	}
	
	@Override
	public void clearMainFooterInfo(int rowIndex) {
		// Also resets the four reDelivery columns, which assign_footer may have set from an
		// earlier source line.
		super.clearMainFooterInfo(rowIndex);
		
		getMainFooter().setValue(rowIndex, "reDelivery", false);
		getMainFooter().setValue(rowIndex, "reDeliveryType", "");
		getMainFooter().setValue(rowIndex, "reDeliveryId", 0);
		getMainFooter().setValue(rowIndex, "reDeliveryLot", "");
	}
}
