/*
 * Opens the tree dialog and the table lookup dialog, and maps an edit table's current cell to a
 * model row index. Both dialog kinds pass their options to the dialog page as CawDialog
 * parameters, attach an optional callback and show it with WebUtil.showDialog; each short overload
 * fills defaults and ends in the longest one. The row helpers read table models from the view
 * variable cawTableModel, a map keyed by table name.
 */
package com.zaldator.erp.root.bean.util;

import com.alibaba.fastjson.JSON;
import com.zaldator.bean.view.ScreenView;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.config.Option;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.interfaces.TableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;

import java.util.HashMap;
import java.util.Map;

public class RootWebUtil {

   /**
    * Page that every showTreeDialog overload opens; as a public static field, a change to it
    * affects all later calls.
    */
   public static String treeDialogPath = "/view/erp/core/dialog/treeDialog.faces";

   public static void showTreeDialog(String title, SqlTable treeTable) {
      showTreeDialog(title, treeTable, null);
   }

   public static void showTreeDialog(String title, SqlTable treeTable, DialogCallback callback) {
      // Defaults: dialog name TreeDialog, not editable, draggable, with check boxes and toolbar,
      // root hidden.
      showTreeDialog(title, "TreeDialog", treeTable, callback, false, true, true, true, false);
   }

   public static void showTreeDialog(String title, String dialogName, SqlTable treeTable, DialogCallback callback,
                  boolean editable, boolean draggable, boolean enableCheck, boolean showToolbar, boolean showRoot) {
      // The add, remove and rename buttons follow editable, so a read-only tree shows none of
      // them.
      showTreeDialog(title, dialogName, treeTable, callback, editable, draggable, enableCheck, showToolbar, editable, editable, editable, showRoot);
   }

   public static void showTreeDialog(String title, String dialogName, SqlTable treeTable, DialogCallback callback,
             boolean editable, boolean draggable, boolean enableCheck, boolean showToolbar, boolean showAddBtn, boolean showRemoveBtn, boolean showRenameBtn,
             boolean showRoot) {
      CawDialog dialog = new CawDialog(treeDialogPath, dialogName);
      dialog.addParam("editable", editable);
      dialog.addParam("draggable", draggable);
      dialog.addParam("enableCheck", enableCheck);
      dialog.addParam("showToolbar", showToolbar);
      dialog.addParam("showAddBtn", showAddBtn);
      dialog.addParam("showRemoveBtn", showRemoveBtn);
      dialog.addParam("showRenameBtn", showRenameBtn);
      dialog.addParam("showRoot", showRoot);
      // The tree table reaches the page as a JSON string made by fastjson.
      dialog.addParam("treeTable", JSON.toJSONString(treeTable));
      if(callback != null) {
         dialog.setCallback(callback);
      }
      WebUtil.showDialog(dialog);
   }

   /**
    * Opens a lookup only when the table and column exist and the column has a non-empty
    * lookupType; multiSelect is read from the column option.
    */
   public static void browseData(EditTable eTable, String colName, int rowIndex) {
      if(eTable == null) {
         return;
      }
      Option column = eTable.getColumn(colName);
      if(column == null) {
         return;
      }
      if(!StringLib.isEmpty((String) column.getAttributeValue("lookupType",""))) {
         browseData(eTable, colName, (Boolean) column.get("multiSelect"), rowIndex);
      }
   }

   public static void browseData(EditTable eTable, String colName, boolean multiSelect, int rowIndex) {
      browseData(eTable, colName, null, multiSelect, rowIndex);
   }

   public static void browseData(EditTable eTable, String colName, String from, boolean multiSelect, int rowIndex) {
      // Defaults: from derived later from table and column, no select all, status field
      // selectStatus, dialog name tablelookup.
      browseData(eTable, colName, from, multiSelect, rowIndex, false, "selectStatus", "tablelookup");
   }

   public static void browseData(EditTable eTable, String colName, String from, boolean multiSelect, int rowIndex, boolean selectAll, String selectStatus, String dialogName) {
      browseData(eTable, colName, from, multiSelect, rowIndex, selectAll, selectStatus, dialogName, null);
   }

   public static void browseData(EditTable eTable, String colName, String from, boolean multiSelect, int rowIndex
      , boolean selectAll, String selectStatus, String dialogName, DialogCallback callback) {
      if(eTable == null) {
         return;
      }
      Option column = eTable.getColumn(colName);
      if(column == null) {
         return;
      }
      // Repeats the short overload's guard, so direct calls on a column without a lookup also
      // return quietly.
      if(StringLib.isEmpty((String) column.getAttributeValue("lookupType",""))) {
         return;
      }
      CawDialog dialog = new CawDialog("/view/dialog/tablelookup.faces",dialogName);
      // The cell's own search, as its button looks up: the line's type may name another than the column's.
      dialog.addParam("lookupType", eTable.getCellLookupType(rowIndex, colName));
      dialog.addParam("multiSelect", multiSelect);
      dialog.addParam("selectAll", selectAll);
      dialog.addParam("selectStatus", selectStatus);
      // With no from given it is built from table and column, e.g. table order and column itemId
      // give order_itemId.
      if(StringLib.isEmpty(from)) {
         from = eTable.getTableName() + "_" + colName;
      }
      dialog.addParam("from", from);
      dialog.addParam("sourceId", eTable.getId());
      dialog.addParam("allowAnyValue", column.get("allowAnyValue"));
      // isCode is true only when the column's lookupShowField is code.
      dialog.addParam("isCode", column.get("lookupShowField").equals("code"));
      dialog.addParam("rowIndex", rowIndex);

      // the business entity of the view: its frame's, or its dialog's
      dialog.addParam("beId", ScreenView.beId(WebUtil.getViewController()));
      // pvs carries the current view state to the dialog.
      dialog.addParam("pvs", FacesUtil.getViewState());

      // The same parameter map is also kept as the view variable browseDataParam, so code in this
      // view can read what was sent.
      WebUtil.getViewController().setVariable("browseDataParam", (HashMap)dialog.getParams());
      if(callback != null) {
         dialog.setCallback(callback);
      }
      WebUtil.showDialog(dialog);
   }

   public static void reloadEditTable(String eTableId) {
      // Reloads the grid on the client by running EditTable.reloadGrid with the table's faces id.
      FacesAssistant.getCurrentInstance().execute("EditTable.reloadGrid('" + WebUtil.getFacesId(eTableId) + "');");
   }

   /**
    * Uses the table's own model, or else the one cached under its table name, to turn the current
    * cell's row id into a row index; -1 when neither model exists.
    */
   public static int getEditTableRowIndex(EditTable eTable){

      Object model = eTable.getModel();
      if(eTable.getModel() == null){
         model = getTableModel(eTable.getTableName());
      }
      if(model == null){
         return -1;
      }
      return ((TableModel) model).getRowIndex(eTable.getCellRowid());
   }

   /**
    * Null when the view has no cawTableModel map or the map has no entry for the name.
    */
   public static EditTableModel getTableModel(String tableName){
      Map<String, EditTableModel>  map = (Map<String, EditTableModel> )  WebUtil.getViewController().getVariable("cawTableModel");
      if(map == null){
         return null;
      }
      return map.get(tableName);
   }
}
