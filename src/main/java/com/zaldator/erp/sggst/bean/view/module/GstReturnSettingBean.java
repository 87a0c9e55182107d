/*
 * Backs the GST return setting screen, whose rows sit in the "gstreturnformula" table. Each row
 * gets either a data source (a setting id plus a field, optionally narrowed to a list of tax
 * codes) or a formula built from lower-numbered boxes. After create, refresh and a successful
 * read, prepareData fills the display columns and closes the formula editor. The formula editor is
 * driven by editIndex and paraList together with the view variables "formula" and "showformula".
 * It opens on one row, inserts box labels and operators into the browser editor, test-evaluates
 * the result and writes back the stored form. Tax codes are picked through a multi-lookup dialog
 * whose target row is kept in the "rowIndex" view variable.
 */
package com.zaldator.erp.sggst.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.NumberPattern;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.entity.UICompItem;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

@ManagedBean(name = "gstReturnSetting")
@ViewScoped
public class GstReturnSettingBean extends MacModuleBean implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Row whose formula is open in the editor; 0 means the editor is closed, and closeShowVar sets
   * it back to 0.
   */
  private int editIndex;
  /**
   * Boxes the open row's formula may use. Each item's position matches the number in its "para_N"
   * command, so actionPerformed can index this list with that number.
   */
  private List<UICompItem> paraList = new ArrayList<UICompItem>();

  @Override
  public void initialized() {
    super.initialized();
  }

  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);
    prepareData(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
    // Only a read that reports a true status refreshes the display columns and the editor;
    // otherwise the previous state is kept.
    if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
      prepareData(action);
    }
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
    prepareData(action);
  }

  @Override
  public boolean beforeSaveAction(ModuleAction action) {
    return super.beforeSaveAction(action);
  }

   @Override
   public void lookupParameter(LookupDecorateEvent event) {
     super.lookupParameter(event);
     StParameter param = (StParameter) event.getSource();
     String compId = event.getComponentId();
     if ("gstreturnformula".equals(compId)) {
       SqlTable formula = getEntity().getData("gstreturnformula");
       int index = event.getLookupAction().getRowIndex();
       // For the data source search in a formula row, the row's taxRepGenSettingId is passed as a
       // lookup parameter, so the lookup receives the setting chosen in that same row.
       if(event.getStSearch().equals("gstReturnDataSrc"))
       {
         event.getLookupAction().getParam().addParam("taxRepGenSettingId", formula.getLong(index,"taxRepGenSettingId"));
       }
     }
   }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    UIComponent component = ve.getComponent();
    if(component instanceof EditTable)
    {
      EditTable eTable =(EditTable) ve.getComponent();
      String columnName = eTable.getCellColumnName();
      int index = MacWebUtil.getEditTableRowIndex(eTable);
      if("gstreturnformula".equals(eTable.getTableName()))
      {
        if("boxNo".equals(columnName))
        {
          SqlTable gstreturnformula = getEntity().getData("gstreturnformula");
          // A box number may appear in only one row; 0 is exempt, so any number of rows can leave
          // the box blank.
          for(int i:gstreturnformula)
          {
            if(i!=index && gstreturnformula.getValueNum(i,"boxNo")==ConvertLib.toDouble(ve.getNewValue()) && gstreturnformula.getValueNum(i,"boxNo")!=0) {
              MacWebUtil.addDuplicatedMessage(component, "ce01_vat.boxNo");
              return false;
            }
          }
          String formula = gstreturnformula.getString(index,"formula");
          // Collects every "[box...]" token in this row's formula; the lazy match stops at the
          // first closing bracket, so "[box1] + [box2]" gives two tokens.
          Pattern p = Pattern.compile("\\[box.*?\\]");
          Matcher m = p.matcher(formula);
          List<String> boxList = new ArrayList<String>();
          while(m.find()) {
              boxList.add(m.group());
          }
          if(boxList.size()>0) {
            for (String box : boxList) {
              // Strips the leading "[box" and the trailing "]". For example, "[box5]" gives 5, and
              // a new box number of 4 is then rejected because 5 >= 4: a formula may only refer to
              // strictly lower boxes.
              String num = box.substring(4, box.length() - 1);
              double curBoxNo = ConvertLib.toDouble(num);
              if (curBoxNo >= ConvertLib.toDouble(ve.getNewValue()) ) {
                MacWebUtil.addValidateMessage(component, new String[]{"Cannot use Box No. with value larger than or equal to itself"} );
                return false;
              }
            }
          }

          // The reverse check: if any other row's formula refers to the box number held in this
          // row, the change is refused with the referring row's box in the message.
          for (int i : gstreturnformula)
          {
            if(i!= index) {
              formula = gstreturnformula.getString(i,"formula");
              p = Pattern.compile("\\[box.*?\\]");
              m = p.matcher(formula);
              boxList = new ArrayList<String>();
              while(m.find()) {
                boxList.add(m.group());
              }
              if(boxList.size()>0) {
                for (String box : boxList) {
                  String num = box.substring(4, box.length() - 1);
                  double curBoxNo = ConvertLib.toDouble(num);
                  if (curBoxNo == gstreturnformula.getValueNum(index, "boxNo")) {
                    MacWebUtil.addValidateMessage(component, new String[]{"Current Box No. is used in box " + gstreturnformula.getValueNum(i, "boxNo")});
                    return false;
                  }
                }
              }
            }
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
    if(component instanceof EditTable) {
      EditTable eTable =(EditTable) vce.getComponent();
      String columnName = eTable.getCellColumnName();
      int index = MacWebUtil.getEditTableRowIndex(eTable);
      // Unlike validateValue, this branch matches the component id rather than the table name.
      if ("gstreturnformula".equals(vce.getComponent().getId())) {

        SqlTable gstreturnformula = getEntity().getData("gstreturnformula");
        if(columnName.equals("boxNo"))
        {

        }
        else if(columnName.equals("gstDataType"))
        {

        }
        else if(columnName.equals("dataSrcModule"))
        {

        }
        else if(columnName.equals("dataSrcField") && eTable.getLookupResult() != null)
        {
          // A picked data source is its field name (the lookup's code); its id is only its place in
          // the lookup's list.
          gstreturnformula.setString(index,"dataSrcField",eTable.getLookupResult().getString(1,"code"));
        }
        else if(columnName.equals("taxRepGenSettingId"))
        {
          // Picking a data source setting clears the chosen field. A non-zero setting also clears
          // the formula, because footerCellEditable allows a formula only on rows with no setting
          // and no field.
          gstreturnformula.setString(index,"dataSrcField","");
          if (ConvertLib.toLong(vce.getNewValue()) != 0) {
            gstreturnformula.setString(index,"formula","");
          }
        }
      }
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    String command = vae.getActionCommand();
    if(vae.getComponent() instanceof EditTable) {
      EditTable eTable = (EditTable) vae.getComponent();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      SqlTable gstreturnformula = getEntity().getData("gstreturnformula");
      // codeIdList is a comma-separated list of tax code ids. Empty pieces are skipped, so "12,,7"
      // preselects 12 and 7. The row is remembered in a view variable because dialogCallback runs
      // in a later request.
      if(command.equals("editCodeBtn")){
        String codeIdList = gstreturnformula.getValueStr(rowIndex,"codeIdList");
        String[] codeList_ = codeIdList.split(",");
        List<Long> codeList=new ArrayList<Long>();
        for (String code:codeList_)
        {
          if(!StringLib.isEmpty(code))
          codeList.add(ConvertLib.toLong(code));
        }
        setVariable("rowIndex",rowIndex);
        MacWebUtil.showMLookupDialog("taxCode",codeList);
      }
      else if(command.equals("formulaBtn")){
        // The same button toggles: pressing it on the row already open closes the editor, and
        // pressing it on another row switches the editor to that row.
        if(editIndex == rowIndex){
          closeShowVar();
        }
        else{
          editIndex = rowIndex;
          initFormula();
        }
      }
    }
    else if(command.startsWith("para_")) {
      int paraIndex = ConvertLib.toInteger(command.substring("para_".length()));
      UICompItem paraItem = paraList.get(paraIndex);
      String insertValue = "[" + paraItem.getFieldMess() + "]";
      FacesAssistant.getCurrentInstance().execute("$(\"[id$='formula']\").cmReplaceSelection('" + insertValue + "', '')");
    }
    else if(command.startsWith("btn_para_")){
      int paraIndex = ConvertLib.toInteger(command.substring("btn_para_".length()));
      // Indexes 0 to 3 map to + - * /; any other number is ignored.
      if(0<=paraIndex && paraIndex<4) {
        String[] operators = {" + ", " - ", " * ", " / "};
        String insertValue = operators[paraIndex];
        FacesAssistant.getCurrentInstance().execute("$(\"[id$='formula']\").cmReplaceSelection('" + insertValue + "', '')");
      }
    }
    else if(vae.getComponent().getId().equals("btn_validate")){
      // Validate only checks the formula, while OK also saves it into the open row and closes the
      // editor.
      validateFormula(false);
    }
    else if(vae.getComponent().getId().equals("btn_ok")){
      validateFormula(true);
    }
    else if(vae.getComponent().getId().equals("btn_quit")){
      closeShowVar();
    }
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);
    CawDialog dialog = (CawDialog) vae.getSource();
    String dialogName = dialog.getDialogName();
    SqlTable gstreturnformula = getEntity().getData("gstreturnformula");
    if ("MLookupDialog".equals(dialogName)) {
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
        int rowIndex = ConvertLib.toInteger(getVariable("rowIndex"));
        // A row index of 0 or less is skipped, and with it the dialog result.
        if(rowIndex>0) {
          Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
          List<Long> lookupList = (List<Long>) retMap.get("lookupList");
          String codeIdList = "";
          if (lookupList != null && lookupList.size() > 0) {
            for (Long id : lookupList) {
              // Joins the picked ids with commas and no spaces. For example, [12, 7] gives "12,7",
              // the same format the editCodeBtn branch splits.
              codeIdList += (codeIdList.isEmpty() ? "": ",") + id;
            }
          }
          // The comparison runs before the new value is written, so the row is marked modified
          // only when the selection actually changed.
          boolean dataChange = !gstreturnformula.getString(rowIndex, "codeIdList").equals(codeIdList);
          gstreturnformula.setValue(rowIndex, "codeIdList", codeIdList);

          gstreturnformula.setValue(rowIndex, "codeListMess", getCodeListMess(gstreturnformula.getValueStr(rowIndex, "codeIdList")));

          if (dataChange) {
            MacBeanUtil.setModifyField(gstreturnformula, rowIndex);
          }
          UIComponent comp = WebUtil.findComponent("gstreturnformula");
          if ( comp != null & comp instanceof EditTable)
          {
            ((EditTable) comp).fireTableRowUpdate(
                    getTableModel("gstreturnformula").getRowId(rowIndex));
            MacWebUtil.partialUpdateEditTable((EditTable) comp);
          }
          // Runs in the browser and flags the surrounding frame as modified when a frame object
          // exists.
          FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame" +
                  ".updateFrameTitle();};");
        }
      }
    }
  }

  /**
   * Rows of type "checkbox" can edit none of these four columns. A data source field needs a
   * setting id, the tax code button needs both a setting and a field, and the formula button needs
   * neither. Any other column or table is editable.
   */
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    if (tableName.equals("gstreturnformula")) {
      SqlTable gstreturnformula = getEntity().getData("gstreturnformula");
      if(columnName.equals("dataSrcModule")) {
        return !gstreturnformula.getString(rowIndex, "gstDataType").equals("checkbox") ;
      }
      else if(columnName.equals("dataSrcField")) {
        return !gstreturnformula.getString(rowIndex, "gstDataType").equals("checkbox") && gstreturnformula.getLong(rowIndex,"taxRepGenSettingId") != 0;
      }
      else if(columnName.equals("editCodeBtn")) {
        return !gstreturnformula.getString(rowIndex, "gstDataType").equals("checkbox") && gstreturnformula.getLong(rowIndex,"taxRepGenSettingId") != 0 && !gstreturnformula.getString(rowIndex,"dataSrcField").equals("");
      }
      else if(columnName.equals("formulaBtn")) {
        return !gstreturnformula.getString(rowIndex, "gstDataType").equals("checkbox") && gstreturnformula.getLong(rowIndex,"taxRepGenSettingId") == 0 && gstreturnformula.getString(rowIndex,"dataSrcField").equals("");
      }
    }
    return true;
  }

  public TreeComboData getFooterTreeOption(String tableName, int rowIndex, String columnName){
    return null;
  }


  /**
   * Adds the two display-only columns before filling them. codeListMess is recomputed for each row
   * that has tax code ids, and the formula editor is then closed.
   */
  private void prepareData(ModuleAction action){

    SqlTable gstreturnformula = getEntity().getData("gstreturnformula");
    gstreturnformula.addField(new SqlTableField("editCodeBtn", String.class));
    gstreturnformula.addField(new SqlTableField("codeListMess", String.class));

    for (int i : gstreturnformula) {
     if(!StringLib.isEmpty(gstreturnformula.getValueStr(i,"codeIdList")))
       gstreturnformula.setValue(i, "codeListMess", getCodeListMess(gstreturnformula.getValueStr(i, "codeIdList")));
    }
    closeShowVar();
  }

  /**
   * Turns stored ids into the codes shown to the user. For example, "12,7" becomes the "taxCode"
   * lookup codes of ids 12 and 7 joined by " , ". Empty pieces are skipped, and an empty input
   * gives "".
   */
  private String getCodeListMess(String codeList){
    String codeListMess="";
    String lookup = "taxCode";
    if(!StringLib.isEmpty(lookup) && !StringLib.isEmpty(codeList))
    {
      // combine codeList string to code string
      String[] codeArray = codeList.split(",");
      for (String tax : codeArray)
      {
        if(!StringLib.isEmpty(tax)) {
          if (!codeListMess.isEmpty()) {
            codeListMess += " , ";
          }
          codeListMess += StLookupLib.getDto(lookup, ConvertLib.toLong(tax)).getCode();
        }
      }
    }
    return codeListMess;
  }

  /**
   * Adds a parent node for the table, then one child per column that is neither system nor
   * built-in and whose default pattern is numeric. Each child is keyed and valued as
   * "table.column" under the table's node.
   */
  private void addTableNode(TreeComboData data, String tableName, DdTable ddTable){
    data.addNode(new TreeComboNode(tableName, "", CawGlobal.getMess(ddTable.getMess()), null));

    for (DdColumn col:ddTable.getColumn().values()){
      if (!col.isSys() && !col.isBuildin()){
        CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
        if (pattern instanceof NumberPattern){
          data.addNode(new TreeComboNode(tableName + "." + col.getName(), tableName, CawGlobal.getMess(col.getMess()), tableName + "." + col.getName()));
        }
      }
    }
  }

  /**
   * Resets the editor state and re-renders both the table and the formula panel, so the table
   * shows the updated button states.
   */
  private void closeShowVar(){
    editIndex = 0;
    setVariable("formula","");
    setVariable("showformula",false);
    MacWebUtil.reloadEditTable("gstreturnformula");
    WebUtil.update("gstreturnformula","fpFormula");
  }

  private void initFormula(){

    updateParaList(editIndex);

    // Stored formulas hold keys such as "[box3]"; each key of a lower box is swapped for its
    // readable label before being shown. paraList must be rebuilt first, because the swap uses it.
    String oldFormula = ConvertLib.toString(getEntity().getData("gstreturnformula").getValue(editIndex,"formula"));
    String tempFormula = oldFormula;
    for (UICompItem item: paraList) {
      String itemName = "\\["+item.getFieldValue()+"\\]";
      tempFormula = tempFormula.replaceAll(itemName,"\\["+item.getFieldMess()+"\\]");
    }
     setVariable("formula",tempFormula);
    setVariable("showformula", true);
    MacWebUtil.reloadEditTable("gstreturnformula");
    WebUtil.update("gstreturnformula","fpFormula");
  }
  /**
   * Lists each row whose box number is non-zero and strictly below this row's. For example, with
   * boxes 1, 2 and 5 and the current row at 3, the list holds para_0 for box 1 and para_1 for box
   * 2. Each label is the box message plus the number, and each key is "box" plus the number.
   */
  private void updateParaList(int rowIndex){
    paraList =new ArrayList<>();
    SqlTable gstreturnformula = getEntity().getData("gstreturnformula");
    double curBoxNo = gstreturnformula.getValueNum(rowIndex,"boxNo");
    for (int i:gstreturnformula)
    {
      if(gstreturnformula.getValueNum(i,"boxNo")!=0 && gstreturnformula.getValueNum(i,"boxNo")<curBoxNo) {
        UICompItem item = new UICompItem();
        item.setFieldName("para_" + paraList.size());
        item.setFieldMess(CawGlobal.getMess("ce01_vat.box") + " " + gstreturnformula.getValueNum(i,"boxNo"));
        item.setFieldValue("box"+gstreturnformula.getValueNum(i,"boxNo"));
        paraList.add(item);
      }
    }
  }
  /**
   * Works on the editor text held in the "formula" view variable, not on the row, and returns
   * whether it evaluated.
   */
  private boolean validateFormula(boolean updateFormula){
    String formula = ConvertLib.toString(getVariable("formula"));
    if (StringLib.isEmpty(formula)) {
      MessageUtil.postMessage(WebMessage.MessageType.ERROR, "Empty formula");
      return false;
    }

    ScriptEngineManager mgr = new ScriptEngineManager();
    ScriptEngine engine = mgr.getEngineByName("JavaScript");
    Random randomGenerator = new Random();
    String tempFormula = new String(formula);
    String newFormula = new String(formula);

    // substitute sample numbers to test-evaluate, and stored box keys for saving
    for (UICompItem item: paraList) {
      String itemName = "\\["+item.getFieldMess()+"\\]";
      // Each label is replaced by a random whole number from 1 to 100 for a trial evaluation. The
      // same label is also mapped back to its stored key in the copy that will be saved.
      tempFormula = tempFormula.replaceAll(itemName,randomGenerator.nextInt(100)+1+ "");
      newFormula = newFormula.replaceAll(itemName,"\\["+item.getFieldValue()+"\\]");
    }


    try {
      // After substitution only digits, + - * /, parentheses, dots and whitespace may remain. A
      // leftover label, such as one for a box not in paraList, still contains brackets and fails
      // here.
      if (!Pattern.matches("[0-9+\\-*/().\\s]*", tempFormula)) {
        throw new ScriptException("Invalid formula");
      }
      // The parsed result is not used; the formula counts as valid as long as evaluation does not
      // throw. For example, "[Box 1] + [Box 2] * 2" might become "37 + 5 * 2", which evaluates.
      Boolean.parseBoolean(engine.eval(tempFormula).toString());
      MessageUtil.postMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess("ce01_core.validFormula"));
    }
    catch (javax.script.ScriptException e)
    {
      MessageUtil.postMessage(WebMessage.MessageType.ERROR,CawGlobal.getMess("ce01_core.invalidFormula"));
      return false;
    }

    if(updateFormula)
    {
      // Writes the keyed form into the row being edited, which is editIndex and not the table's
      // current selection.
      getEntity().getData("gstreturnformula").setValue(editIndex,"formula",newFormula);
      closeShowVar();
    }
    return true;
  }

  public List<UICompItem> getParaList() {
    return paraList;
  }

  public void setParaList(List<UICompItem> paraList) {
    this.paraList = paraList;
  }
}
