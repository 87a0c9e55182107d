package com.zaldator.erp.ac.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.module.AccountTreeBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ViewListener;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stops a row of the "chacc" footer table from being deleted when its account, or any account
 * below it in the tree, is still in use. It takes the tree from the current coreAccTree bean and
 * gathers the row's id, plus every descendant when the row is not a leaf. It then searches
 * transactions ("t") and voucher default rules ("accdfrule") for those ids and refuses the delete
 * on a match. Descendants are found by indexing the tree on parentId and recursing from each
 * node's tree_id. The after-create, after-read and after-refresh hooks call prepareData, whose
 * body is empty.
 */
public class AcAccountTreeListener extends MacModuleRecordViewListener {

	ModuleController controller;

	public AcAccountTreeListener() {
	}

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		prepareData(action);
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// prepareData runs only when the read reported success; a missing status counts as false.
		boolean succ = (boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false);
		if (succ) {
			prepareData(action);
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}

	private void prepareData(ModuleAction action) {

	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		return super.validateValue(ve);
	}

	@Override
	public boolean beforeFooterDelete(String tableName, int rowIndex) {
		// Clears messages posted earlier before this check can post its own.
		MessageUtil.clearMessage();
		if("chacc".equals(tableName)) {
			final ViewListener accTreeBean = MacBeanUtil.getCurrentBeanInstance("coreAccTree");
			if(accTreeBean != null && accTreeBean instanceof AccountTreeBean) {
				final SqlTable accTree = ((AccountTreeBean) accTreeBean).getAccTree();
				if(accTree != null) {
					// The footer's rowIndex is used directly as a row of the bean's accTree, so
					// both must list the rows in the same order.
					String type = accTree.getString(rowIndex, "type");
					// Only rows of type "account" with a positive id are checked; every other row
					// falls through to the parent's rule.
					if("account".equals(type)) {
						long accId = accTree.getLong(rowIndex, "id");
						if(accId > 0) {
							// get all child of the account tree, for determine the account id which is delete
							boolean isLeaf = accTree.getBoolean(rowIndex, "isLeaf");
							final List<Long> accIdList = new ArrayList();
							if(!isLeaf) {
								// The anonymous index keys each row by its parentId as text, so
								// seeking a node's tree_id returns the rows directly beneath it.
								final TableStaticIndexAdapter accTreeParentIndex = new TableStaticIndexAdapter(accTree) {
									@Override
									public String getIndexKey() {
										return src.getValueStr(srcRow, "parentId");
									}
								};
								// action() builds the index, so it must run before getChildID
								// seeks into it.
								accTreeParentIndex.action();
								getChildID(accIdList, accTree, rowIndex, accTreeParentIndex);
							} else {
								// add current account id when is leaf
								accIdList.add(accId);
							}

							// The ids are joined with commas for the IN clause; for example ids
							// 12, 15 and 17 give "12,15,17".
							if(accIdList != null && accIdList.size() > 0) {
								String strAccIds = "";
								for(long curAccId : accIdList) {
									strAccIds += (StringLib.isEmpty(strAccIds) ? "" : ",") + curAccId;
								}

								if(!StringLib.isEmpty(strAccIds)) {
									// check is used in ac tran
									long voucherAccId = 0;
									SqlTable voucherInfo = ErpQueryUtil.searchDataByCond("t", "accId in ( " + strAccIds + ")", 1);
									if(voucherInfo != null && voucherInfo.size() > 0) {
										voucherAccId = voucherInfo.getLong(1, "accId");
									} else {
										// check is used in ac voucher config rule
										SqlTable voucherConfigInfo = ErpQueryUtil.searchDataByCond("accdfrule", "accId in ( " + strAccIds + ")", 1);
										if(voucherConfigInfo != null && voucherConfigInfo.size() > 0) {
											voucherAccId = voucherConfigInfo.getLong(1, "accId");
										}
									}

									// A positive accId from either search blocks the delete. That
									// account's code, or an empty string when the cache has no
									// entry for it, replaces %accCode% in the posted message, and
									// returning false cancels the delete.
									if(voucherAccId > 0) {
										String accCode = "";
										SqlTable accInfoTable = MacUtil.getAccInfoCache(voucherAccId);
										if(accInfoTable != null) {
											accCode = accInfoTable.getString(1, "code");
										}
										MessageUtil.postHtmlMessage(CawGlobal.
												getMess("ce01_ac.accDeleteUsedInTran").
												replace("%accCode%", accCode));
										return false;
									}
								}
							}
						}
					}
				}
			}
		}
		// Rows that pass every check defer to the parent's rule.
		return super.beforeFooterDelete(tableName, rowIndex);
	}

	@Override
	public boolean beforeFooterAddRow(String tableName, int rowIndex) {
		return super.beforeFooterAddRow(tableName, rowIndex);
	}

	private void getChildID(List<Long> accIdList, SqlTable accTree, int rowIndex, TableStaticIndexAdapter accTreeParentIndex) {
		// Row indexes are 1-based, so only rows 1..size are visited; any other index is ignored.
		if(rowIndex > 0 && accTree != null && accTree.size() >= rowIndex) {
			boolean isLeaf = accTree.getBoolean(rowIndex, "isLeaf");
			long accId = accTree.getLong(rowIndex, "id");
			// The contains check lists each id once, even when a node is reached more than once.
			if(accId > 0 && !accIdList.contains(accId)) {
				accIdList.add(accId);
			}
			if(!isLeaf) {
				int tree_id = accTree.getInteger(rowIndex, "tree_id");
				// The tree_id is turned into a string to match the index keys; for example a node
				// with tree_id 4 recurses into every row whose parentId is "4".
				Integer[] rowIndexes = accTreeParentIndex.seekMultiple(tree_id + "");
				if(rowIndexes != null && rowIndexes.length > 0) {
					for(int i : rowIndexes) {
						getChildID(accIdList, accTree, i, accTreeParentIndex);
					}
				}
			}
		}
	}
}
