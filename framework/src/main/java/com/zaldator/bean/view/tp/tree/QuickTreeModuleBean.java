package com.zaldator.bean.view.tp.tree;

import com.zaldator.bean.view.ModuleBean;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.tree.DefaultTreeNode;
import com.zaldator.web.config.NavMenu;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;

import com.alibaba.fastjson.JSONObject;

import org.apache.http.HttpResponse;

/**
 * A module screen that keeps one record per module of the program, chosen in a tree of the
 * program's modules (the navigation menu): choosing a module opens its record, or a new one whose
 * key field holds the module's name.
 */
public class QuickTreeModuleBean extends ModuleBean {

    private static final long serialVersionUID = 1L;

    private String restPath;
    private String keyField;
    private String tabTitle = "";
    private DefaultTreeNode quickLookTree;

    /**
     * @param restPath the screen's path under the REST root
     * @param keyField the field of the record that holds the module's name
     */
    public void initName(String restPath, String keyField) {
        this.restPath = restPath;
        this.keyField = keyField;
    }

    public String getRestPath() {
        return restPath;
    }

    public String getTabTitle() {
        return tabTitle;
    }

    public void setTabTitle(String tabTitle) {
        this.tabTitle = tabTitle;
    }

    /** The tree of the program's modules: the menu's folders and the modules they open. */
    public DefaultTreeNode getQuickLookTree() {
        if (quickLookTree == null) {
            quickLookTree = new DefaultTreeNode(NavMenu.ROOT_CODE, "");
            quickLookTree.setFolder(true);
            MenuItemConfig root = CawGlobal.getNavMenu(NavMenu.ROOT_CODE);
            if (root != null) {
                addNodes(quickLookTree, root);
            }
        }
        return quickLookTree;
    }

    private void addNodes(DefaultTreeNode parent, MenuItemConfig menu) {
        if (menu.getChildren() == null) {
            return;
        }
        for (MenuItemConfig child : menu.getChildren()) {
            if (child.isFolder()) {
                DefaultTreeNode folder = new DefaultTreeNode(child.getCode(), child.getMessCode(), parent);
                folder.setFolder(true);
                parent.addChildren(folder);
                addNodes(folder, child);
            } else if (child.getModule() != null && !child.getModule().isEmpty()) {
                parent.addChildren(new DefaultTreeNode(child.getModule(), child.getMessCode(), parent));
            }
        }
    }

    /** The tree node of the module, or null. */
    public DefaultTreeNode getNodeByModule(String module) {
        return find(getQuickLookTree(), module);
    }

    private static DefaultTreeNode find(DefaultTreeNode node, String key) {
        if (key.equals(node.getTreeNodeKey()) && !node.isFolder()) {
            return node;
        }
        for (DefaultTreeNode child : node.getAllChild()) {
            DefaultTreeNode found = find(child, key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Opens the record of the module: the record whose key field holds the module's name, or a
     * new record for it.
     */
    public void openModuleSetting(String moduleName) {
        RestfulWs ws = WsFactory.createWS("entity/getIdByCode/" + getModuleController().getModule(), WsType.get);
        ws.addQueryParam("menuCode", getModuleController().getMenuCode());
        ws.addQueryParam("code", moduleName);
        ws.addQueryParam("beId", String.valueOf(getModuleController().getBeId()));
        HttpResponse response = ws.sendRequest();
        long recordId = 0;
        if (WsFactory.isResponseOK(response)) {
            JSONObject result = JSONObject.parseObject(WsFactory.resolveResponse(response));
            recordId = result == null ? 0 : result.getLongValue("id");
        }
        if (recordId > 0) {
            getModuleController().readRecord(recordId);
        } else {
            getModuleController().createRecord();
            getMainData().setValue(1, keyField, moduleName);
        }
    }
}
