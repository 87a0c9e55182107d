/*
 * Backs a JSF view that edits one chart-of-accounts set as an editable tree, held in the flat
 * SqlTable accTree. After a record is created, refreshed or read with a true status, prepareData
 * rebuilds the table's columns and buildTree fills it. Account nature rows from the entity's
 * accnatureconfigt data form the top level, and accounts from a web service search go beneath
 * their parents, with missing parents added first by recursion; a path-like sortingCode then fixes
 * the order. Footer panels edit a selected row's classification groups (accGp1 to accGp10) and its
 * access white and black lists, and access edits are cached per row tree_id in accessMap. saveTree
 * passes accTree and accessMap to an EJB on a background thread, and a later afterSaveTree action
 * collects the result through the long-request cache and reports success or failure.
 */
package com.zaldator.erp.core.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.ge.AccessControl;
import com.zaldator.core.share.dto.ge.AccessRightDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.progress.ProgressUtil;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.AccountTreeLocal;
import com.zaldator.erp.core.share.interfaces.local.util.ErpQueryLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.application.WaitAction;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.MessComboOption;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;
import com.zaldator.web.util.ModuleUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.naming.NamingException;

import org.apache.http.HttpResponse;

/**
 * View-scoped, so accTree, accessMap and the view variables live across the requests of one page.
 * Footer callbacks for the table named chacc read and write the accTree row at the same row index.
 */
