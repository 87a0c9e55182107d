/*
 * Backs a dialog that shows a checkable tree and returns the checked leaves grouped by their
 * parent key. initialized copies display flags and a title from the dialog parameters. When the
 * "treeTable" parameter holds rows, initTree turns each row of parentKey, curKey, messCode and an
 * optional checked flag into a node under the root held in bomTree. On "confirm", actionPerformed
 * walks bomTree and closes the dialog with a JSON map of keys. "cancel" closes it with no result.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.tree.DefaultTreeNode;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreTreeDialog")
@ViewScoped
public class TreeDialogBean extends ViewBean {

  private static final long serialVersionUID = -9174393963557647933L;
  private String title;
  private boolean editable;
  private boolean draggable;
  private boolean enableCheck;
  private boolean showToolbar;
  private boolean showAddBtn;
  private boolean showRemoveBtn;
  private boolean showRenameBtn;
  private boolean showRoot;
  private DefaultTreeNode bomTree;

  @Override
  protected void initialized() {
    // The root is created before the parameters are read, so bomTree is a lone root when no tree
    // table arrives.
    bomTree = new DefaultTreeNode("root", "");
    editable = ConvertLib.toBoolean(getController().getParam("editable"));
    draggable = ConvertLib.toBoolean(getController().getParam("draggable"));
    enableCheck = ConvertLib.toBoolean(getController().getParam("enableCheck"));
    showToolbar = ConvertLib.toBoolean(getController().getParam("showToolbar"));
    showAddBtn = ConvertLib.toBoolean(getController().getParam("showAddBtn"));
    showRemoveBtn = ConvertLib.toBoolean(getController().getParam("showRemoveBtn"));
    showRenameBtn = ConvertLib.toBoolean(getController().getParam("showRenameBtn"));
    showRoot = ConvertLib.toBoolean(getController().getParam("showRoot"));
    title = ConvertLib.toString(getController().getParam("title"));
    // The title is kept as a message key; getTitle resolves it on every call.
    if (StringLib.isEmpty(title)) {
      title = "ce01_core.columnList";
    }
    String treeTableStr = ConvertLib.toString(getController().getParam("treeTable"));
    SqlTable treeTable = MacJSONUtil.jsonToObject(treeTableStr, SqlTable.class);
    // A null or empty tree table skips building, leaving only the root.
    if (treeTable != null && treeTable.size() > 0) {
      initTree(treeTable);
    }
  }

  private void initTree(SqlTable treeTable) {

    HashMap<String, DefaultTreeNode> treeNode = new HashMap<String, DefaultTreeNode>();
    // Rows are reordered on parentKey and curKey before linking. A node finds its parent only if
    // the parent's row was handled earlier, because lookup uses nodes already placed in treeNode.
    MacSqlTableLib.changeOrder(treeTable, new String[]{"parentKey", "curKey"});
    // The checked column is optional; without it every node starts unchecked.
    boolean checkExists = treeTable.isFieldExist("checked");
    for (int rec : treeTable) {
      String parentKey = treeTable.getValueStr(rec, "parentKey");
      String curKey = treeTable.getValueStr(rec, "curKey");
      String nodeMess = treeTable.getValueStr(rec, "messCode");
      boolean checked = false;
      if (checkExists) {
        checked = treeTable.getBoolean(rec, "checked");
      }
      // A row with no curKey is keyed by its parentKey, so it replaces the map entry for that key
      // and later children attach to it.
      if (StringLib.isEmpty(curKey)) {
        curKey = parentKey;
      }
      DefaultTreeNode parentNode = treeNode.get(parentKey);
      // A parent key not yet in the map puts the node directly under the root. For rows (A, "")
      // then (A, x), the first gives node A under the root and the second puts x under A.
      if (!treeNode.containsKey(parentKey)) {
        parentNode = bomTree;
      }

      // The shown text is the message for messCode. The code itself is stored on the node as well.
      DefaultTreeNode columnNode = new DefaultTreeNode(curKey, CawGlobal.getMess(nodeMess), parentNode);
      columnNode.setTreeNodeMessCode(nodeMess);
      columnNode.setChecked(checked);
      treeNode.put(curKey, columnNode);
    }

    // The root and every folder returned by getAllChild are opened, so the tree starts expanded.
    bomTree.setOpen(true);
    for (DefaultTreeNode node : bomTree.getAllChild()) {
      if (node.isFolder()) {
        node.setOpen(true);
      }
    }

  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String actionCommand = vae.getActionCommand();

    if ("confirm".equals(actionCommand)) {
      Map<String, List<String>> fieldMap = new HashMap<>();
      // Only checked non-folder nodes are returned; a checked folder adds nothing itself. Checked
      // leaves x and y under A give {"A":["x","y"]}.
      for (DefaultTreeNode node : bomTree.getAllChild()) {
        if (!node.isFolder() && node.isChecked()) {
          String nodeKey = node.getTreeNodeKey();
          String parentKey = node.getParentNodeKey();
          List<String> fieldList = new ArrayList<>();
          // The list already stored for this parent is reused, so the put stores the same growing
          // list again.
          if (fieldMap.containsKey(parentKey)) {
            fieldList = fieldMap.get(parentKey);
          }

          fieldList.add(nodeKey);
          fieldMap.put(parentKey, fieldList);
        }
      }
      ((DialogController)controller).closeDialog(DialogObject.DialogStatus.OK, MacJSONUtil.objectToJson(fieldMap));
    } else if ("cancel".equals(actionCommand)) {
      ((DialogController)controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
    }
  }

  public String getTitle() {
    return CawGlobal.getMess(title);
  }

  private DialogController getController() {
    return (DialogController) controller;
  }

  public boolean isEditable() {
    return editable;
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  public boolean isDraggable() {
    return draggable;
  }

  public void setDraggable(boolean draggable) {
    this.draggable = draggable;
  }

  public boolean isEnableCheck() {
    return enableCheck;
  }

  public void setEnableCheck(boolean enableCheck) {
    this.enableCheck = enableCheck;
  }

  public boolean isShowToolbar() {
    return showToolbar;
  }

  public void setShowToolbar(boolean showToolbar) {
    this.showToolbar = showToolbar;
  }

  public boolean isShowAddBtn() {
    return showAddBtn;
  }

  public void setShowAddBtn(boolean showAddBtn) {
    this.showAddBtn = showAddBtn;
  }

  public boolean isShowRemoveBtn() {
    return showRemoveBtn;
  }

  public void setShowRemoveBtn(boolean showRemoveBtn) {
    this.showRemoveBtn = showRemoveBtn;
  }

  public boolean isShowRenameBtn() {
    return showRenameBtn;
  }

  public void setShowRenameBtn(boolean showRenameBtn) {
    this.showRenameBtn = showRenameBtn;
  }

  public boolean isShowRoot() {
    return showRoot;
  }

  public void setShowRoot(boolean showRoot) {
    this.showRoot = showRoot;
  }

  public DefaultTreeNode getBomTree() {
    return bomTree;
  }

  public void setBomTree(DefaultTreeNode bomTree) {
    this.bomTree = bomTree;
  }
}
