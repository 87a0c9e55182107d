/*
 * A JSF view-scoped module bean edits a business entity's VAT recalculation setting. Its
 * "vatformula" detail table lists formulas keyed by footer type, changed field and recalculated
 * field. On create it opens the entity's existing setting record if there is one. After a new
 * record, a refresh or a status-flagged read, prepareData fills the per-entity formula cache from
 * the default formulas, appends any missing formulas as rows, then sorts and renumbers the table.
 * Table buttons either open a formula editor, with variables filtered by footer type, or reset a
 * row to its default formula, and both mark the surrounding frame modified when the formula text
 * changes.
 */
package com.zaldator.erp.vat.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.util.FormulaUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.vat.share.meta.vatConfig.VatFormula;
import com.zaldator.erp.vat.share.meta.vatConfig.VatVar;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.formula.VariableOption;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import net.sf.ehcache.Ehcache;

@ManagedBean(name = "vatRecalSetting")
@ViewScoped
public class VatRecalSettingBean extends MacModuleBean {
  private static final long serialVersionUID = 1L;

  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);
    //Open the existing setting record of the current be, if any
    SqlTable file = ErpQueryUtil.searchDataByCond("vatrecalsetting", "beId =" + getBeId());
    // Only the first matching setting row is used; rows are 1-based, as the numbering loop in
    // prepareData also shows.
    if (file != null && file.size() > 0) {
      Long id = file.getLong(1, "id");
      getModuleController().readRecord(id);
      WebUtil.update("mainView");
    } else {
      super.afterCreated(action);
      this.prepareData(action);
    }
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);

    // A missing status parameter defaults to false, so prepareData runs only when the read
    // explicitly carries a true status.
    if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
      this.prepareData(action);
    }
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
    this.prepareData(action);
  }

  /**
   * Adds the display-only columns formulaBtn and priority, merges the cached formulas into the
   * table, and then reorders it, so the row numbers shown depend on this running after every load.
   */
  private void prepareData(ModuleAction action) {
    SqlTable vatformula = getEntity().getData("vatformula");
    if (vatformula != null) {
      vatformula.addField(new SqlTableField("formulaBtn", String.class));
      vatformula.addField(new SqlTableField("priority", Integer.class));
      long beId = getBeId();
      // Must run before the cache read below so the per-entity map exists; for beId 0 no map is
      // created and no rows are appended.
      initVatFormulaCache(beId);

      // add the be's cached formulas that are missing from the table
      Map<String, VatFormula> beFormulas = CawCache.getObject("vat_vatConfigBeFormula", beId);
      // Indexes rows by the same "~^~"-joined key the formula caches use, e.g. footer type "A",
      // changed "qty", recalculated "amt" gives "A~^~qty~^~amt".
      TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(vatformula) {
        @Override
        public String getIndexKey() {
          return src.getString(srcRow, "footerType") + "~^~" + src.getString(srcRow, "fieldChanged") + "~^~"
              + src.getString(srcRow, "fieldRecal");
        }
      };
      // Builds the index once; rows appended below are not indexed, but map keys are unique, so no
      // code is added twice.
      myTableIndex.action();
      if (beFormulas != null && beFormulas.size() > 0) {
        for (String code : beFormulas.keySet()) {
          // A negative seek result means no existing row has this key, so only missing formulas
          // are added and rows already saved keep their edited values.
          int rowIndex = myTableIndex.seek(code);
          if (rowIndex < 0) {
            int newRowIndex = vatformula.addRow();
            VatFormula tempFormula = beFormulas.get(code);
            vatformula.setValue(newRowIndex, "footerType", tempFormula.getfType());
            vatformula.setValue(newRowIndex, "fieldChanged", tempFormula.getsField());
            vatformula.setValue(newRowIndex, "fieldRecal", tempFormula.geteField());
            vatformula.setValue(newRowIndex, "enabled", tempFormula.isEnabled());
            vatformula.setValue(newRowIndex, "formula", tempFormula.getStrFormula());
            vatformula.setValue(newRowIndex, "priority", tempFormula.getPriority());
            // The cached priority fills both the display priority column and the stored
            // vatPriority column.
            vatformula.setValue(newRowIndex, "vatPriority", tempFormula.getPriority());
            vatformula.setValue(newRowIndex, "vatGroup", tempFormula.getGroup());
            vatformula.setValue(newRowIndex, "beId", beId);
          }
        }
      }
      // Sorts by footerType, then fieldChanged, then priority, with the first key's order flag set
      // differently from the other two.
      MacSqlTableLib.changeOrder(vatformula, new String[]{"footerType", "fieldChanged", "priority"}, new Boolean[]{
          false, true, true});
      // Renumbers itemNo after sorting as the 1-based position, left-padded with spaces to 6
      // characters, e.g. row 12 becomes "    12".
      for (int i = 1; i <= vatformula.size(); i++) {
        vatformula.setValue(i, "itemNo", StringLib.padl(i+"", 6, ' '));
      }
      MacWebUtil.reloadEditTable("vatformula");
    }
    MacBeanUtil.customizedBeSelect(this.getModule(), this.getBeId());
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    // Only events raised by the vatformula edit table are handled here, after the superclass has
    // processed the event.
    if (vae.getComponent().getId().equals("vatformula")) {
      EditTable eTable = (EditTable) (Object) vae.getComponent();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      SqlTable vatformula = getEntity().getData("vatformula");
      if (vae.getActionCommand().equals("formulaBtn")) {
        // The editor callback runs later, so the target row is kept in a view variable and read
        // back when the dialog closes.
        setVariable("vatformula_rowIndex", rowIndex);
        String formula = vatformula.getString(rowIndex, "formula");
        String footerType = vatformula.getString(rowIndex, "footerType");
        showFormula(formula, footerType);
      } else if (vae.getActionCommand().equals("resetBtn")) {
        String code = vatformula.getString(rowIndex, "footerType") + "~^~" + vatformula.getString(rowIndex, "fieldChanged") + "~^~"
            + vatformula.getString(rowIndex, "fieldRecal");
        // A reset does anything only when a default formula exists under this row's key; otherwise
        // the row is not even redrawn.
        if (CawCache.getObject("vat_vatConfigDefFormula", code) != null) {
          VatFormula defFormulaObj = CawCache.getObject("vat_vatConfigDefFormula", code);
          String curFormula = vatformula.getString(rowIndex, "formula");
          String defFormula = defFormulaObj.getStrFormula();
          // The frame is flagged modified only when the text actually differs, but the row is
          // redrawn in either case.
          if (!curFormula.equals(defFormula)) {
            FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
            vatformula.setString(rowIndex, "formula", defFormulaObj.getStrFormula());
          }
          eTable.fireTableRowUpdate(getTableModel("vatformula").getRowId(rowIndex));
        }

      }
    }
  }

  public void showFormula(String formula, String footerType) {
    TreeComboData data = getTreeComboData(footerType);
    List<VariableOption> userDatas = FormulaUtil.getFormulaVarList(data.getNode());
    // The intersection cast makes the callback lambda serializable; the editor expects a numeric
    // return type.
    FormulaUtil.openEditor(formula, userDatas, null, FormulaReturnType.NUMBER.getValue(), false,
        (DialogCallback & Serializable) d -> {
          if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
            JSONObject ob = (JSONObject) d.getReturn().getResult();
            int rowIndex = ConvertLib.toInteger(getVariable("vatformula_rowIndex"));
            SqlTable vatformula = getEntity().getData("vatformula");
            String newString = ob.getString("formula");
            String oldString = vatformula.getString(rowIndex, "formula");
            // A null or unchanged result leaves the frame unflagged, yet the returned value is
            // still written to the row below.
            if (newString != null && !newString.equals(oldString)) {
              FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
            }
            vatformula.setValue(rowIndex, "formula", ob.getString("formula"));
            WebUtil.update("vatformula");
          }
        });
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);
  }

  /**
   * Builds the editor's variable tree from every key in the variable cache, using the variable
   * code, an empty second value, the localized message and the variable value for each node.
   */
  private TreeComboData getTreeComboData(String footerType) {
    TreeComboData data = new TreeComboData();

    Ehcache vatConfigVar = CawCache.getCache("vat_vatConfigVar");
    List<String> varList = vatConfigVar.getKeys();
    for (String varCode : varList) {
      VatVar item = CawCache.getObject("vat_vatConfigVar", varCode);
      // Keys whose object lookup returns null are skipped rather than added as empty nodes.
      if (item!=null){
        // a variable without footer types applies to every footer type
        if (item.getfTypeList()==null || item.getfTypeList().size()==0 || item.getfTypeList().contains(footerType)) {
          data.addNode(new TreeComboNode(item.getCode(), "", CawGlobal.getMess(item.getMessCode()), item.getValue()));
        }
      }
    }

    return data;
  }

  /**
   * get vat formula of a be, if not available, get from def
   */
  private void initVatFormulaCache(long beId) {
    // Entity 0 is never given a cached map, and an existing map is left as it is, so defaults are
    // copied only on first use.
    if (beId != 0) {
      Map<String, VatFormula> beFormulas = CawCache.getObject("vat_vatConfigBeFormula", beId);
      if (beFormulas == null) {
        beFormulas = new LinkedHashMap<>();
        Ehcache defFormula = CawCache.getCache("vat_vatConfigDefFormula");
        if (defFormula != null) {
          List<String> codeList = defFormula.getKeys();
          // Entries are added in the default cache's key order, which the LinkedHashMap keeps for
          // the later merge in prepareData.
          for (String formulaCode : codeList) {
            beFormulas.put(formulaCode, CawCache.getObject("vat_vatConfigDefFormula", formulaCode));
          }
          // Nothing is stored when the default cache is absent, so a later call tries again.
          CawCache.putObject("vat_vatConfigBeFormula", beId, beFormulas);
        }
      }
    }
  }



}
