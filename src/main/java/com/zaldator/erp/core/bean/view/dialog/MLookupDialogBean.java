/*
 * Runs a dialog where the user builds a list of records of one lookup type, starting from a list
 * the caller passes in as either ids or codes. initialized reads the caller's parameters and
 * resolves the starting entries into StLookupDto objects. It stores them in the controller
 * variable lookupList, which valueChange appends picked records to. On confirm, actionPerformed
 * turns that variable back into ids or codes and returns both forms to the caller. lookupParameter
 * hands the caller's extra conditions and, in code mode, the prepared data to the dialog's lookup.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreMLookupDialog")
@ViewScoped
public class MLookupDialogBean extends ViewBean {

  private static final long serialVersionUID = 1L;
  /**
   * True when the caller passes records by id (read as a list of Long), false when by code (list
   * of String); it decides how entries are resolved, what confirm returns and whether prepared
   * data reaches the lookup.
   */
  private boolean isId;
  private String lookupType;
  private String lookupTitle;
  /**
   * Optional caller-supplied rows; in code mode, when non-empty, codes are matched against these
   * rows instead of running a search.
   */
  private SqlTable lookupData;
  private List<FormatCond> conds;
  /**
   * Raw list whose elements are Long or String depending on isId; it is reused on confirm to hold
   * the returned values.
   */
  private List lookupList;

  @Override
  protected void initialized() {
    lookupType = ConvertLib.toString(getController().getParam("lookupType"));
    lookupTitle = ConvertLib.toString(getController().getParam("lookupTitle"));
    lookupData = MacJSONUtil.jsonToObject(ConvertLib.toString(getController().getParam("lookupData")),
        SqlTable.class);
    conds = MacJSONUtil.jsonToList(ConvertLib.toString(getController().getParam("conds")), FormatCond.class);
    isId = ConvertLib.toBoolean(getController().getParam("isId"));
    if (isId)
      lookupList = MacJSONUtil.jsonToList(ConvertLib.toString(getController().getParam("lookupList")), Long.class);
    else
      lookupList = MacJSONUtil.jsonToList(ConvertLib.toString(getController().getParam("lookupList")), String.class);

    getController().setVariable("lookupType", lookupType);

    // Without a title parameter the title comes from the lookup type's search info (getTitle,
    // which also sets lookupLabel); otherwise the parameter is used as a message key.
    if (StringLib.isEmpty(lookupTitle)) {
      getController().setVariable("lookupTitle", getTitle());
    } else {
      getController().setVariable("lookupTitle", CawGlobal.getMess(lookupTitle));
    }

    ArrayList<StLookupDto> dtoList = new ArrayList<>();
    // An empty type or empty list leaves dtoList empty, so the dialog starts with no entries, yet
    // the variable is still set below.
    if (!StringLib.isEmpty(lookupType) && lookupList != null && lookupList.size() > 0) {

      SqlTable lookupTable = null;

      // Id mode makes one getDto call per id, in the caller's order, and leaves lookupTable null
      // so the row conversion below is skipped.
      if (isId) {
        for (Object lookupId : lookupList) {
          dtoList.add(StLookupLib.getDto(lookupType, ConvertLib.toLong(lookupId)));
        }
      } else if (lookupData != null && lookupData.size() > 0) {
        if (lookupList.size() > 0) {
          // Rows are copied in lookupData's order, not the list's order, at most once each because
          // of the break, and codes with no row are dropped. For example, data codes A, B, C with
          // list [C, A] give a table A, C.
          lookupTable = lookupData.genEmptyTable();
          for (int rec = 1; rec <= lookupData.size(); rec++) {
            for (Object code : lookupList) {
              if (lookupData.getValueStr(rec, "code").equals(code)) {
                SqlTableLib.copyRow(rec, lookupData, lookupTable);
                break;
              }
            }
          }
        }
      } else {
        // With no prepared data the codes are searched with a "code in" condition whose right side
        // quotes each code. For example, codes A and O'B become 'A', 'O''B'.
        List<FormatCond> appendConds = new ArrayList<>();
        if (lookupList.size() > 0) {
          FormatCond cond = new FormatCond();
          cond.setLeftField("code");
          cond.setOperator("in");
          StringBuffer sb = new StringBuffer();
          boolean first = true;
          for (Object code : lookupList) {
            if (first)
              first = false;
            else
              sb.append(", ");
            // quotes inside a code are doubled so the literal stays closed
            sb.append("'" + String.valueOf(code).replace("'", "''") + "'");
          }
          cond.setRightField(sb.toString());
          appendConds.add(cond);
        }
        lookupTable = ErpQueryUtil.searchWsData(lookupType, null, appendConds);
      }

      // Rows from either code-mode path become entries with id, code and a description.
      if (lookupTable != null && lookupTable.size() > 0) {
        StLookupDto myLookUp = null;
        for (int i = 1; i <= lookupTable.size(); i++) {
          myLookUp = new StLookupDto();
          myLookUp.setId(lookupTable.getLong(i, "id"));
          myLookUp.setCode(lookupTable.getString(i, "code"));
          // A language-specific desc__lang column wins over desc when both exist.
          if (lookupTable.isFieldExist("desc__lang")) {
            myLookUp.setDesc(lookupTable.getString(i, "desc__lang"));
          } else if (lookupTable.isFieldExist("desc")) {
            myLookUp.setDesc(lookupTable.getString(i, "desc"));
          }
          // Checks the description set above, so the code is used only when no description was found.
          if (StringLib.isEmpty(myLookUp.getDesc()))
            myLookUp.setDesc(lookupTable.getString(i, "code"));
          dtoList.add(myLookUp);
        }
      }
    }
    // This variable is the entry list the view shows and that valueChange and confirm work on.
    getController().setVariable("lookupList", dtoList);
  }

  /**
   * A record picked in the lookup of the dialog's lookup type (the variable pickId) joins the list: the row picked (a row
   * of the prepared data in code mode), else the record of the typed id.
   */
  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
    // Only the pickId component with a positive id adds an entry; zero or a non-numeric value is
    // ignored.
    if ("pickId".equals(vce.getComponent().getId()) && ConvertLib.toLong(vce.getNewValue()) > 0) {
      Object picked = vce.getComponent() instanceof LookupField ? ((LookupField) vce.getComponent()).getSubmittedDto() : null;
      ((List<StLookupDto>) getController().getVariable("lookupList")).add(picked != null ? (StLookupDto) picked
          : StLookupLib.getDto(lookupType, ConvertLib.toLong(vce.getNewValue())));
    }
  }

  private DialogController getController() {
    return (DialogController) this.controller;
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String actionCommand = vae.getActionCommand();

    if ("confirm".equals(actionCommand)) {

      Map<String, Object> obj = new HashMap<>();

      // Reads the entry list set in initialized, including any records added by valueChange.
      ArrayList<StLookupDto> dtoList = (ArrayList<StLookupDto>) getController().getVariable("lookupList");
      // The list is cleared and refilled so the returned values match the current entries in the
      // same order.
      if (lookupList == null)
        lookupList = new ArrayList<>();
      else
        lookupList.clear();

      for (StLookupDto dto : dtoList) {
        if (isId) {
          lookupList.add(dto.getId());
        } else {
          lookupList.add(dto.getCode());
        }
      }

      // The caller receives both the plain ids or codes and the full entries.
      obj.put("lookupList", lookupList);
      obj.put("lookupDto", dtoList);
      ((DialogController) this.controller).closeDialog(DialogObject.DialogStatus.OK, obj);
    } else if ("cancel".equals(actionCommand)) {
      ((DialogController) this.controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
    } else if ("langChanged".equals(actionCommand)) {
      // Recomputes the title in the new language using the same rule as initialized.
      if (StringLib.isEmpty(lookupTitle)) {
        getController().setVariable("lookupTitle", getTitle());
      } else {
        getController().setVariable("lookupTitle", CawGlobal.getMess(lookupTitle));
      }
    }
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
    StParameter param = (StParameter) event.getSource();

    // The caller's conditions are appended to the parameters of every lookup the dialog opens.
    if (conds != null && conds.size() > 0) {
      param.getAppendConds().addAll(conds);
    }

    // Prepared data is sent as JSON only in code mode and only when the caller supplied rows.
    if (!isId && lookupData != null && lookupData.size() > 0) {
      param.addParam("preparedData", MacJSONUtil.objectToJson(lookupData));
    }
  }

  public String getTitle() {
    // Returns the translated message of the type's search info and, as a side effect, stores it as
    // lookupLabel; with no search info it returns an empty string and leaves lookupLabel unset.
    StSearchInfo stSearch = CawGlobal.getSearchInfo(lookupType);
    if (stSearch != null) {
      getController().setVariable("lookupLabel", CawGlobal.getMess(stSearch.getMess()));
      return CawGlobal.getMess(stSearch.getMess());
    } else {
      return "";
    }
  }
}