@ManagedBean(name = "coreAccTree")
@ViewScoped
public class AccountTreeBean extends MacModuleBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Flat table that holds the whole tree, with 1-based rows. tree_id comes from getNextTreeId,
	 * and parentId holds the parent row's tree_id, or 0 for a top-level row. level counts depth
	 * from 0 at the natures, and type is accNature or account for the rows this class builds.
	 */
	private SqlTable accTree = new SqlTable();

	/**
	 * Access-control settings of the account module, loaded once by initAccountAccess.
	 */
	private AccessControl ac;
	private boolean onlyWL = false; // not using all the black list
	private boolean onlyBL = false; // not using all the white list

	/**
	 * Access rights edited in the footer, keyed by the row's tree_id rather than the account id,
	 * so unsaved rows (id 0) can carry them too. showAccessInfo fills it lazily, refreshMapping
	 * updates it, and saveTree hands it to the EJB.
	 */
	private Map<Integer, AccessRightDto> accessMap = new HashMap<>();

	/**
	 * Background save thread. It is transient, so it is left out when the view-scoped bean is
	 * serialized, and checkWaitAction interrupts it if a new save starts while it still runs.
	 */
	private transient Thread waitThread = null;

	/*-------------------------------
	 * Override Method
	 *-------------------------------*/
	@Override
	public void initialized() {
		super.initialized();
		// Module access settings do not depend on the record, so they are pushed into view
		// variables once, when the bean is initialized.
		initAccountAccess();
	}

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		// The tree is first prepared for the freshly created record. A coaSetId request parameter
		// that converts to a value above zero then switches the view to that set and re-renders
		// mainView; zero or less is ignored.
		prepareData(action);
		final Map<String, String> requestParam = FacesUtil.getRequestParamMap();
		if(requestParam != null && requestParam.containsKey("coaSetId") ) {
			final long coaSetId = ConvertLib.toLong(requestParam.get("coaSetId"));
			if(coaSetId > 0) {
				getModuleController().readRecord(coaSetId);
				WebUtil.update(new String[] {"mainView"});
			}
		}
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// The read status defaults to false when absent; unless it is true, accTree keeps its
		// current rows.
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
	 * Rebuilds accTree in three steps: nature rows first, then the accounts of the current set,
	 * then a sort by sortingCode and renumbering. With coaSetId 0 (an unsaved record), only the
	 * sort and renumbering run, on an empty table. initTable must have declared the columns first.
	 * The buildTree action can also call this directly.
	 */
	private void buildTree() {
		accTree.clear();

		if(ConvertLib.toLong(getVariable("coaSetId")) != 0) {
			final SqlTable accnatureconfigt = getEntity().getData("accnatureconfigt");
			if(accnatureconfigt != null && accnatureconfigt.size() > 0) {
				// Each nature becomes a level-0 root with accId 0. Its key is "0-" + itemNo + "-"
				// + code, so itemNo 3 and code A give 0-3-A, and every nature subtree shares the
				// 0- prefix.
				for (int i=1;i<=accnatureconfigt.size();i++) {
					final int newRowIndex = accTree.addRow();
					accTree.setValue(newRowIndex, "id", accnatureconfigt.getValue(i, "id"));
					accTree.setValue(newRowIndex, "accId", 0);
					accTree.setValue(newRowIndex, "code", "");
					accTree.setValue(newRowIndex, "desc", "");
					accTree.setValue(newRowIndex, "helpKey", "");
					accTree.setValue(newRowIndex, "codeDisplay", MacUtil.getI18nValueStr(
							accnatureconfigt, "accnatureconfigt", i, "desc") );
					accTree.setValue(newRowIndex, "tree_id", getNextTreeId());
					accTree.setValue(newRowIndex, "parentId", 0);
					accTree.setValue(newRowIndex, "level", 0);
					accTree.setValue(newRowIndex, "isLeaf", false);
					accTree.setValue(newRowIndex, "expanded", true);
					accTree.setValue(newRowIndex, "loaded", true);
					accTree.setValue(newRowIndex, "type", "accNature");
					accTree.setValue(newRowIndex, "accNatureId", 0);
					accTree.setValue(newRowIndex, "sortingCode", "0-" + accnatureconfigt.getString(i, "itemNo") + "-" + accnatureconfigt.getString(i, "code") );

					if( ! MacUtil.getFlag("ce01_ac")) {// always set to true without the flag
						accTree.setValue(newRowIndex, "isEquityItem", true);
					} else {
						accTree.setValue(newRowIndex, "isEquityItem", accnatureconfigt.getBoolean(i, "equity"));
					}
				}
			}

			// The search is limited to the set whose id is on the main record. upLvlAccId and
			// expired are requested as extra fields, plus i18nField when chacc.desc is
			// multilingual, the same test initTable uses to add the desc_ columns.
			final List<FormatCond> appendConds = new ArrayList<FormatCond>();
			appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=",
					getMainData().getLong(1, "id") + ""));

			final List<String> accExtraFields = new ArrayList<String>();
			accExtraFields.add("upLvlAccId");
			accExtraFields.add("expired");
			final boolean useI18n = WebUtil.isUseI18n("chacc", "desc");
			if(useI18n) {
				accExtraFields.add("i18nField");
			}

			final Map<String, Object> extraParams = new HashMap<>();
			extraParams.put("notUpdateAccDesc", true);
			final SqlTable chacc = ErpQueryUtil.searchWsData(
					getBeId(), "account", accExtraFields, appendConds, extraParams,
					true);
			if(chacc != null && chacc.size() > 0) {
				// This order only affects the insertion sequence; the final display order comes
				// from sortingCode.
				MacSqlTableLib.changeOrder(chacc, new String[] {"accNatureId", "accLvl", "upLvlAccId", "code"});
				for (int i=1; i<=chacc.size(); i++) {
					// Progress runs from 5 toward 95 in integer steps. With 10 accounts, row 1
					// reports 5 and row 10 reports 5 + 9*90/10 = 86.
					ProgressUtil.updateProcessStatus(5 + ((i-1)*90/chacc.size()), CawGlobal.getMess("core.refresh"));
					// A nature id of 0 makes getParentRowIndex match account rows only, so this
					// tests whether this very account is already in accTree.
					if(getParentRowIndex(0, chacc.getLong(i, "id")) > 0) {
						continue; // already appended as the parent of an earlier account
					}
					checkOrAppendToAccTree(chacc, i, useI18n);
				}
			}
		}

		// Whatever positions the rows were inserted at, their shown order is set here by
		// sortingCode. itemNo then records each position left-padded to 6 characters, so row 12
		// becomes "    12". modified is reset so that only later edits count as changes.
		MacSqlTableLib.changeOrder(accTree, new String[] {"sortingCode"}, true);
		if(accTree != null && accTree.size() > 0) {
			for (int i=1;i<=accTree.size();i++) {
				accTree.setValue(i, "itemNo", StringLib.padl(i + "", 6, ' '));
				accTree.setValue(i, "modified", false);
			}
		}
		MacWebUtil.reloadEditTable("accTree");
	}

	/**
	 * Decides editability per cell of the chacc footer, reading the accTree row at the same index.
	 * A saved row (id not 0) cannot change its code, and nature rows allow no column at all. The
	 * account-type flags follow MacUtil.isAccTypeDisable, and any column not handled here falls
	 * through to the parent class.
	 */
	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		if( "chacc".equals(tableName) ) {
			if("code".equals(columnName) && (accTree.getLong(rowIndex, "id") != 0) ) {
				return false;
			}

			if(accTree.getString(rowIndex, "type").equals("accNature") ) {
				return false;
			}

			if("bankAcc".equals(columnName)) {
				return (!MacUtil.isAccTypeDisable(accTree, rowIndex, columnName));
			} else if("cashAcc".equals(columnName)) {
				return (!MacUtil.isAccTypeDisable(accTree, rowIndex, columnName));
			} else if("profitLoss".equals(columnName)) {
				// profitLoss also requires isEquityItem. Nature rows get that flag from their
				// equity setting, or always true without the ce01_ac flag, and accounts inherit it
				// from their parent.
				return (accTree.getBoolean(rowIndex, "isEquityItem") &&
						!MacUtil.isAccTypeDisable(accTree, rowIndex, columnName));
			} else if("adjExAcc".equals(columnName)) {
				return (!MacUtil.isAccTypeDisable(accTree, rowIndex, columnName));
			} else if("curId".equals(columnName)) {
				return (!MacUtil.isAccTypeDisable(accTree, rowIndex, columnName));
			} else if("needReval".equals(columnName)) {
				return (!MacUtil.isAccTypeDisable(accTree, rowIndex, columnName));
			} else if("isCorrAccAR".equals(columnName) || "isCorrAccAP".equals(columnName)) {
				return (!MacUtil.isAccTypeDisable(accTree, rowIndex, columnName));
			} else if("openAccId".equals(columnName)) {
				// openAccId is editable only when the row's nature has closingStockType set and
				// the row is neither profitLoss nor adjExAcc. updateAcccountSetting resets
				// openAccId whenever either flag changes. If no nature matches the row, the parent
				// class decides.
				final long accNatureId = accTree.getLong(rowIndex, "accNatureId");
				final SqlTable accnatureconfigt = getEntity().getData("accnatureconfigt");
				for (int i=1;i<=accnatureconfigt.size();i++) {
					 if(accnatureconfigt.getLong(i, "id") == accNatureId) {
						 return (accnatureconfigt.getBoolean(i, "closingStockType") &&
								 !accTree.getBoolean(rowIndex, "profitLoss") &&
								 !accTree.getBoolean(rowIndex, "adjExAcc"));
					 }
				}
			}
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	@Override
	public boolean beforeFooterAddRow(String tableName, int rowIndex) {
		// Clears old messages. Then, before a row is added under a saved leaf account, calls
		// chkChaccReplaceNeed for that account's id and posts any non-empty text it returns. The
		// add itself is not blocked here; the result always comes from the parent class.
		MessageUtil.clearMessage();
		if( "chacc".equals(tableName) ) {
			final String type = accTree.getString(rowIndex, "type");
			if( "account".equals(type) && (accTree.getLong(rowIndex, "id") > 0) && accTree.getBoolean(rowIndex, "isLeaf") ) {
				final ErpQueryLocal ejb = MacEJBLib.getQueryEJB();
				if(ejb != null) {
					final String chkInfo = ejb.chkChaccReplaceNeed(0, accTree.getLong(rowIndex, "id"));
					if( !chkInfo.isEmpty() ) {
						MessageUtil.postMessage(chkInfo, false, true);
					}
				}
			}
		}
		return super.beforeFooterAddRow(tableName, rowIndex);
	}

	@Override
	public boolean beforeFooterDelete(String tableName, int rowIndex) {
		// Nature rows can never be deleted; every other row defers to the parent class.
		if( "chacc".equals(tableName) ) {
			final String type = accTree.getString(rowIndex, "type");
			if( "accNature".equals(type) ) {
				return false;
			}
		}
		return super.beforeFooterDelete(tableName, rowIndex);
	}

	@Override
	public List<OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {
		if( "chacc".equals(tableName) ) {
			if(columnName.equals("direction")) {
				// For nature rows, the direction combo offers a single "--" option with an empty
				// value, so no direction can be picked for them.
				if( "accNature".equals( accTree.getString(rowIndex, "type") ) ) {
					final List<OptionItem> depositList = new ArrayList<OptionItem>();
					MessComboOption option = new MessComboOption();
					option = new MessComboOption();
					option.setLabel("--");
					option.setValue("");
					option.setType("option");
					((List) depositList).add(option);
					return depositList;
				}
			}
		}
		return super.getFooterComboOption(tableName, rowIndex, columnName);
	}

	/**
	 * Linear scan that returns the first 1-based row that is either an account whose id is pAccId
	 * or a nature whose id is accNatureId, or 0 when none matches. A zero argument turns off that
	 * half of the match, so (0, id) looks only for an account.
	 */
	private int getParentRowIndex(long accNatureId, long pAccId) {
		if(accTree != null && accTree.size() > 0) {
			for (int i=1; i<=accTree.size(); i++) {
				final boolean isAccNature = accTree.getString(i, "type").equals("accNature");
				final boolean isAcc = accTree.getString(i, "type").equals("account");
				final long id = accTree.getLong(i, "id");

				if (pAccId != 0 && isAcc && (id == pAccId) ) {
					return i;
				}
				if(accNatureId != 0 && isAccNature && (id == accNatureId) ) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Finds the row after which a new child of the row with tree_id parentId should be inserted.
	 * It uses an index over accTree keyed by parentId as text, built fresh on every call so that
	 * it sees rows inserted by earlier calls.
	 */
	private int getLastChildRowIndex(int parentId, int defaultRowIndex) {
		if(parentId == 0) {
			return accTree.size();// a row without parent is added at the very last index
		}
		final TableStaticIndexAdapter accNatureIndex = new TableStaticIndexAdapter(accTree) {
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "parentId");
			}};
		accNatureIndex.action();
		// Only direct children match, not their descendants. Where a new row lands among siblings
		// therefore matters only until buildTree's final sort by sortingCode.
		final Integer[] multipleIndex = accNatureIndex.seekMultiple(parentId + "");
		if(multipleIndex != null && multipleIndex.length > 0) {
			return multipleIndex[multipleIndex.length - 1];
		}
		return defaultRowIndex;// If no rows found with the "parentId" then return the defaults, in this case it is the parent's row index
	}

	/**
	 * Inserts row rowIndex of chacc into accTree under its parent and returns the new accTree row
	 * index. Returns -1 when chacc is empty or rowIndex is past its end. A parent account missing
	 * from accTree is appended first by a recursive call, so chains of any depth are built
	 * top-down. If no parent row can be found, the account is added at the end with level 0 and
	 * parentId 0.
	 */
	private int checkOrAppendToAccTree(final SqlTable chacc, int rowIndex, boolean isI18nFieldExists) {
		if(chacc != null && chacc.size() > 0 && chacc.size() >= rowIndex) {
			final long accNatureId = chacc.getLong(rowIndex, "accNatureId");
			final long pAccId = chacc.getLong(rowIndex, "upLvlAccId");
			int pAccTreeRowIndex = 0;
			int lastAccTreeChildIndex = 0;
			String sortingCode = "";
			boolean isLeaf = true;
			int level = 0;
			int parentId = 0;

			if(pAccId != 0) {
				// The key is type-id, for example account-42, so a nature and an account that
				// share an id are told apart.
				final TableStaticIndexAdapter accTreeIndex = new TableStaticIndexAdapter(accTree) {
					@Override
					public String getIndexKey() {
						return src.getValueStr(srcRow, "type") + "-" + src.getValueStr(srcRow, "id");
					}};
				accTreeIndex.action();
				pAccTreeRowIndex = accTreeIndex.seek("account-" + pAccId);
				if(pAccTreeRowIndex <= 0) {
					// parent not in the tree yet, append it first
					final TableStaticIndexAdapter accountIndex = new TableStaticIndexAdapter(chacc) {
						@Override
						public String getIndexKey() {
							return src.getValueStr(srcRow, "id");
						}};
					accountIndex.action();
					// Finds the parent among the fetched accounts by id. If found, the recursive
					// call returns the parent's new accTree row, which then serves as this row's
					// parent; if not, the row stays parentless.
					final int parentRowIndex = accountIndex.seek(pAccId + "");
					if(parentRowIndex > 0) {
						pAccTreeRowIndex = checkOrAppendToAccTree(chacc, parentRowIndex, isI18nFieldExists);
					}
				}

			}else if(accNatureId != 0) {
				// A top-level account hangs under its nature row. A nature id with no matching
				// nature row leaves the account at the root.
				pAccTreeRowIndex = getParentRowIndex(accNatureId, pAccId);
			}

			// With a parent, the row goes one level deeper and takes the parent's sortingCode as
			// its prefix, and the parent row is marked as no longer a leaf. For example, a parent
			// at level 0 with key 0-3-A and a child with code 1000 give level 1 and key
			// 0-3-A-1000.
			if(pAccTreeRowIndex > 0) {
				isLeaf = true;
				parentId = accTree.getInteger(pAccTreeRowIndex, "tree_id");
				level = accTree.getInteger(pAccTreeRowIndex, "level") + 1;
				lastAccTreeChildIndex = getLastChildRowIndex(parentId, pAccTreeRowIndex);
				sortingCode += accTree.getString(pAccTreeRowIndex, "sortingCode");

				accTree.setValue(pAccTreeRowIndex, "isLeaf", false); // set the parent to be non-leaf since it has a child
			} else {
				isLeaf = false;
				lastAccTreeChildIndex = accTree.size();
			}

			// Add a new account tree row
			final int newRowIndex = accTree.addRow(lastAccTreeChildIndex + 1);
			accTree.setValue(newRowIndex, "id", chacc.getValue(rowIndex, "id"));
			// accId mirrors id for account rows, while nature rows keep accId 0.
			accTree.setValue(newRowIndex, "accId", chacc.getValue(rowIndex, "id"));
			accTree.setValue(newRowIndex, "code", chacc.getValue(rowIndex, "code"));
			accTree.setValue(newRowIndex, "desc", MacBeanUtil.getI18nValueStr("chacc", chacc, rowIndex, "desc") );
			accTree.setValue(newRowIndex, "helpKey", chacc.getValue(rowIndex, "helpKey"));
			accTree.setValue(newRowIndex, "expired", chacc.getValue(rowIndex, "expired"));

			accTree.setValue(newRowIndex, "codeDisplay", chacc.getValue(rowIndex, "code"));
			accTree.setValue(newRowIndex, "tree_id", getNextTreeId());
			accTree.setValue(newRowIndex, "parentId", parentId);
			accTree.setValue(newRowIndex, "level", level);
			accTree.setValue(newRowIndex, "isLeaf", isLeaf);
			accTree.setValue(newRowIndex, "expanded", true);
			accTree.setValue(newRowIndex, "loaded", true);
			accTree.setValue(newRowIndex, "type", "account");
			accTree.setValue(newRowIndex, "accNatureId", accNatureId);

			// isEquityItem is inherited from the parent only; a root account keeps the column's
			// default.
			if(pAccTreeRowIndex > 0 && pAccTreeRowIndex <= accTree.size()) {
				accTree.setValue(newRowIndex, "isEquityItem", accTree.getBoolean(pAccTreeRowIndex, "isEquityItem"));
			}
			accTree.setValue(newRowIndex, "curId", chacc.getValue(rowIndex, "curId"));		// currency
			accTree.setValue(newRowIndex, "openAccId", chacc.getValue(rowIndex, "openAccId"));// select
			accTree.setValue(newRowIndex, "direction", chacc.getValue(rowIndex, "direction")); // select
			accTree.setValue(newRowIndex, "slmId", chacc.getValue(rowIndex, "slmId"));

			accTree.setValue(newRowIndex, "bankAcc", chacc.getValue(rowIndex, "bankAcc"));
			accTree.setValue(newRowIndex, "adjExAcc", chacc.getValue(rowIndex, "adjExAcc"));
			accTree.setValue(newRowIndex, "cashAcc", chacc.getValue(rowIndex, "cashAcc"));
			accTree.setValue(newRowIndex, "profitLoss", chacc.getValue(rowIndex, "profitLoss"));
			accTree.setValue(newRowIndex, "needReval", chacc.getValue(rowIndex, "needReval"));
			accTree.setValue(newRowIndex, "isCorrAccAR", chacc.getValue(rowIndex, "isCorrAccAR"));
			accTree.setValue(newRowIndex, "isCorrAccAP", chacc.getValue(rowIndex, "isCorrAccAP"));

			accTree.setValue(newRowIndex, "accGp1", chacc.getValue(rowIndex, "accGp1"));
			accTree.setValue(newRowIndex, "accGp2", chacc.getValue(rowIndex, "accGp2"));
			accTree.setValue(newRowIndex, "accGp3", chacc.getValue(rowIndex, "accGp3"));
			accTree.setValue(newRowIndex, "accGp4", chacc.getValue(rowIndex, "accGp4"));
			accTree.setValue(newRowIndex, "accGp5", chacc.getValue(rowIndex, "accGp5"));
			accTree.setValue(newRowIndex, "accGp6", chacc.getValue(rowIndex, "accGp6"));
			accTree.setValue(newRowIndex, "accGp7", chacc.getValue(rowIndex, "accGp7"));
			accTree.setValue(newRowIndex, "accGp8", chacc.getValue(rowIndex, "accGp8"));
			accTree.setValue(newRowIndex, "accGp9", chacc.getValue(rowIndex, "accGp9"));
			accTree.setValue(newRowIndex, "accGp10", chacc.getValue(rowIndex, "accGp10"));

			accTree.setValue(newRowIndex, "useAccess", chacc.getValue(rowIndex, "useAccess"));
			accTree.setValue(newRowIndex, "useAccessAutoCalc", chacc.getValue(rowIndex, "useAccessAutoCalc"));

			// With no parent the prefix is empty and the key becomes "1-" + code, for example
			// 1-9000. Parentless accounts therefore never share the 0- prefix of the nature
			// subtrees.
			accTree.setValue(newRowIndex, "sortingCode", sortingCode + (StringLib.isEmpty(sortingCode) ? "1-" : "-") + chacc.getValue(rowIndex, "code") );

			// The i18nField JSON is copied as it is. Each desc_<language> entry present for a
			// configured language is then copied into the matching column that initTable added
			// under the same WebUtil.isUseI18n test. Keys for other languages are ignored, and
			// nothing is copied when parsing yields no object.
			if(isI18nFieldExists) {
				final String strI18nField = chacc.getString(rowIndex, "i18nField");
				accTree.setValue(newRowIndex, "i18nField", strI18nField);
				final JSONObject abc = JSONObject.parseObject(strI18nField);
				if(abc != null) {
					final MessInfo info = MessLib.getMessInfo();
					for(MyMessLang lang : info.getI18nLangList()) {
						final String key = "desc_" + lang.getKey();
						if(abc.containsKey(key)) {
							accTree.setValue(newRowIndex, key, ConvertLib.toString(abc.get(key)));
						}
					}
				}
			}
			return newRowIndex;
		}
		return -1;
	}

	/**
	 * Resets the view for the current main record. It hides both footer panels, clears the
	 * classification variables and the selected row (curRowIndex 0), and recreates accTree's
	 * columns. It then stores the record id as coaSetId, 0 for an unsaved record, and builds the
	 * tree.
	 */
	private void prepareData(ModuleAction action) {
		hideAllFooter();
		clearAccGp();	// for classification system

		initTable();
		setVariable("curRowIndex", 0);

		if(getMainData().getLong(1, "id") != 0) {
			setVariable("coaSetId", getMainData().getLong(1, "id"));
		} else {
			setVariable("coaSetId", 0);
		}
		buildTree();
	}

	private void coaSetRefresh() {
		FacesAssistant.getCurrentInstance().execute("getAllAcc('refresh');");
	}

	/**
	 * Clears accTree and declares its columns. buildTree, checkOrAppendToAccTree and the footer
	 * handlers write these names, so any column they use must be declared here. The
	 * desc_<language> columns exist only when chacc.desc uses i18n.
	 */
	private void initTable() {
		accTree.clear();
		accTree.addField(new SqlTableField("id", Long.class));
		accTree.addField(new SqlTableField("accId", Long.class));
		accTree.addField(new SqlTableField("code", String.class));
		accTree.addField(new SqlTableField("desc", String.class));
		accTree.addField(new SqlTableField("helpKey", String.class));
		accTree.addField(new SqlTableField("expired", Boolean.class));
		accTree.addField(new SqlTableField("codeDisplay", String.class));
		accTree.addField(new SqlTableField("tree_id", Integer.class));
		accTree.addField(new SqlTableField("parentId", Integer.class));
		accTree.addField(new SqlTableField("level", Integer.class));
		accTree.addField(new SqlTableField("isLeaf", Boolean.class));
		accTree.addField(new SqlTableField("expanded", Boolean.class));
		accTree.addField(new SqlTableField("loaded", Boolean.class));
		accTree.addField(new SqlTableField("type", String.class));
		accTree.addField(new SqlTableField("modified", Boolean.class));
		accTree.addField(new SqlTableField("accNatureId", Long.class));
		accTree.addField(new SqlTableField("curId", Long.class));
		accTree.addField(new SqlTableField("openAccId", Long.class));
		accTree.addField(new SqlTableField("direction", String.class));
		accTree.addField(new SqlTableField("slmId", Long.class));
		accTree.addField(new SqlTableField("bankAcc", Boolean.class));
		accTree.addField(new SqlTableField("adjExAcc", Boolean.class));
		accTree.addField(new SqlTableField("cashAcc", Boolean.class));
		accTree.addField(new SqlTableField("profitLoss", Boolean.class));
		accTree.addField(new SqlTableField("needReval", Boolean.class));
		accTree.addField(new SqlTableField("isCorrAccAR", Boolean.class));
		accTree.addField(new SqlTableField("isCorrAccAP", Boolean.class));
		accTree.addField(new SqlTableField("isEquityItem", Boolean.class));
		accTree.addField(new SqlTableField("accGp1", Long.class));
		accTree.addField(new SqlTableField("accGp2", Long.class));
		accTree.addField(new SqlTableField("accGp3", Long.class));
		accTree.addField(new SqlTableField("accGp4", Long.class));
		accTree.addField(new SqlTableField("accGp5", Long.class));
		accTree.addField(new SqlTableField("accGp6", Long.class));
		accTree.addField(new SqlTableField("accGp7", Long.class));
		accTree.addField(new SqlTableField("accGp8", Long.class));
		accTree.addField(new SqlTableField("accGp9", Long.class));
		accTree.addField(new SqlTableField("accGp10", Long.class));
		accTree.addField(new SqlTableField("useAccess", Boolean.class));
		accTree.addField(new SqlTableField("useAccessAutoCalc", Boolean.class));
		accTree.addField(new SqlTableField("itemNo", String.class));
		accTree.addField(new SqlTableField("sortingCode", String.class));

		final boolean useI18n = WebUtil.isUseI18n("chacc", "desc");
		if(useI18n) { // multilingual description fields
			accTree.addField(new SqlTableField("i18nField", String.class));
			final MessInfo info = MessLib.getMessInfo();
			for(MyMessLang lang : info.getI18nLangList()) {
				accTree.addField(new SqlTableField("desc_" + lang.getKey(), String.class));
			}
		}
	}

	@Override
	public void footerDefault(String tableName, int rowIndex) {
		super.footerDefault(tableName, rowIndex);

		if( "chacc".equals(tableName) ) {
			// Rows added in the footer are always accounts, so the nature-only rules in
			// footerCellEditable, beforeFooterDelete and getFooterComboOption do not apply to
			// them.
			accTree.setValue(rowIndex, "type", "account");
			// a new row is under an equity nature when its parent is
			for (int i=1;i<=accTree.size();i++) {
				// If no row has the new row's parentId as its tree_id, isEquityItem keeps its
				// default from the parent class; if several do, the last one wins.
				if(accTree.getInteger(i, "tree_id") == accTree.getInteger(rowIndex, "parentId")) {
					accTree.setValue(rowIndex, "isEquityItem", accTree.getBoolean(i, "isEquityItem"));
				}
			}
		}
	}

	@Override
	public void afterFooterAction(String tableName, TableAction.ActionType actionType) {
		super.afterFooterAction(tableName, actionType);
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		return super.validateValue(ve);
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		final UIComponent component = vce.getComponent();
		final String id = component.getId();
		if("coaSetId".equals(id)) {
			final long newCoaSetId = ConvertLib.toLong(vce.getNewValue());
			// A value of 0 or less means no set is chosen, so an empty record is created instead.
			if(newCoaSetId > 0) {
				getModuleController().readRecord(newCoaSetId);
				WebUtil.update(new String[] {"mainView"});
			} else {
				getModuleController().createRecord();
			}
			WebUtil.update(new String[] {"accountForm"});
		} else if("accTree".equals(id)) {
			final EditTable eTable = (EditTable) vce.getComponent();
			String tableName = eTable.getTableName();
			final EditTableModel tableModel = getTableModel(tableName);
			// Maps the edited cell's row id back to the accTree row index through the table model.
			final int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
			String columnName = eTable.getCellColumnName();
			// Any cell change marks the row, even in columns that get no further handling below.
			accTree.setValue(rowIndex, "modified", true);

			if ("code".equals(columnName)) {
				// Account rows hold their code in codeDisplay, while nature rows hold their
				// description there, so the display column follows the edited code.
				accTree.setString(rowIndex, "codeDisplay", ConvertLib.toString(vce.getNewValue()) );
			} else if("bankAcc".equals(columnName)) {
				updateAcccountSetting(rowIndex, "bankAcc");
			} else if("cashAcc".equals(columnName)) {
				updateAcccountSetting(rowIndex, "cashAcc");
			} else if("adjExAcc".equals(columnName)) {
				updateAcccountSetting(rowIndex, "adjExAcc");
			} else if("profitLoss".equals(columnName)) {
				updateAcccountSetting(rowIndex, "profitLoss");
			} else if("needReval".equals(columnName)) {
				updateAcccountSetting(rowIndex, "needReval");
			} else if("isCorrAccAR".equals(columnName)) {
				updateAcccountSetting(rowIndex, "isCorrAccAR");
			} else if("isCorrAccAP".equals(columnName)) {
				updateAcccountSetting(rowIndex, "isCorrAccAP");
			}
		} else if("module_useAccessAutoCalc".equals(id)) {
			WebUtil.update(new String[] {"recordAccess_panel", "useAccess_panel"});
			// curRowIndex is the row chosen by the last access or classification action. When it
			// is 0 (no row chosen), refreshMapping does nothing.
			refreshMapping(ConvertLib.toInteger(getVariable("curRowIndex")));
		}else if("module_useAccess".equals(id)) {
			WebUtil.update(new String[] {"recordAccess_panel"});
			refreshMapping(ConvertLib.toInteger(getVariable("curRowIndex")));
		} else if(isIn(id, "accessControl_roleWL", "accessControl_userWL", "accessControl_roleBL", "accessControl_userBL")) {
			refreshMapping(ConvertLib.toInteger(getVariable("curRowIndex")));
		} else if (id != null && id.startsWith("lfAccGp")) {
			// The digits after lfAccGp name the group; for example, lfAccGp3 copies view variable
			// accGp3 into column accGp3 of the selected row. A suffix that converts to 0 or less,
			// a curRowIndex of 0, or one beyond the table's size is ignored.
			final String accGpNum = id.substring("lfAccGp".length());
			if(ConvertLib.toLong(accGpNum) > 0L) {
				final int rowIndex = ConvertLib.toInteger(getVariable("curRowIndex"));
				if(accTree != null && rowIndex != 0 && accTree.size() >= rowIndex) {
					accTree.setValue(rowIndex, "accGp" + accGpNum, getVariable("accGp" + accGpNum));
					accTree.setValue(rowIndex, "modified", true);
				}
			}
		}
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		final StParameter param = (StParameter)event.getSource();
		final String compId = event.getComponentId();
		if("accTree".equals(compId)) {
			final String columnName = event.getLookupAction().getFrom();
			final int rowIndex = event.getLookupAction().getRowIndex();
			if ("openAccId".equals(columnName)) {
				final List<FormatCond> appendConds = param.getAppendConds();
				appendConds.add(ErpQueryUtil.simpleCond("account.code", "!=", accTree.getString(rowIndex, "code") + ""));
				appendConds.add(ErpQueryUtil.simpleCond("account.curId", "=", "0"));
				appendConds.add(ErpQueryUtil.simpleCond("account.coaSetId", "=", ConvertLib.toLong(getVariable("coaSetId")) + ""));
				appendConds.add(ErpQueryUtil.simpleCond("account.groupAcc", "=", "0"));
			}
		}
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		final String compId = vae.getComponent().getId();
		final String action = vae.getActionCommand();

		if("accTree".equals(compId)) {
			final EditTable eTable = (EditTable) vae.getComponent();
            final int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            final String columnName = vae.getActionCommand();

            // The ten group ids are copied from the row into view variables that the lookup fields
            // edit. valueChange writes each one back to the row as it changes.
            if ("classification".equals(columnName)) {
            	clearAccGp();
            	setVariable("curRowIndex", rowIndex);

            	setVariable("accGp1", accTree.getLong(rowIndex, "accGp1"));
            	setVariable("accGp2", accTree.getLong(rowIndex, "accGp2"));
            	setVariable("accGp3", accTree.getLong(rowIndex, "accGp3"));
            	setVariable("accGp4", accTree.getLong(rowIndex, "accGp4"));
            	setVariable("accGp5", accTree.getLong(rowIndex, "accGp5"));
            	setVariable("accGp6", accTree.getLong(rowIndex, "accGp6"));
            	setVariable("accGp7", accTree.getLong(rowIndex, "accGp7"));
            	setVariable("accGp8", accTree.getLong(rowIndex, "accGp8"));
            	setVariable("accGp9", accTree.getLong(rowIndex, "accGp9"));
            	setVariable("accGp10", accTree.getLong(rowIndex, "accGp10"));

            	for (int i=1;i<=10;i++) {
            		WebUtil.update(new String[] {"lfAccGp" + i});
            	}
            	hideAllFooter();
            	showClassification();
			} else if ("access".equals(columnName)) {
            	hideAllFooter();
            	showAccess();
            	// curRowIndex remembers this row, so later edits in the access panel are written
            	// to it by refreshMapping.
            	setVariable("curRowIndex", rowIndex);
            	showAccessInfo(rowIndex);
            }
		}

		// After a language switch, only nature rows need new labels, because their codeDisplay is
		// the translated description while accounts show their code. Natures are matched to their
		// config rows by id through an index.
		if ("langChanged".equals(action)) {
			final SqlTable accnatureconfigt = getEntity().getData("accnatureconfigt");
			if(accnatureconfigt != null && accnatureconfigt.size() > 0) {
				final TableStaticIndexAdapter accnatureconfigtIndex = new TableStaticIndexAdapter(accnatureconfigt) {
					@Override
					public String getIndexKey() {
						return src.getValueStr(srcRow, "id");
					}};
				accnatureconfigtIndex.action();

				if(accTree != null && accTree.size() > 0) {
					for (int i=1; i<=accTree.size(); i++) {
						final String dataType = accTree.getString(i, "type");
						if( ! StringLib.isEmpty(dataType) && "accNature".equals(dataType) ) {
							final long accountNatureTId = accTree.getLong(i, "id");
							if(accountNatureTId > 0) {
								final int rowIndex = accnatureconfigtIndex.seek(accountNatureTId + "");
								if(rowIndex > 0) {
									accTree.setValue(i, "codeDisplay",
											MacUtil.getI18nValueStr(accnatureconfigt, "accnatureconfigt", rowIndex, "desc") );
								}
							}
						}
					}
				}
			}
		} else if("buildTree".equals(action)) {
			buildTree();
		} else if("saveTree".equals(action)) {
			saveTree();
		} else if("afterSaveTree".equals(action)) {
			// longReqKey is the id that saveTree sent back through addCallbackParam. When no cache
			// entry exists for it, nothing is reported.
			final String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
			final LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
			if(longReqCache == null) {
				return;
			}
			// The cast is unchecked; the save thread stores the EJB's map here, or null when the
			// EJB lookup failed.
			final Map<String, String> retMap = (Map<String, String>)longReqCache.getResult();
			// The key "-1" marks a failed save; its value is a CheckMsg in JSON. Any other map
			// counts as success, and the client frame's modified flag is cleared. A null result is
			// a failed save with no message.
			if(retMap == null || retMap.containsKey("-1")) {
				final CheckMsg msg = retMap == null ? null : MacJSONUtil.jsonToObject(retMap.get("-1"), CheckMsg.class);
				if (msg != null) {
					final WebMessage message = MessageUtil.createMessage(msg);
					message.setAutoClose(false);
					MessageUtil.postMessage(message);
				}
				WebUtil.showMessageInfo(false, null, "saveSuccess", "saveFail");
			} else {
				// The client script clears the host frame's modified flag and refreshes its title
				// only when a myFrame object exists, so the page also works outside that frame.
				FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(false);myFrame.updateFrameTitle();};");
				WebUtil.showMessageInfo(true, null, "saveSuccess", "saveFail");
			}
		}
	}

	/*-------------------------------
	 * Getter & Setter
	 *-------------------------------*/
	public SqlTable getAccTree() {
		return accTree;
	}
	public void setAccTree(SqlTable accTree) {
		this.accTree = accTree;
	}

	/*-------------------------------
	 * Private
	 *-------------------------------*/
	private void clearAccGp() {
		// Zeroes the ten classification variables, so groups from a previously selected row are
		// not shown for the next one.
		setVariable("accGp1", 0L);
		setVariable("accGp2", 0L);
		setVariable("accGp3", 0L);
		setVariable("accGp4", 0L);
		setVariable("accGp5", 0L);
		setVariable("accGp6", 0L);
		setVariable("accGp7", 0L);
		setVariable("accGp8", 0L);
		setVariable("accGp9", 0L);
		setVariable("accGp10", 0L);
	}

	private void hideAllFooter() {
		// Hides both panels. showClassification and showAccess each turn on one panel only, so
		// callers hide first to keep at most one visible.
		setVariable("showClassification", false);
		setVariable("showAccess", false);

		WebUtil.update(new String[] {"fpFooter"});
	}
	private void showClassification() {
		setVariable("showClassification", true);
		WebUtil.update(new String[] {"fpFooter"});
	}
	private void showAccess() {
		setVariable("showAccess", true);
		WebUtil.update(new String[] {"fpFooter"});
	}

	/*-------------------------------
	 * Access
	 *-------------------------------*/

	private void initAccountAccess() {
		ac = ModuleUtil.getAccessControl("account");

		// onlyWL is set when access control is on and neither blacklist kind (role or user) is
		// used; onlyBL is set when neither whitelist kind is used. With access off, both stay
		// false. Example: with only the role whitelist enabled, onlyWL is true and onlyBL is
		// false.
		if (ac.isUseAccess()) {
			if(!ac.isUseBlackListRole() && !ac.isUseBlackListUser() ) {
				onlyWL = true;
			}
			if(!ac.isUseWhiteListRole() && !ac.isUseWhiteListUser() ) {
				onlyBL = true;
			}
		}

		setVariable("accessControl_onlyWL", onlyWL);
		setVariable("accessControl_onlyBL", onlyBL);
		setVariable("accessControl_roleWL", ac.isUseWhiteListRole());
		setVariable("accessControl_userWL", ac.isUseWhiteListUser());
		setVariable("accessControl_roleBL", ac.isUseBlackListRole());
		setVariable("accessControl_userBL", ac.isUseBlackListUser());
		setVariable("useRightRule", ac.isUseRightRule());

		// Users in the module's super-user list may always give input; everyone else gets the
		// module's allowInput setting.
		if (ac.getSuperUsers().contains(CawContext.getUser().getUid())) {
			//super user
			setVariable("allowUserInput", true);
		} else {
			setVariable("allowUserInput", ac.isAllowInput());
		}
		setVariable("moduleUseAccess", ac.isUseAccess());
	}

    /**
     * Loads the access settings of row rowIndex into the view variables the access panel binds to.
     * A cache entry for the row's tree_id wins, keeping earlier unsaved edits. Otherwise a saved
     * account (id > 0) is read from the server and its white and black list rows are split into
     * role and user lists. The result, empty lists for an unsaved row, is cached under the
     * tree_id.
     */
    private void showAccessInfo(int rowIndex) {
		List<Long>	roleWhiteList	= new ArrayList<>();
		List<Long>	userWhiteList   = new ArrayList<>();
		List<Long>	roleBlackList   = new ArrayList<>();
		List<Long>	userBlackList   = new ArrayList<>();

    	long id = 0L;
    	int  treeId = 0;
    	boolean useAccess = false;
    	boolean useAccessAutoCalc = false;
    	SqlEntity entity = null;

    	id = accTree.getLong(rowIndex, "id");
    	treeId = accTree.getInteger(rowIndex, "tree_id");
    	// useAccessAutoCalc always comes from the row, never from the cache, because
    	// refreshMapping stores it on the row.
    	useAccessAutoCalc = accTree.getBoolean(rowIndex, "useAccessAutoCalc");

    	if (treeId > 0 && accessMap.containsKey(treeId)) {
    		// load from cache map
    		final AccessRightDto arDto = accessMap.get(treeId);
    		useAccess = arDto.isUseAccess();
    		roleWhiteList	= arDto.getRoleWhiteList();
    		userWhiteList	= arDto.getUserWhiteList();
    		roleBlackList	= arDto.getRoleBlackList();
    		userBlackList	= arDto.getUserBlackList();
    	} else {
	    	if (id > 0) {
		    	entity = getAccountEntity(id);
		    	if(entity != null) {
		    		final SqlTable mainTable = entity.getMainData();
		    		useAccess = mainTable.getBoolean(1, "useAccess");

			    	// A list row with roleId > 0 counts as a role entry; otherwise a userId > 0
			    	// makes it a user entry, and a row with neither is skipped.
			    	SqlTable table = entity.getData("chacc_white");
					for(int i=1;i<=table.size();i++) {
						long roleId = table.getLong(i, "roleId");
						if(roleId > 0) {
							roleWhiteList.add(roleId);
						} else {
							long userId = table.getLong(i, "userId");
							if(userId > 0) {
								userWhiteList.add(userId);
							}
						}
					}

					table = entity.getData("chacc_black");
					for(int i=1;i<=table.size();i++) {
						long roleId = table.getLong(i, "roleId");
						if(roleId > 0) {
							roleBlackList.add(roleId);
						} else {
							long userId = table.getLong(i, "userId");
							if(userId > 0) {
								userBlackList.add(userId);
							}
						}
					}
				}
	    	}
	    	//update cache
	    	final AccessRightDto arDto = new AccessRightDto();
	    	arDto.setUseAccess(useAccess);
	    	arDto.setRoleWhiteList(roleWhiteList);
	    	arDto.setUserWhiteList(userWhiteList);
	    	arDto.setRoleBlackList(roleBlackList);
	    	arDto.setUserBlackList(userBlackList);
	    	// The entry is cached even when the server read returned no entity. Later openings of
	    	// the row then show the empty lists without reading again.
	    	accessMap.put(treeId, arDto);
    	}

    	setVariable("roleWhiteList", (Serializable) roleWhiteList);
		setVariable("userWhiteList", (Serializable) userWhiteList);
		setVariable("roleBlackList", (Serializable) roleBlackList);
		setVariable("userBlackList", (Serializable) userBlackList);
		setVariable("useAccess"	   , useAccess		);
		setVariable("useAccessAutoCalc", useAccessAutoCalc		);
    }

	/**
	 * Reads one account entity with a GET on entity/read/account, passing skip_read_audit true in
	 * the param JSON. Returns null for id 0 or for any response that WsFactory does not count as
	 * OK.
	 */
	private SqlEntity getAccountEntity(long accId) {
		if (accId == 0) {
			return null;
		}
		final JSONObject json = new JSONObject();
		json.put("skip_read_audit", true);

		final RestfulWs ws = WsFactory.createWS("entity/read/account", WsType.get);
		ws.addQueryParam("menuCode", "account");
		ws.addQueryParam("id", accId + "");
		ws.addQueryParam("param", json.toJSONString());

		final HttpResponse response = ws.sendRequest();
		if(WsFactory.isResponseOK(response)) {
			return WsFactory.resolveResponseAsEntity(response);
		}
		return null;
	}


    /**
     * Writes the access panel's current view variables back into the cache entry for the row's
     * tree_id, creating an entry first when none exists. useAccessAutoCalc is stored on the row
     * itself, and the row is marked modified. A rowIndex of 0, meaning no row is selected, does
     * nothing.
     */
    private void refreshMapping(int rowIndex) {
		if (rowIndex == 0) {
			return;
		}
		final int treeId = accTree.getInteger(rowIndex, "tree_id");
		AccessRightDto arDto = null;
		if (accessMap.containsKey(treeId)) {
			arDto = accessMap.get(treeId);
		} else {
			arDto = new AccessRightDto();
			arDto.setUseAccess(false);
			arDto.setRoleWhiteList(new ArrayList<>());
			arDto.setUserWhiteList(new ArrayList<>());
			arDto.setRoleBlackList(new ArrayList<>());
			arDto.setUserBlackList(new ArrayList<>());
		}
		arDto.setUseAccess(ConvertLib.toBoolean(getVariable("useAccess")));
		arDto.setRoleWhiteList((List<Long>) getVariable("roleWhiteList"));
		arDto.setUserWhiteList((List<Long>) getVariable("userWhiteList"));
		arDto.setRoleBlackList((List<Long>) getVariable("roleBlackList"));
		arDto.setUserBlackList((List<Long>) getVariable("userBlackList"));
		accessMap.put(treeId, arDto);
		accTree.setValue(rowIndex, "useAccessAutoCalc", ConvertLib.toBoolean(getVariable("useAccessAutoCalc")));
		accTree.setValue(rowIndex, "modified", true);
	}

    private void updateAcccountSetting(final Integer rowIndex, String myAccount) {
    	// Hands the row and the changed flag column to MacUtil.updateAccTypeSetting. It then
    	// re-renders the accTree row and the main-table fields named below, so the other flags
    	// show their new state.
    	MacUtil.updateAccTypeSetting(accTree, rowIndex, myAccount);

		EditTable comp = (EditTable)WebUtil.findComponent("accTree");
		comp.fireTableRowUpdate(comp.getModel().getRowId(rowIndex));
		WebUtil.update(new String[] {
				getMTName() + "_bankAcc",
				getMTName() + "_cashAcc",
				getMTName() + "_adjExAcc",
				getMTName() + "_profitLoss",
				getMTName() + "_curId",
				getMTName() + "_upLvlAccId",
				getMTName() + "_accNatureId",
				getMTName() + "_needReval",
				getMTName() + "_isCorrAccAR",
				getMTName() + "_isCorrAccAP",
				getMTName() + "_accNatureId",
		});

		// Resets openAccId to 0 whenever profitLoss or adjExAcc changes. footerCellEditable keeps
		// openAccId read-only while either flag is set.
		if(isIn(myAccount, "profitLoss", "adjExAcc")) {
			accTree.setValue(rowIndex, "openAccId", 0L);
		}
    }

	/**
	 * Returns one more than the largest positive tree_id, scanning every row. An empty table gives
	 * 1, and ids 1, 2 and 5 give 6. Since buildTree gives each row its tree_id right after adding
	 * it, every row built there gets a distinct tree_id.
	 */
	private int getNextTreeId() {
		int newTreeId = 0;
		if(accTree != null && accTree.size() > 0) {
			for (int i=1;i<=accTree.size();i++) {
				final int curTreeId = accTree.getInteger(i, "tree_id");
				if(curTreeId > 0) {
					if(curTreeId > newTreeId) {
						newTreeId = curTreeId;
					}
				}
			}
		}
		return newTreeId+1;
	}



	/*-------------------------------------------
	 * Save Tree
	 *-------------------------------------------*/
	private void checkWaitAction() {
		// The interrupt reaches the running EJB call only if that code reacts to interruption.
		if (waitThread != null && waitThread.isAlive()) {
			waitThread.interrupt();
		}
	}

	/**
	 * Save Change
	 */
	public void saveTree() {
		// The save runs off the request thread. A wait action is registered, and the thread looks
		// up the AccountTreeEJB over JNDI and calls saveTree with the coaSetId variable, accTree
		// and accessMap. The result is stored under the wait action id, which the client receives
		// as longReqKey and sends back with afterSaveTree to fetch the outcome.
		checkWaitAction();
		final WaitAction waitAction = FacesUtil.getAssistant().registerWaitAction("savetree");
		waitThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> retMap = null;
				AccountTreeLocal ejb = null;
				try {
					ejb = JNDILocator.getInstance().lookupEJB("ce01_core/AccountTreeEJB",
							AccountTreeLocal.class);
				} catch (NamingException e) {
					e.printStackTrace();
				}

				if (ejb != null) {
					retMap = ejb.saveTree(ConvertLib.toLong(getVariable("coaSetId")), accTree, accessMap);
				}

				// retMap stays null when the EJB lookup fails; afterSaveTree reports that as a
				// failed save with no message.
				LongRequestLib.putResult(waitAction.getId(), retMap);
			}
		});
		waitThread.start();
		FacesUtil.getAssistant().addCallbackParam("longReqKey", waitAction.getId());
	}


}
