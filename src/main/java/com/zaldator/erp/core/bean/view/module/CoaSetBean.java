/*
 * Edits a chart-of-accounts set and shows its accounts as a tree grouped under account-nature
 * nodes. The create, read and refresh hooks all lead into prepareData, which adds a derived column
 * to the nature table and calls buildTree; the refresh button and a language change rebuild the
 * tree too. buildTree first adds one folder node per nature row, then loads the set's accounts
 * and, through getAndAppendParentAccount, hangs each account under its parent account, its nature
 * node or the root. Node keys are "nat-" or "acc-" plus an id, and addNode strips that
 * four-character prefix to pass the id to the account form.
 */
package com.zaldator.erp.core.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.tree.TreeNode;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.tree.event.TreeAddBehaviorEvent;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "coreCoaset")
@ViewScoped
public class CoaSetBean extends MacModuleBean implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Replaced by a fresh root on every buildTree call rather than cleared, so the tree holds only
	 * what the latest build produced.
	 */
	private CoaTreeNode accTreeRoot = new CoaTreeNode("root", "root");
	
	@Override
	public void initialized() {
		super.initialized();
	}
	
	/**
	 * A positive coaSetId request parameter opens that existing set; a missing or non-positive id
	 * leads to preparing the blank record instead.
	 */
	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		Map<String, String> requestParam = FacesUtil.getRequestParamMap();
		if (requestParam != null && requestParam.containsKey("coaSetId")
					&& ConvertLib.toLong(requestParam.get("coaSetId")) > 0) {
			getModuleController().readRecord(ConvertLib.toLong(requestParam.get("coaSetId")));
		} else {			
			prepareData(action);
		} 
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// Only a read whose status is true rebuilds the derived data; when the status is absent it
		// defaults to false and the tree is left as it was.
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}
	
	/**
	 * Builds root, then nature folders, then account chains; nature rows with an empty code get no
	 * node.
	 */
	private void buildTree() {
		accTreeRoot = new CoaTreeNode("root", "root");
		
		SqlTable accnatureconfigt = getEntity().getData("accnatureconfigt");
		if (accnatureconfigt != null && accnatureconfigt.size() > 0) {
			for (int i = 1; i <= accnatureconfigt.size(); i++) {
				long id = accnatureconfigt.getLong(i, "id");
				String code = accnatureconfigt.getString(i, "code");
				String desc = MacUtil.getI18nValueStr(accnatureconfigt, "accnatureconfigt", i, "", "desc");
				if (!StringLib.isEmpty(code)) {
					createAccNatureNode(id, code, desc);
				}
			}
		}
		
		// An unsaved set has id 0 and no accounts to load, so only the nature nodes are shown.
		if (getMainData().getLong(1, "id") != 0) {
			List<FormatCond> appendConds = new ArrayList<>();
			appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", getMainData().getLong(1, "id") + ""));
			
			List<String> accExtraFields = new ArrayList<>();
			accExtraFields.add("upLvlAccId");
			accExtraFields.add("i18nField");
			SqlTable chacc = ErpQueryUtil.searchWsData("account", accExtraFields, appendConds);
			
			if (chacc != null && chacc.size() > 0) {
				// Reorders the account rows by these columns before the loop, which fixes the
				// order in which nodes are created and siblings are appended.
				MacSqlTableLib.changeOrder(chacc, new String[] {"accNatureId", "accLvl", "upLvlAccId", "code"});
				// Index keyed by the account id as a string, so seek(parentId) finds a parent's
				// row without scanning the table.
				TableStaticIndexAdapter accIndex = new TableStaticIndexAdapter(chacc) {
					@Override
					public String getIndexKey() {
						return src.getValueStr(srcRow, "id");
					}
				};
				accIndex.action();
				
				for (int i = 1; i <= chacc.size(); i++) {
					// The key check skips accounts already placed as an earlier account's
					// ancestor, provided getChildByKey finds them, so each account is meant to
					// yield one node.
					String key = "acc-" + chacc.getValueStr(i, "id");
					
					if (accTreeRoot.getAllChild().size() <= 0
							|| accTreeRoot.getChildByKey(key) == null) {
						CoaTreeNode childTree = new CoaTreeNode(key,
								MacBeanUtil.getI18nValueStr("chacc", chacc, i, "desc") + " ("
								+ chacc.getValueStr(i, "code") + ")");
						childTree.setAcc(true);
						childTree.setItemId(chacc.getLong(i, "id"));
						childTree.setOpen(true);
						
						// Passes this account's own nature id; it is used only if the account has
						// no parent inside the set or its topmost ancestor is created in this
						// first call.
						getAndAppendParentAccount(chacc, accIndex, chacc.getLong(i, "accNatureId"),
								chacc.getLong(i, "upLvlAccId"), childTree);
					}
				}
			}
		}
		
		// Asks the client to redraw the component with id accTree after the root was replaced.
		WebUtil.update(new String[] {"accTree"});
	}
	
	/**
	 * Attaches childTreeNode to its parent account, creating missing ancestors on the way up.
	 * Example: acc-5 has parent 3, account 3 has no parent, and the call's nature id is 2; acc-3
	 * is not in the tree, so a new acc-3 node is made holding acc-5, and because its parent id is
	 * 0 it goes under nat-2. Had acc-3 already existed, acc-5 would be added to it directly.
	 */
	private void getAndAppendParentAccount(SqlTable chacc, TableStaticIndexAdapter accIndex,
			Long accNatureId, Long parentAccId, CoaTreeNode childTreeNode) {
		// Row indexes start at 1, so a result above zero means the parent id is among this set's
		// accounts; a parent id of 0 or one outside the set takes the else branch.
		int rowIndex = accIndex.seek(parentAccId + "");
		CoaTreeNode resultTreeNode = null;
		
		if (rowIndex > 0) {
			Long curAccId = chacc.getLong(rowIndex, "id");
			String curAccCode = chacc.getString(rowIndex, "code");
			String curAccDesc = MacBeanUtil.getI18nValueStr("chacc", chacc, rowIndex, "desc");
			Long curParentAccId = chacc.getLong(rowIndex, "upLvlAccId");
			
			if (accTreeRoot.getChildByKey("acc-" + curAccId) != null) {
				// Check if the current Parent Account is in the Tree, if yes, append the child to current parent
				accTreeRoot.getChildByKey("acc-" + curAccId).addChildren(childTreeNode);
				
			} else {
				// The parent account is not in the tree yet
				
				resultTreeNode = new CoaTreeNode("acc-" + curAccId, curAccDesc + " (" + curAccCode + ")");
				resultTreeNode.setAcc(true);
				resultTreeNode.setItemId(curAccId);
				resultTreeNode.setOpen(true);
				
				resultTreeNode.addChildren(childTreeNode);
				
				if (curParentAccId != 0) {
					// Ancestors are looked up with a nature id of 0, so a topmost ancestor created
					// by this recursion is added to the root rather than a nature node.
					getAndAppendParentAccount(chacc, accIndex, 0L, curParentAccId, resultTreeNode);
					
				} else if (accNatureId != 0) {
					// This attaches the newly created resultTreeNode, which already holds
					// childTreeNode, under the nature node.
					appendToAccNatureNode("nat-" + accNatureId, resultTreeNode);
					
				} else {
					accTreeRoot.addChildren(resultTreeNode);
				}
			}
			
		} else {
			// If can't find the account in the current account set
			if (accNatureId != 0) {
				appendToAccNatureNode("nat-" + accNatureId, childTreeNode);
				
			} else {
				accTreeRoot.addChildren(childTreeNode);
			}
		}
	}
	
	/**
	 * Falls back to the root when no node has that key, for example a nature id with no matching
	 * nature row, so an account node is never dropped.
	 */
	private void appendToAccNatureNode(String key, CoaTreeNode childTreeNode) {
		if (accTreeRoot.getChildByKey(key) != null) {
			accTreeRoot.getChildByKey(key).addChildren(childTreeNode);
		} else {
			accTreeRoot.addChildren(childTreeNode);
		}
	}

	/**
	 * Prepare data after read/refresh/new
	 * @param action ModuleAction
	 */
	private void prepareData(ModuleAction action) {
		SqlTable accnatureconfigt = getEntity().getData("accnatureconfigt");
		if (accnatureconfigt != null) {
			// Adds an Integer copy of itemNo, converted row by row, beside the text column.
			accnatureconfigt.addField(new SqlTableField("itemNoInt", Integer.class));
			for (int i = 1 ; i <= accnatureconfigt.size(); i++) {
				accnatureconfigt.setValue(i, "itemNoInt", ConvertLib.toInteger(accnatureconfigt.getValueStr(i, "itemNo")));
			}
		}
		
		buildTree();
		
		// The view variable sf is true for super users or when flag "h" is enabled.
		setVariable("sf", MacUtil.isSuperUser() ||  SFUtil.isFlagEnable("h"));
	}

	/**
	 * New rows in the nature table start with direction "debit"; other tables get only the base
	 * defaults.
	 */
	@Override
	public void footerDefault(String tableName, int rowIndex) {
		super.footerDefault(tableName, rowIndex);
		SqlTable footer = getEntity().getData(tableName);
		
		if ("accnatureconfigt".equals(tableName)) {
			footer.setValue(rowIndex, "direction", "debit");
		}
	}
	
	@Override
	public void afterFooterAction(String tableName, TableAction.ActionType actionType) {
		super.afterFooterAction(tableName, actionType);
	}
	
	/**
	 * Rejects a duplicate nature code typed into the nature table; empty codes skip the check, and
	 * all other cases defer to the base class.
	 */
	@Override
	public boolean validateValue(ValidateEvent ve) {
		String compId = ve.getComponent().getId();
		
		if ("accnatureconfigt".equals(compId)) {
			EditTable eTable = (EditTable) ve.getComponent();
			String columnName = eTable.getCellColumnName();
			if ("code".equals(columnName)) {
				Object newValue = ve.getNewValue();
				if (!StringLib.isEmpty(ConvertLib.toString(newValue))) {
					int index = MacWebUtil.getEditTableRowIndex(eTable);
					SqlTable accnatureconfigt = getEntity().getData("accnatureconfigt");
					if (accnatureconfigt != null &&
							MacWebUtil.validateDuplicate(accnatureconfigt, columnName, index, newValue)) {
						MacWebUtil.addDuplicatedMessage(ve.getComponent(), "ce01_core.accNatureCode");
						return false;
					}
				}
			}
		}
		
		return super.validateValue(ve);
	}
	
	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		
		UIComponent component = vce.getComponent();
		String id = component.getId();
		
		// Reacts only when the default checkbox is switched on; the warning is shown but the
		// change itself is kept.
		if (((getMTName() + "_default").equals(id)) && getMainData().getBoolean(1, "default")) {
			boolean isExist = checkDefaultCOASetExists();
			if (isExist) {
				MessageUtil.postMessage(WebMessage.MessageType.WARNING, CawGlobal.getMess("ce01_core.defaultCOAExists"), false, true);
			}
		}
	}

	public CoaTreeNode getAccTreeRoot() {
		return accTreeRoot;
	}

	public void setAccTreeRoot(CoaTreeNode accTreeRoot) {
		this.accTreeRoot = accTreeRoot;
	}
	
	/**
	 * Both commands rebuild the tree; a language change needs this because node labels come from
	 * i18n descriptions.
	 */
	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String compId = vae.getActionCommand();
		if ("btnRefreshTree".equals(compId)) {
			buildTree();
		} else if ("langChanged".equals(compId)) {
			buildTree();
		}
	}
	
	/**
	 * Looks for another set flagged default, excluding this one by id; for an unsaved set (id 0)
	 * any default set counts.
	 */
	public boolean checkDefaultCOASetExists() {
		boolean isExist = false;
		long id = getMainData().getLong(1, "id");
		List<FormatCond> conds = ListLib.newList();
		conds.add(ErpQueryUtil.simpleCond("default", "=", "1"));
		conds.add(ErpQueryUtil.simpleCond("id", "!=", id + ""));
		SqlTable defaultCoasetInfo = ErpQueryUtil.searchWsData("coaSetDefault", null, conds);
		if (defaultCoasetInfo != null && defaultCoasetInfo.size() > 0)
		{
			isExist = true;
		}
		return isExist;
	}
	
	/**
	 * The key falls back to the code when the id is 0, and an existing key is left alone, so
	 * repeated nature rows give one node; the label falls back to the code when the description is
	 * empty.
	 */
	private void createAccNatureNode(long accNatureId, String accNatureCode, String accNatureDesc) {
		String key = "";
		if (accNatureId != 0) {
			key = "nat-" + accNatureId;
			
		} else if (!StringLib.isEmpty(accNatureCode)) {
			key = "nat-" + accNatureCode;
		}
		
		if (!StringLib.isEmpty(key) && accTreeRoot.getChildByKey(key) == null) {
			String descDisplay = accNatureDesc;
			if (StringLib.isEmpty(descDisplay))
				descDisplay = accNatureCode;
			
			CoaTreeNode resultTreeNode = new CoaTreeNode(key, descDisplay);
			resultTreeNode.setAccNature(true);
			resultTreeNode.setItemId(accNatureId);
			resultTreeNode.setOpen(true);
			resultTreeNode.setParentAccNature(false);
			resultTreeNode.setFolder(true);
			
			accTreeRoot.addChildren(resultTreeNode);
		}
	}
	
	/**
	 * Tree node that also carries the item id and flags marking it as an account or nature node;
	 * these extras go to the client in the node JSON and are read back in addNode.
	 */
	public static class CoaTreeNode extends TreeNode<CoaTreeNode> {
		private static final long serialVersionUID = -7683535462838850184L;
		
		private boolean parentAccNature = false;
		private boolean acc = false;
		private boolean accNature = false;
		
		private Long itemId = 0L;

		public CoaTreeNode() {
			super();
		}

		public CoaTreeNode(String treeNodeKey, String treeNodeMess) {
			super(treeNodeKey, treeNodeMess);
		}

		public CoaTreeNode(String treeNodeKey, String treeNodeMess, CoaTreeNode parent) {
			super(treeNodeKey, treeNodeMess, parent);
		}

		/**
		 * Lets the base tree create new nodes of this subtype.
		 */
		@Override
		protected CoaTreeNode getTreeNodeInstance() {
			return new CoaTreeNode();
		}
		
		@Override
		public JSONObject getTreeNodeJSON() {
			JSONObject nodeJson = super.getTreeNodeJSON();
			nodeJson.put("itemId", this.itemId);
			nodeJson.put("parentAccNature", this.parentAccNature);
			nodeJson.put("acc", this.acc);
			nodeJson.put("accNature", this.accNature);
			return nodeJson;
		}
		
		/**
		 * Only keys present in the JSON overwrite fields; missing keys keep their current values.
		 */
		@Override
		public void getTreeNodeDataFromJSON(JSONObject json) {
			super.getTreeNodeDataFromJSON(json);

			if (!json.isEmpty()) {
				if (json.containsKey("itemId"))
					setItemId(json.getLong("itemId"));
				
				if (json.containsKey("parentAccNature")) {
					setParentAccNature(json.getBoolean("parentAccNature"));
				}
				
				if (json.containsKey("acc")) {
					setAcc(json.getBoolean("acc"));
				}
				
				if (json.containsKey("accNature")) {
					setAccNature(json.getBoolean("accNature"));
				}
			}
		}

		public Long getItemId() {
			return itemId;
		}

		public void setItemId(Long itemId) {
			this.itemId = itemId;
		}

		public boolean isParentAccNature() {
			return parentAccNature;
		}

		public void setParentAccNature(boolean parentAccNature) {
			this.parentAccNature = parentAccNature;
		}

		public boolean isAcc() {
			return acc;
		}

		public void setAcc(boolean acc) {
			this.acc = acc;
		}

		public boolean isAccNature() {
			return accNature;
		}

		public void setAccNature(boolean accNature) {
			this.accNature = accNature;
		}
		
	}
	
	/**
	 * Acts only when isAddAcct is "true": rebuilds the clicked node from its JSON and opens the
	 * account form for this set. For key "acc-12" the new account gets upLvlAccId 12, for "nat-7"
	 * accNatureId 7; the key "root" matches neither, so only coaSetId is passed.
	 */
	public void addNode(TreeAddBehaviorEvent event) {
		Map<String, String> params = event.getParams();
		if(params != null && params.containsKey("isAddAcct") && params.get("isAddAcct").equals("true")) {
			CoaTreeNode myNode = new CoaTreeNode();
			myNode.getTreeNodeDataFromJSON(JSONObject.parseObject(params.get("treeNode")));
			
			Map<String, Object> accParams = new HashMap<>();
			accParams.put("coaSetId", getMainData().getLong(1, "id") + "");
			
			String curTreeNodeKey = myNode.getTreeNodeKey();
			if (curTreeNodeKey.contains("acc")) {
				accParams.put("upLvlAccId", curTreeNodeKey.substring(4));
				
			} else if (curTreeNodeKey.contains("nat")) {
				accParams.put("accNatureId", curTreeNodeKey.substring(4));
			}
			
			WebUtil.openFrame("account", accParams);
		}
	} 
} // end of CoaSetBean
