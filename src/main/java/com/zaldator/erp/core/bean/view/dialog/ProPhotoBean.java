/*
 * Runs a dialog that edits a table of photo rows passed in by the caller, and shows an image code
 * for the selected row. At start it reads the caller's parameters and adds an "imgCode" column if
 * the table lacks one. It then fills that column by searching "proPhoto" for every row's photoId,
 * and wraps the table for the edit grid. Lookups on the photoId column are limited to photos of
 * the proInfo record whose print flag is 1 and that are not already in the table; picking several
 * lookup results adds rows. The "imgCode" controller variable follows the selected row, and
 * beforeClose drops the column only if this bean added it.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.TableData;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "coreProPhoto")
@ViewScoped
public class ProPhotoBean extends ViewBean implements DialogViewListener {

  private static final long serialVersionUID = 1L;

  /**
   * The table passed as the "photo" parameter; every edit and the added column go into this
   * object, and its rows are addressed from 1.
   */
  private SqlTable photo;
  private String tableName;
  private TableData photoTable;
  /**
   * True only when initialized created the imgCode column, so beforeClose never removes a column
   * the caller supplied.
   */
  private boolean imgCodeAdded;

  @Override
  protected void initialized() {
    setTableName((String) getController().getParam("tableName"));
    photo = (SqlTable) getController().getParam("photo");
    controller.setVariable("proInfo", (StLookupDto) getController().getParam("proInfo"));
    // The column must exist before the lookup below and assign_photo_footer write imgCode values
    // into it.
    if (!photo.isFieldExist("imgCode")) {
      photo.addField(new SqlTableField("imgCode", String.class));
      imgCodeAdded = true;
    }

    // Builds a comma list of every row's photoId, for example rows holding 5 and 9 give "5, 9";
    // unlike lookupParameter, rows with photoId 0 are not skipped here.
    StringBuffer buffer = new StringBuffer();
    for (int i = 1; i <= photo.size(); i++) {
      if (i != 1)
        buffer.append(", ");
      buffer.append(photo.getLong(i, "photoId"));
    }

    List<FormatCond> conds = ListLib.newList();
    conds.add(ErpQueryUtil.simpleCond("id", "in", buffer.toString()));
    // A null or empty result leaves every imgCode cell unset.
    SqlTable prophoto = ErpQueryUtil.searchWsData("proPhoto", null, conds);
    if (prophoto != null && prophoto.size() > 0) {
      // The index is keyed on the result's id as a string, so each photoId is turned into a string
      // with String.valueOf before seeking.
      TableStaticIndexAdapter prophotoIndex = new TableStaticIndexAdapter(prophoto) {

        @Override
        public String getIndexKey() {
          return src.getValueStr(srcRow, "id");
        }
      };
      prophotoIndex.action();
      int index;
      for (int i = 1; i <= photo.size(); i++) {
        // seek gives a positive row number on a match; any other value leaves that row's imgCode
        // untouched.
        index = prophotoIndex.seek(String.valueOf(photo.getLong(i, "photoId")));
        if (index > 0)
          photo.setValue(i, "imgCode", prophoto.getValue(index, "imgCode"));
      }
    }

    // The image code shown when the dialog opens is that of row 1.
    updatePhotoCode(1);
    photoTable = new TableData(photo);
    // The listener adds proId and togglePhotoTab to the parameters when a new record is started
    // from the photoId column.
    photoTable.addListener(new DefaultActionListener());
  }

  protected EditTableModel getPhotoModel(EditTable eTable) {
    return eTable.getModel();
  }

  private DialogController getController() {
    return (DialogController) controller;
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    String compId = event.getComponentId();
    StParameter param = (StParameter) event.getSource();
    if (compId.equals("prophoto") && ("photoId").equals(event.getLookupAction().getFrom())) {
      List<FormatCond> appendConds = param.getAppendConds();
      appendConds.add(ErpQueryUtil.simpleCond("prophoto.hId", "=",
          ((StLookupDto) getController().getVariable("proInfo")).getId() + ""));
      appendConds.add(ErpQueryUtil.simpleCond("#prophoto#.print = 1"));

      StringBuffer sb = new StringBuffer();
      boolean first = true;
      for (int i = 1; i <= photo.size(); i++) {
        long photoId = photo.getLong(i, "photoId");
        if (photoId != 0) {
          if (first)
            first = false;
          else
            sb.append(", ");
          sb.append(photoId);
        }
      }
      if (sb.length() != 0)
        appendConds.add(ErpQueryUtil.simpleCond("prophoto.id", "not in", sb.toString()));
    }
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    UIComponent component = vce.getComponent();
    if (component instanceof EditTable) {
      EditTable eTable = (EditTable) component;
      int rowIndex = getPhotoModel(eTable).getRowIndex(eTable.getCellRowid());
      String columnName = eTable.getCellColumnName();
      SqlTable myTable = eTable.getLookupResult();

      if ("photoId".equals(columnName)) {
        if (myTable != null && myTable.size() > 0) {
          assign_photo_footer(eTable, myTable, rowIndex);
        } else {
          photo.setString(rowIndex, "desc", "");
        }
        updatePhotoCode(rowIndex);
      }
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    String actionCommand = vae.getActionCommand();
    UIComponent component = vae.getComponent();

    if (("confirm").equals(actionCommand)) {
      getController().closeDialog(DialogObject.DialogStatus.OK, null);
      return;
    } else if (("cancel").equals(actionCommand)) {
      getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
      return;
    } else if ("prophoto".equals(component.getId())) {
      EditTable eTable = (EditTable) component;
      int rowIndex = getPhotoModel(eTable).getRowIndex(eTable.getCellRowid());
      if ("rowSelectEvent".equals(eTable.getActionCommand())) {
        updatePhotoCode(rowIndex);
      }
    }
  }

  @Override
  public boolean beforeClose(DialogObject returnObject) {
    if (imgCodeAdded)
      photo.deleteField("imgCode");
    return true;
  }

  public TableData getPhotoTable() {
    return photoTable;
  }

  public void setPhotoTable(TableData photoTable) {
    this.photoTable = photoTable;
  }

  /**
   * Falls back to the "tableName" request parameter while the field is empty.
   */
  public String getTableName() {
    if (StringLib.isEmpty(tableName)) {
      return ConvertLib.toString(FacesUtil.getRequestParamMap().get("tableName"));
    }
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  /**
   * Publishes the row's imgCode, or an empty string when its photoId is 0, then re-renders the
   * photo_imgCode component.
   */
  private void updatePhotoCode(int rowIndex) {
    long photoId = photo.getLong(rowIndex, "photoId");
    if (photoId != 0)
      getController().setVariable("imgCode", photo.getString(rowIndex, "imgCode"));
    else
      getController().setVariable("imgCode", "");
    WebUtil.update(new String[] {"photo_imgCode"});
  }

  /**
   * The first lookup result overwrites the edited row. Each further result fires an addRow event
   * and goes into the next row number. If the add fails, that result is skipped and rowIndex does
   * not advance. For example, 3 results picked at row 4 with both adds succeeding fill rows 4, 5
   * and 6. The grid is reloaded afterwards.
   */
  private void assign_photo_footer(EditTable eTable, SqlTable myTable, int rowIndex) {
    if (photo != null && myTable != null && myTable.size() > 0) {
      for (int i = 1; i <= myTable.size(); i++) {
        if (i != 1) {
          boolean flag = getTableModel(eTable).triggerTableEvent(eTable, TableAction.ActionType.addRow);
          if (!flag)
            continue;
          rowIndex++;
        }
        photo.setLong(rowIndex, "photoId", myTable.getLong(i, "id"));
        photo.setString(rowIndex, "desc", myTable.getString(i, "desc"));
        photo.setString(rowIndex, "imgCode", myTable.getString(i, "imgCode"));
      }
      MacWebUtil.reloadEditTable("prophoto");
    }
  }

  protected EditTableModel getTableModel(EditTable eTable) {
    return eTable.getModel();
  }

  class DefaultActionListener implements TableActionListener, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public void appendNewRecordParam(JSONObject paramObj, String tableName, int rowIndex, String columnName) {
      if ("photoId".equals(columnName)) {
        paramObj.put("proId", ((StLookupDto) getController().getVariable("proInfo")).getId());
        paramObj.put("togglePhotoTab", true);
      }
    }
  }
}
