/*
 * Backs a tax report generation setting screen built from three entity tables: setting rows,
 * data-map rows and a sub-footer table that links them. Each setting row whose component is
 * "field" and that has a field name carries a link key. For every key in linkKeyList, the data-map
 * edit table gets a column group of three dynamic columns (option, mapping, free text), whose
 * values are kept in sub-footer rows keyed by the data-map row's footerKey plus the link key.
 * prepareData runs after create, refresh and some reads to rebuild keys, combo lists, columns and
 * values in that order, and edit events keep the three tables in step. The data-map edit button
 * also opens a filter editor whose result is stored as JSON in the row's condFormula.
 */
package com.zaldator.erp.sggst.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.MenuFilter;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.config.Option;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.config.MessComboOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * View-scoped JSF bean: linkKeyList, the combo lists and dmRowIndex live for the life of the view
 * and are rebuilt from the entity tables by prepareData.
 */
@ManagedBean(name=("taxRepGenSetting"))
@ViewScoped
public class TaxRepGenSettingBean extends MacModuleBean {

  private static final long serialVersionUID = 1L;

  /**
   * Options for the module combo, rebuilt by setModuleList: a blank "--" entry, menu modules found
   * in the cached flow source settings, then three fixed entries.
   */
  private List<OptionItem> moduleList = new ArrayList<>();
  /**
   * Options for the header/footer field combo: a blank entry followed by the field name of each
   * setting row that owns a key in linkKeyList, in list order.
   */
  private List<OptionItem> hfFieldList = new ArrayList<>();
  /**
   * Link keys of setting rows, in the order their column groups are laid out in the data-map
   * table; assignSubFooter and clearDataMapExtraFields only touch columns for keys in this list.
   */
  private List<String> linkKeyList = new ArrayList<>();
  /**
   * Key captured by beforeFooterDelete while the setting row still exists, then consumed and reset
   * to empty by afterFooterDelete.
   */
  private String delLinkKey = "";
  /**
   * footerKey of a data-map row being deleted, held the same way so its sub-footer rows can be
   * removed after the row is gone.
   */
  private String delFooterKey = "";

  /**
   * Data-map row whose filter is open in the condition editor; 0 when none, since rows are
   * numbered from 1.
   */
  private int dmRowIndex;
  /**
   * Setting row index recorded when a delete starts.
   */
  private int delStRowIndex;

  /**
   * Field name of the link key in setting and sub-footer rows, and the middle part of every
   * dynamic data-map column name, e.g. "map_linkKey_12".
   */
  private final static String LINKKEY = "linkKey";
  /**
   * Upper bound of column group indexes scanned when looking for an existing group.
   */
  private final static int GROUP_COUNT = 1000;

  @Override
  public void initialized() {
    super.initialized();
  }

  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);

    // A new record gets fresh link keys, combo lists and dynamic columns.
    prepareData(action);
  }

  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
    // Rebuilds only when the read action reports status true; otherwise the earlier lists and
    // columns are kept.
    boolean status = action.getDataOrDefault(ModuleAction.ActionParam.status, false);
    if (status) {
      prepareData(action);
    }
  }

  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);

    prepareData(action);
  }

  @Override
  public void beforeSave(ModuleAction action) {
    super.beforeSave(action);
	SqlTable datamap = getDataMapTable();
	SqlTable datasubfooter = getDataSubFooter();
	SqlTableLib.printSqlTable(datasubfooter, null);
    for(int rowObj : datamap) {
      int i = rowObj;
    }
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
    StParameter param = (StParameter) event.getSource();
    String compId = event.getComponentId();

    if (compId.equals("taxrepgensprule_reverseCharge")) {
    }
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
    // The component id picks which of the two edit tables fired the change.
    String id = vce.getComponent().getId();
    if (vce.getComponent() instanceof EditTable) {
      EditTable eTable = (EditTable) vce.getComponent();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      String colName = eTable.getCellColumnName();
      
      if (id.equals("taxrepgensettingt")) {
        SqlTable settingt = getSettingt();
        // A field name on a setting row is what gives it a link key, and so a column group in the
        // data-map table.
        if (colName.equals("fieldName")) {
        	// Clearing the field name drops the row's link key: it leaves linkKeyList and the row,
        	// sub-footer rows for it are purged, and combos, columns and values are rebuilt
        	// without it.
        	if(ConvertLib.toString(vce.getNewValue()).equals("")) {
        		String curLk = settingt.getString(rowIndex, LINKKEY);
        		this.linkKeyList.remove(curLk);
        		settingt.setString(rowIndex, LINKKEY, "");
        		setHfFieldList();
        		removeNonExistLkSubFooter();
        		loadExtraDataMapFields();
        		assignSubFooter();
        	}else {
	            // A key is generated only the first time a name is set, so renaming keeps the same
	            // key and its stored sub-footer values; only the group label and combo text
	            // change.
	            if(settingt.getString(rowIndex, LINKKEY).equals("")) {
	              MacUtil.genSubFooterkey(rowIndex, settingt, LINKKEY);
	              this.linkKeyList.add(settingt.getString(rowIndex, LINKKEY));
	            }
	            setHfFieldList();
	            loadExtraDataMapFields();
	            assignSubFooter();
        	}
        	// Redraws the setting table and re-renders the data-map table so added or removed
        	// columns show.
        	eTable.fireTableDataChanged();
        	WebUtil.update("taxrepgendatamap");
        }else if (colName.equals("fmPosition")) {
          // Header and footer rows use hfField and sumType instead (see footerCellEditable), so
          // the row's field name, text and link key are cleared and its column group removed.
          if(isIn(ConvertLib.toString(vce.getNewValue()), "header", "footer")) {
        	  settingt.setValue(rowIndex, "fieldName", "");
        	  settingt.setValue(rowIndex, "udfString", "");
    		  String curLk = settingt.getString(rowIndex, LINKKEY);
  			  this.linkKeyList.remove(curLk);
  			  settingt.setString(rowIndex, LINKKEY, "");
  			  setHfFieldList();
  			  removeNonExistLkSubFooter();
  			  loadExtraDataMapFields();
  			  assignSubFooter();
        	  
          }else if(ConvertLib.toString(vce.getNewValue()).equals("body")) {
            
          }
          eTable.fireTableDataChanged();
          WebUtil.update("taxrepgendatamap");
        }else if (colName.equals("component")) {
          // The "field" and "udfString" components are exclusive: switching to one clears the
          // other's value, and switching to udfString also releases the link key just as a cleared
          // field name does.
          if(ConvertLib.toString(vce.getNewValue()).equals("field")) {
        	  settingt.setValue(rowIndex, "udfString", "");
          }else if(ConvertLib.toString(vce.getNewValue()).equals("udfString")) {
        	  settingt.setValue(rowIndex, "fieldName", "");
        	  String curLk = settingt.getString(rowIndex, LINKKEY);
  			  this.linkKeyList.remove(curLk);
  			  settingt.setString(rowIndex, LINKKEY, "");
  			  setHfFieldList();
  			  removeNonExistLkSubFooter();
  			  loadExtraDataMapFields();
  			  assignSubFooter();
          }
          eTable.fireTableDataChanged();
          WebUtil.update("taxrepgendatamap");
        }
      }else if (id.equals("taxrepgendatamap")) {
    	  // Edits in the dynamic columns are written back to the sub-footer row for this data-map
    	  // row and link key.
    	  SqlTable datamap = getDataMapTable();
    	  SqlTable datasubfooter = getDataSubFooter();
    	  // Only dynamic columns carry "_linkKey_" in their name; other columns need no sub-footer
    	  // sync.
    	  if(colName.contains("_" + LINKKEY + "_")) {
    		  String curFk = datamap.getString(rowIndex, "footerKey");
    		  // A row without a footerKey gets one now so its sub-footer rows can be matched.
    		  if(curFk.equals("")) {
    			  MacUtil.genSubFooterkey(rowIndex, datamap);
    			  curFk = datamap.getString(rowIndex, "footerKey");
    		  }

    		  // column names are "<field|map|udf>_linkKey_<key>"; the stored link key is left-padded to 6 chars
    		  String curLk = colName.substring(colName.indexOf("_" + LINKKEY + "_") + ("_" + LINKKEY + "_").length());
    		  // Example: column "map_linkKey_12" yields "12", padded to "    12", and modField
    		  // "map".
    		  curLk = StringLib.padl(curLk, 6, ' ');
    		  String modField = colName.substring(0, colName.indexOf("_" + LINKKEY));
    		  // The option column decides which of the other two applies: "field" keeps only the
    		  // mapping, "string" only the free text, and blank clears both, matching the edit
    		  // rules in footerCellEditable.
    		  if(modField.equals("field")) {
    			  if(ConvertLib.toString(vce.getNewValue()).equals("")) {
    				 datamap.setValue(rowIndex, "map_" + LINKKEY + "_" + curLk.trim(), "");
    				 datamap.setValue(rowIndex, "udf_" + LINKKEY + "_" + curLk.trim(), "");
    			  }else if(ConvertLib.toString(vce.getNewValue()).equals("field")) {
    				  datamap.setValue(rowIndex, "udf_" + LINKKEY + "_" + curLk.trim(), "");
    			  }else if(ConvertLib.toString(vce.getNewValue()).equals("string")) {
    				  datamap.setValue(rowIndex, "map_" + LINKKEY + "_" + curLk.trim(), "");
    			  }
    		  }
    		  
    		  // The first sub-footer row matching both the footerKey and the padded link key is
    		  // updated and the search stops, so one row per pair is kept.
    		  boolean found = false;
    		  for(int i : datasubfooter) {
    			  if(datasubfooter.getString(i, LINKKEY).equals(curLk) &&
    					  datasubfooter.getString(i, "footerKey").equals(curFk)) {
    				  if(modField.equals("field")) {
    	    			  if(ConvertLib.toString(vce.getNewValue()).equals("")) {
    	    				 datasubfooter.setValue(i, "mapField", "");
    	    				 datasubfooter.setValue(i, "udfString", "");
    	    			  }else if(ConvertLib.toString(vce.getNewValue()).equals("field")) {
    	    				  datasubfooter.setValue(i, "udfString", "");
    	    			  }else if(ConvertLib.toString(vce.getNewValue()).equals("string")) {
    	    				  datasubfooter.setValue(i, "mapField", "");
    	    			  }
    	    			  // Dependent values on the sub-footer row are cleared the same way as on
    	    			  // the data-map row, and then fsOption takes the raw new value.
    	    			  datasubfooter.setValue(i, "fsOption", vce.getNewValue());
    				  }else if(modField.equals("map")) {
    					  datasubfooter.setValue(i, "mapField", vce.getNewValue());
    				  }else if(modField.equals("udf")) {
    					  datasubfooter.setValue(i, "udfString", vce.getNewValue());
    				  }
    				  found = true;
    				  break;
    			  }
    		  }
    		  // With no sub-footer row yet for this pair, one is appended carrying both keys and
    		  // the edited value.
    		  if(!found) {
    			  int rec = datasubfooter.addRow();
    			  datasubfooter.setValue(rec, "footerKey", curFk);
    			  datasubfooter.setValue(rec, LINKKEY, curLk);
    			  if(modField.equals("field")) {
    				  
	    			  if(ConvertLib.toString(vce.getNewValue()).equals("")) {
	    				 datasubfooter.setValue(rec, "mapField", "");
	    				 datasubfooter.setValue(rec, "udfString", "");
	    			  }else if(ConvertLib.toString(vce.getNewValue()).equals("field")) {
	    				  datasubfooter.setValue(rec, "udfString", "");
	    			  }else if(ConvertLib.toString(vce.getNewValue()).equals("string")) {
	    				  datasubfooter.setValue(rec, "mapField", "");
	    			  }
	    			  datasubfooter.setValue(rec, "fsOption", vce.getNewValue());
					  return;
				  }else if(modField.equals("map")) {
					  datasubfooter.setValue(rec, "mapField", vce.getNewValue());
					  return;
				  }else if(modField.equals("udf")) {
					  datasubfooter.setValue(rec, "udfString", vce.getNewValue());
					  return;
				  }
    		  }
    	  }
      }
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    String id = vae.getComponent().getId();
    String action = vae.getActionCommand();
    // Same table that getDataMapTable returns.
    SqlTable datamap = getEntity().getData("taxrepgendatamap");
    if (vae.getComponent() instanceof EditTable) {
      EditTable eTable = (EditTable) vae.getComponent();
      int index = MacWebUtil.getEditTableRowIndex(eTable);

      if (id.equals("taxrepgendatamap")) {
        if (action.equals("editBtn")) {
          // When a different row's editor is open, that row is redrawn before the selection moves.
          if (dmRowIndex != index && isShowConfig()) {
            eTable.fireTableRowUpdate(eTable.getModel().getRowId(dmRowIndex));
          }

          // Clicking the edit button of the row already open closes the editor without saving the
          // filter; any other click opens it for the clicked row.
          if (dmRowIndex == index && ConvertLib.toBoolean(getVariable("showConfig"))) {
            if (dmRowIndex == index && ConvertLib.toBoolean(getVariable("showConfig"))) {
              eTable.fireTableRowUpdate(eTable.getModel().getRowId(dmRowIndex));

              dmRowIndex = 0;
              clearVarData();
              setShowConfig(0);

              WebUtil.update("fpDsCond");
            }
          } else {
            // dmRowIndex must be set before resetVarData, which reads module, srcTableName and
            // condFormula from that row.
            dmRowIndex = index;
            setShowConfig(1);
            resetVarData(datamap);

            eTable.fireTableRowUpdate(eTable.getModel().getRowId(dmRowIndex));
            WebUtil.update("fpDsCond");
          }

          // Refreshes the clicked row's button text from its condFormula.
          updateEditBtn(datamap, index);
        }
      }
    } else if (isIn(vae.getActionCommand(), "btn_apply")) {
      if (isShowConfig()) {
        // Apply saves the edited filter into condFormula of the open row; updateEditBtn must run
        // before dmRowIndex is reset to 0.
        updateVarData();

        updateEditBtn(datamap, dmRowIndex);

        dmRowIndex = 0;
        clearVarData();
        setShowConfig(0);

        WebUtil.update("fpDataMap", "fpDsCond");
      }
    } else if (isIn(vae.getActionCommand(), "btn_cancel")) {
      if (isShowConfig()) {
        // Cancel closes the editor and discards filter edits, leaving condFormula untouched.
        dmRowIndex = 0;
        clearVarData();
        setShowConfig(0);

        WebUtil.update("fpDataMap", "fpDsCond");
      }
    }
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);
    CawDialog dialog = (CawDialog) vae.getSource();
    String dialogName = dialog.getDialogName();
  }

  /**
   * Setting rows: body rows with component "field" take a field name, "udfString" rows take text,
   * and header or footer rows take hfField and sumType. Data-map rows: the mapping column opens
   * only when that key's option is "field", and the text column only when it is "string". Any
   * other table or column is editable.
   */
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    if (tableName.equals("taxrepgensettingt")) {
      SqlTable settingt = getSettingt();
      if (columnName.equals("fieldName")) {
    	if(settingt.getString(rowIndex, "fmPosition").equals("body") &&
        	settingt.getString(rowIndex, "component").equals("field")) {
    		return true;
    	}else return false;
      }else if (columnName.equals("udfString")) {
      	if(settingt.getString(rowIndex, "component").equals("udfString")) {
      		return true;
      	}else return false;
      }else if (isIn(columnName, "hfField","sumType")) {
      	if(isIn(settingt.getString(rowIndex, "fmPosition"), "header", "footer")) {
      		return true;
      	}else return false;
      }
    }else if (tableName.equals("taxrepgendatamap")) {
      SqlTable datamap = getDataMapTable();
      if (columnName.contains("map_" + LINKKEY + "_")) {
    	String curLk = columnName.substring(columnName.indexOf("_" + LINKKEY + "_") + ("_" + LINKKEY + "_").length());
    	// The option column name is built from the key as it appears in the column name, which is
    	// already trimmed.
    	if(datamap.getString(rowIndex, "field_" + LINKKEY + "_" + curLk).equals("field")) {
    		return true;
    	}else return false;
      }else if (columnName.contains("udf_" + LINKKEY + "_")) {
    	  String curLk = columnName.substring(columnName.indexOf("_" + LINKKEY + "_") + ("_" + LINKKEY + "_").length());
      	if(datamap.getString(rowIndex, "field_" + LINKKEY + "_" + curLk).equals("string")) {
      		return true;
      	}else return false;
      }
    }
    return true;
  }

  @Override
  public void footerDefault(String tableName, int rowIndex) {
    super.footerDefault(tableName, rowIndex);

    // A new data-map row gets its footerKey at once so sub-footer rows can attach to it.
    if (tableName.equals("taxrepgendatamap")) {
    	MacUtil.genSubFooterkey(rowIndex, getDataMapTable());
    }
  }

  public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
	  if (tableName.equals("taxrepgensettingt")){
	      SqlTable settingt = getSettingt();
	      // A copied setting row must not share the original's link key; a new one is generated
	      // when its field name is next set.
	      settingt.setString(tarIndex, LINKKEY, "");
	  }else if (tableName.equals("taxrepgendatamap")){
		  SqlTable datamap = getDataMapTable();
		  // The copy arrives with the original's footerKey; it is blanked and regenerated so the
		  // two rows keep separate sub-footer rows.
		  datamap.setString(tarIndex, "footerKey", "");
		  MacUtil.genSubFooterkey(tarIndex, datamap);
		  SqlTable datasubfooter = getDataSubFooter();
		  // Walks down from the starting size, so rows appended by copyRow lie past the start and
		  // are never revisited; each matching row is copied with id 0 and the new footerKey.
		  for(int i = datasubfooter.size(); i > 0; i--) {
			  if(datasubfooter.getString(i, "footerKey").equals(datamap.getString(orgIndex, "footerKey"))) {
				  int newRow = SqlTableLib.copyRow(i, datasubfooter, datasubfooter);
				  datasubfooter.setLong(newRow, "id", 0L);
				  datasubfooter.setString(newRow, "footerKey", datamap.getString(tarIndex, "footerKey"));
			  }
		  }
		  // Shows the copied values in the new row's dynamic columns.
		  assignSubFooter();
	  }
  }

  /**
   * Keys are read here because the row is gone by the time afterFooterDelete runs; returning true
   * never blocks the deletion.
   */
  public boolean beforeFooterDelete(String tableName, int rowIndex) {
    if (tableName.equals("taxrepgensettingt")) {
      SqlTable settingt = getSettingt();
      delStRowIndex = rowIndex;
      delLinkKey = settingt.getString(delStRowIndex, LINKKEY);
    }else if (tableName.equals("taxrepgendatamap")) {
    	SqlTable datamap = getDataMapTable();
    	delFooterKey = datamap.getString(rowIndex, "footerKey");
    }

    return true;
  }

  public void afterFooterDelete(String tableName) {
  	// A blank delLinkKey means the deleted setting row had no key, so there are no columns or
  	// sub-footer rows to clean up.
  	if(tableName.equals("taxrepgensettingt") && !StringLib.isEmpty(delLinkKey)) {
	      this.linkKeyList.remove(delLinkKey);
	      setHfFieldList();
	      removeNonExistLkSubFooter();
	      loadExtraDataMapFields();
	      assignSubFooter();
	      this.delLinkKey = "";
	      // Reloads the data-map table so the removed columns disappear.
	      MacWebUtil.reloadEditTable("taxrepgendatamap");
	      WebUtil.update("fpDataMap");
  	}else if(tableName.equals("taxrepgendatamap") && !StringLib.isEmpty(delFooterKey)) {
    	SqlTable datasubfooter = getDataSubFooter();
    	// Removes every sub-footer row that belonged to the deleted data-map row.
    	ITableDelete delete = new TableDeleteAdapter(datasubfooter) {
			public boolean condition() {
				return src.getString(srcRow, "footerKey").equals(delFooterKey);
			}
		};
		delete.action();
		this.delFooterKey = "";
    }
    
  }

  /**
   * Tree options for mapping columns: a "--" entry, the row's module main table with its columns
   * and lookup targets, and the row's source table too when set and different from the main table.
   * The tree is empty when the module is not found, and null is returned for any other column.
   */
  public TreeComboData getFooterTreeOption(String tableName, int rowIndex, String columnName) {
    if (tableName.equals("taxrepgendatamap") && columnName.startsWith("map_" + LINKKEY + "_")) {
      TreeComboData data = new TreeComboData();
      SqlTable datamap = getDataMapTable();
      String rowModule = datamap.getString(rowIndex, "module");
      String rowSrcTableName = datamap.getString(rowIndex, "srcTableName");

      Module cawModule = CawGlobal.getModule(rowModule);
      if (cawModule != null) {
        data.addNode(new TreeComboNode("^v^", "", "--", ""));
        DdTable ddTable = CawGlobal.getDDTable(cawModule.getMainTable());
        addTableNode(data, cawModule.getMainTable(), ddTable, true);
        if (!rowSrcTableName.equals("") && !rowSrcTableName.equals(cawModule.getMainTable())) {
          ddTable = CawGlobal.getDDTable(rowSrcTableName);
          addTableNode(data, rowSrcTableName, ddTable, true);
        }
      }

      return data;
    }

    return null;
  }

  /**
   * For srcTableName this lists "--", the module main table, and each other module table that has
   * a data dictionary entry; other columns, or a blank or unknown module, fall back to the
   * superclass.
   */
  @Override
  public List<OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {
    if (tableName.equals("taxrepgendatamap")) {
      SqlTable datamap = getDataMapTable();

      if (columnName.equals("srcTableName")) {
        String curModule = datamap.getString(rowIndex, "module");
        if (!curModule.equals("")) {
          Module cawModule = CawGlobal.getModule(curModule);
          if (cawModule != null) {
            List<OptionItem> srcTableNameList = new ArrayList<>();

            ComboOption option = new ComboOption();
            option.setLabel("--");
            option.setValue("");
            srcTableNameList.add(option);

            MessComboOption mOption = new MessComboOption();
            mOption.setMessCode(cawModule.getMess());
            mOption.setValue(cawModule.getMainTable());
            mOption.setType("option");
            srcTableNameList.add(mOption);

            for (Map.Entry<String, MdTable> entry : cawModule.getTable().entrySet()) {
              if (!entry.getKey().equals(cawModule.getMainTable())) {
                MdTable mdTable = entry.getValue();
                DdTable ddTable = CawGlobal.getDDTable(mdTable.getName());
                if (ddTable != null) {
                  mOption = new MessComboOption();
                  mOption.setMessCode(ddTable.getMess());
                  mOption.setValue(ddTable.getName());
                  mOption.setType("option");
                  srcTableNameList.add(mOption);
                }
              }
            }
            return srcTableNameList;
          }
        }
      }
    }
    return super.getFooterComboOption(tableName, rowIndex, columnName);
  }

  /**
   * Order matters: assignLinkKey fills linkKeyList, which setHfFieldList, loadExtraDataMapFields
   * and assignSubFooter all read, and assignSubFooter writes into the fields
   * loadExtraDataMapFields just added.
   */
  private void prepareData(ModuleAction action) {
    assignLinkKey();
    setModuleList();
    setHfFieldList();
    
    loadExtraDataMapFields();
    assignSubFooter();

    WebUtil.update("taxrepgendatamap");
  }

  private void setModuleList() {
    moduleList.clear();
    ComboOption option = new ComboOption();
    option.setLabel("--");
    option.setValue("");

    moduleList.add(option);

    // Cached per business entity id; when the table is missing or empty, only the "--" and fixed
    // entries are offered.
    SqlTable bsFlowSrcSetting = (SqlTable) CawCache.getObject("ac_bsFlowSrcSetting", getBeId());

    if (bsFlowSrcSetting != null && bsFlowSrcSetting.size() > 0) {
      // Indexes the cached rows by module so the menu filter can test membership.
      final TableStaticIndexAdapter flowIndex = new TableStaticIndexAdapter(bsFlowSrcSetting) {
        public String getIndexKey() {
          return src.getValueStr(srcRow, "module");
        }
      };

      flowIndex.action();


      // A menu item is kept only when it names a module that appears in the cached settings.
      List<MessComboOption> mcList = MacBeanUtil.createModuleList(getBeId(), new MenuFilter() {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isMenuIncluded(String code) {
          MenuItemConfig menu = CawGlobal.getNavMenu(code);
          if (menu != null && !StringLib.isEmpty(menu.getModule())) {
            return flowIndex.seek(menu.getModule()) > 0;
          }

          return false;
        }
      });

      for (ComboOption op : mcList) {
        // Each option is copied and its label turned from a message code into display text.
        ComboOption nop = ClassLib.copyObject(op);
        nop.setLabel(CawGlobal.getMess(nop.getLabel()));
        moduleList.add(nop);
      }
    }

    // These three entries are appended whatever the cache holds.
    MessComboOption mOption = new MessComboOption();
    mOption.setMessCode("ce01_ac.viewJournalVoucher");
    mOption.setValue("viewJl");
    mOption.setType("option");
    moduleList.add(mOption);

    mOption = new MessComboOption();
    mOption.setMessCode("ce01_ac.extJournalVoucher");
    mOption.setValue("extjl");
    mOption.setType("option");
    moduleList.add(mOption);

    mOption = new MessComboOption();
    mOption.setMessCode("dept");
    mOption.setValue("dept");
    mOption.setType("option");
    moduleList.add(mOption);
  }

  public void setHfFieldList() {
    hfFieldList.clear();
    ComboOption option = new ComboOption();
    option.setLabel("--");
    option.setValue("");

    hfFieldList.add(option);

    SqlTable settingt = getSettingt();

    // Indexes setting rows by link key to find the row behind each listed key.
    final TableStaticIndexAdapter linkIndex = new TableStaticIndexAdapter(settingt) {
        public String getIndexKey() {
          return src.getValueStr(srcRow, LINKKEY);
        }
      };

    linkIndex.action();

	if(!linkKeyList.isEmpty()) {
		for(String curLk : linkKeyList) {
			int seekRow = linkIndex.seek(curLk);
			// Keys with no matching setting row are skipped; a found row supplies its field name
			// as both label and value.
			if(seekRow > 0) {
		        ComboOption lop = new ComboOption();
		        lop.setLabel(settingt.getString(seekRow, "fieldName"));
		        lop.setValue(settingt.getString(seekRow, "fieldName"));
		        hfFieldList.add(lop);
			}
		}
	}
  }

  public void assignLinkKey() {
	  SqlTable settingt = getSettingt();
	  this.linkKeyList.clear();
	  // Sub-footer rows whose link key no longer belongs to any setting row are purged first.
	  removeNonExistLkSubFooter();
	  for(int i : settingt) {
		  // Each "field" row with a name but no key gets a key generated.
		  if(settingt.getString(i, "component").equals("field") &&
				  !settingt.getString(i, "fieldName").equals("") &&
				  settingt.getString(i, LINKKEY).equals("")) {
			  MacUtil.genSubFooterkey(i, settingt, LINKKEY);
		  }
	  }
	  // The list is rebuilt in setting row order from all non-blank keys, including those just
	  // generated.
	  for(int i : settingt) {
		  if(!settingt.getString(i, LINKKEY).equals("")) {
			  linkKeyList.add(settingt.getString(i, LINKKEY));
		  }
	  }
  }
  
  /**
   * Deletes sub-footer rows whose link key is not found in the setting table (seek returns a
   * negative value), e.g. after a key was blanked or its row deleted.
   */
  public void removeNonExistLkSubFooter() {
	  SqlTable settingt = getSettingt();
	  SqlTable datasubfooter = getDataSubFooter();
	  final TableStaticIndexAdapter linkIndex = new TableStaticIndexAdapter(settingt) {
	      public String getIndexKey() {
	        return src.getValueStr(srcRow, LINKKEY);
	      }
	    };

	    linkIndex.action();
	    
	    ITableDelete delete = new TableDeleteAdapter(datasubfooter) {
			public boolean condition() {
				return linkIndex.seek(src.getString(srcRow, LINKKEY)) < 0;
			}
		};
		delete.action();
  }
  
  public void loadExtraDataMapFields() {
    SqlTable settingt = getSettingt();
    SqlTable datamap = getDataMapTable();
    
    final TableStaticIndexAdapter linkIndex = new TableStaticIndexAdapter(settingt) {
        public String getIndexKey() {
          return src.getValueStr(srcRow, LINKKEY);
        }
      };

      linkIndex.action();
      
      // All existing dynamic columns are flagged as system columns first; only those for keys
      // still in linkKeyList are unflagged below, so columns of dropped keys stay flagged.
      clearExtraDataMapFields();
      
      if(linkKeyList.size() > 0) {
    	  int groupCount = 1;
    	  // lastField chains column order: for keys A and B, srcTableName, field_A, map_A, udf_A,
    	  // field_B, map_B, udf_B, each placed after the one before.
    	  String lastField = "srcTableName";
    	  
    	  EditTable eTable = (EditTable) WebUtil.findComponent("taxrepgendatamap");
    	  for(String curKey : linkKeyList) {
    		  Option group = null;
    		  // Reuses the group whose groupName equals the key, scanning indexes 1 to
    		  // GROUP_COUNT, so rebuilding does not add a second group for the same key.
    		  for(int i=1; i<=GROUP_COUNT; i++) {
    			  Option curGroup = eTable.getColumnGroup(i);
    			  if(curGroup != null && ConvertLib.toString(curGroup.getAttribute("groupName")).equals(curKey)) {
        			  group = curGroup;
        			  break;
        		  }
    		  }
    		  if(group == null) {
        		  group = new Option("columnGroup");
            	  group.addAttribute("groupName", curKey);
            	  eTable.addOption(group);
        	  }
    		  int seekRow = linkIndex.seek(curKey);
    		  // The group label follows the setting row's current field name, so renames show on
    		  // the next rebuild.
    		  group.addAttribute("label", settingt.getString(seekRow, "fieldName"));
        	  
        	  // The three columns are added between startOption and endOption for the column
        	  // group.
        	  eTable.startOption("columnGroup");
        	  
        	  // Column names use the trimmed key, while sub-footer rows keep the padded one.
        	  String fieldColumn = "field_" + LINKKEY + "_" + curKey.trim();
        	  Option column = eTable.getColumn(fieldColumn);
        	  // Each column is created once per key and read back from the table after adding;
        	  // later rebuilds only update its flags and position.
        	  if(column == null) {
	    		  column = new Option("tableColumn");
	    		  column.addAttribute("columnName", fieldColumn);
	    		  column.addAttribute("label", "ce01_sggst.fsOption");
	    		  column.addAttribute("edittype", "cawCombo");
	    		  column.addAttribute("pattern", "taxFsOption");
	    		  column.addAttribute("width", 100);
	    		  column.addAttribute("editable", true);
	    		  eTable.addOption(column);
	    		  column = eTable.getColumn(fieldColumn);
        	  }
	  		  // The data-map table gets a string field of the same name so assignSubFooter and
	  		  // cell edits can store values in it.
	  		  datamap.addField(new SqlTableField(fieldColumn, String.class));
	  		  column.addAttribute("sysColumn", false);
	    	  column.addAttribute("afterColumn", lastField);
			  lastField = fieldColumn;

			  String mapColumn = "map_" + LINKKEY + "_" + curKey.trim();
        	  column = eTable.getColumn(mapColumn);
        	  if(column == null) {
	    		  column = new Option("tableColumn");
	    		  column.addAttribute("columnName", mapColumn);
	    		  column.addAttribute("label", "ce01_sggst.fieldMapping");
	    		  column.addAttribute("edittype", "cawTreeCombo");
	    		  column.addAttribute("width", 100);
	    		  column.addAttribute("editable", true);
	    		  eTable.addOption(column);
	    		  column = eTable.getColumn(mapColumn);
        	  }
	  		  datamap.addField(new SqlTableField(mapColumn, String.class));
	    	  column.addAttribute("sysColumn", false);
	    	  column.addAttribute("afterColumn", lastField);
			  
			  lastField = mapColumn;

			  String udfColumn = "udf_" + LINKKEY + "_" + curKey.trim();
        	  column = eTable.getColumn(udfColumn);
        	  if(column == null) {
	    		  column = new Option("tableColumn");
	    		  column.addAttribute("columnName", udfColumn);
	    		  column.addAttribute("label", "ce01_sggst.udfString");
	    		  column.addAttribute("edittype", "cawText");
	    		  column.addAttribute("pattern", "char100");
	    		  column.addAttribute("width", 100);
	    		  column.addAttribute("editable", true);
	    		  eTable.addOption(column);
	    		  column = eTable.getColumn(udfColumn);
        	  }
	  		  datamap.addField(new SqlTableField(udfColumn, String.class));
	    	  column.addAttribute("sysColumn", false);
	    	  column.addAttribute("afterColumn", lastField);
			  
			  lastField = udfColumn;

			  eTable.endOption("columnGroup");
    	  }
      }
  }
  
  /**
   * Flags every column whose key contains "_linkKey_" as a system column, whether or not its key
   * is still in use.
   */
  public void clearExtraDataMapFields() {
	  EditTable eTable = (EditTable) WebUtil.findComponent("taxrepgendatamap");
	  List<String> fieldsName = eTable.getColumnKey();
	  for(String key : fieldsName) {
		  if(key.contains("_" + LINKKEY + "_") && eTable.getColumn(key) != null) {
			  eTable.getColumn(key).addAttribute("sysColumn", true);
		  }
	  }
  }
  
  public void assignSubFooter() {
	  SqlTable datamap = getDataMapTable();
	  SqlTable datasubfooter = getDataSubFooter();
	  
	  // All dynamic values are blanked first so that rows without sub-footer data show nothing
	  // left over.
	  clearDataMapExtraFields();
	  final TableStaticIndexAdapter fkIndex = new TableStaticIndexAdapter(datamap) {
	      public String getIndexKey() {
	        return src.getValueStr(srcRow, "footerKey");
	      }
	    };

	    fkIndex.action();
	    
	    if(datasubfooter != null && datasubfooter.size() > 0) {
	    	for(int i : datasubfooter) {
	    		String curFk = datasubfooter.getString(i, "footerKey");
	    		int seekRow = fkIndex.seek(curFk);
	    		// Sub-footer rows whose footerKey matches no data-map row, or whose link key is
	    		// not in linkKeyList, are ignored.
	    		if(seekRow > 0) {
	    			String curLk = datasubfooter.getString(i, LINKKEY);
	    			if(linkKeyList.contains(curLk)) {
	    				// Sub-footer fsOption, mapField and udfString map to the field_, map_ and
	    				// udf_ columns of that key.
	    				datamap.setValue(seekRow, "field_" + LINKKEY + "_" + curLk.trim(), datasubfooter.getValue(i, "fsOption"));
		    			datamap.setValue(seekRow, "map_" + LINKKEY + "_" + curLk.trim(), datasubfooter.getValue(i, "mapField"));
		    			datamap.setValue(seekRow, "udf_" + LINKKEY + "_" + curLk.trim(), datasubfooter.getValue(i, "udfString"));
	    			}
	    		}
	    	}
	    }
  }
  
  /**
   * Blanks the three dynamic columns of every current link key on every data-map row.
   */
  public void clearDataMapExtraFields() {
      SqlTable datamap = getDataMapTable();
      for (int i : datamap) {
    	  for(String curLk : linkKeyList) {
    		  datamap.setValue(i, "field_" + LINKKEY + "_" + curLk.trim(), "");
    		  datamap.setValue(i, "map_" + LINKKEY + "_" + curLk.trim(), "");
    		  datamap.setValue(i, "udf_" + LINKKEY + "_" + curLk.trim(), "");
    	  }
      }
  }
  
  /**
   * Resets the filter editor to no fields and an empty filter group.
   */
  public void clearVarData() {
    setFilterFields(new FilterFieldData());
    setFilterData(new FilterGroupDto());
  }

  /**
   * Loads the filter editor for row dmRowIndex: fields come from the row's module and source
   * table, and the filter is parsed from condFormula JSON or starts empty; with no module, both
   * are empty.
   */
  public void resetVarData(SqlTable datamap) {
    String module = datamap.getString(dmRowIndex, "module");
    if (!StringLib.isEmpty(module)) {
      setFilterFields(getFilterField(module, datamap.getValueStr(dmRowIndex, "srcTableName"), true));
      if (!StringLib.isEmpty(datamap.getString(dmRowIndex, "condFormula"))) {
        setFilterData(MacJSONUtil.jsonToObject(
                datamap.getString(dmRowIndex, "condFormula"),
                FilterGroupDto.class));
      } else {
        setFilterData(new FilterGroupDto());
      }
    } else {
      setFilterFields(new FilterFieldData());
      setFilterData(new FilterGroupDto());
    }
  }

  public void updateVarData() {
    SqlTable datamap = getDataMapTable();
    // The filter is serialized back to JSON, and the row is also marked as modified.
    datamap.setValue(dmRowIndex, "condFormula", MacJSONUtil.objectToJson(getFilterData()));
    MacBeanUtil.setModifyField(datamap, dmRowIndex);
  }

  private void updateEditBtn(SqlTable showTable) {
    for (int rec = 1; rec <= showTable.size(); rec++) {
      updateEditBtn(showTable, rec);
    }
  }

  private void updateEditBtn(SqlTable showTable, int rec) {
    // Button text reads as filtered when condFormula holds a non-empty filter, and otherwise as
    // including all.
    boolean hasCondFormula = !MacUtil.isEmptyFilter(showTable.getValueStr(rec, "condFormula"));
    showTable.setValue(rec, "editBtn", CawGlobal.getMess(hasCondFormula ? "ce01_core.filter" : "ce01_core.includedAll"));
  }

  /**
   * Builds filter fields: the module main table's columns (only UDF columns unless isHeader), then
   * every column of tableName. Each table gets one group entry before its first field, and lookup
   * columns whose search names an access module also add that module's main table as a foreign-key
   * table.
   */
  private FilterFieldData getFilterField(String moduleName, String tableName, boolean isHeader) {
    FilterFieldData fields = new FilterFieldData();
    if (!StringLib.isEmpty(moduleName)) {
      Module module = CawGlobal.getModule(moduleName);
      if (module != null) {
        DdTable table = CawGlobal.getDDTable(module.getMainTable());
        if (table != null) {
          boolean createGroup = false;
          for (String fieldName : table.getColumn().keySet()) {
            DdColumn field = table.getColumn().get(fieldName);
            if (isHeader || field.isUdf()) {
              if (!createGroup) {
                fields.addField(FilterField.createGroup(module.getMainTable(),
                        module.getMainTable(), table.getMess()));
                createGroup = true;
              }
              fields.addField(FilterField.createField(module.getMainTable() + "." + fieldName,
                      module.getMainTable(), field.getMess(), field.getDefPattern()));

              CawPattern pattern = CawGlobal.getPattern(field.getDefPattern());
              if (pattern instanceof LookupPattern) {
                StSearchInfo stSearch = CawGlobal.getSearchInfo(field.getDefPattern());
                if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule())) {
                  Module chkModule = CawGlobal.getModule(stSearch.getAccessModule());
                  if (chkModule != null) {
                    DdTable reftable = CawGlobal.getDDTable(chkModule.getMainTable());
                    if (reftable != null) {
                      // Example key: main table "t", field "c", referenced table "r" gives
                      // "t_c#r".
                      MacBeanUtil.addFilterFKTable(fields, module.getMainTable(), module.getMainTable() + "_" + fieldName + "#" + chkModule.getMainTable(), field.getMess(), reftable);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    if (!StringLib.isEmpty(tableName)) {
      DdTable table = CawGlobal.getDDTable(tableName);
      if (table != null) {
        boolean createGroup = false;
        for (String fieldName : table.getColumn().keySet()) {
          DdColumn field = table.getColumn().get(fieldName);
          if (!createGroup) {
            fields.addField(FilterField.createGroup(tableName,
                    tableName, table.getMess()));
            createGroup = true;
          }
          fields.addField(FilterField.createField(tableName + "." + fieldName,
                  tableName, field.getMess(), field.getDefPattern()));

          CawPattern pattern = CawGlobal.getPattern(field.getDefPattern());
          if (pattern instanceof LookupPattern) {
            StSearchInfo stSearch = CawGlobal.getSearchInfo(field.getDefPattern());
            if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule())) {
              Module chkModule = CawGlobal.getModule(stSearch.getAccessModule());
              if (chkModule != null) {
                DdTable reftable = CawGlobal.getDDTable(chkModule.getMainTable());
                if (reftable != null) {
                  MacBeanUtil.addFilterFKTable(fields, tableName, tableName + "_" + fieldName + "#" + chkModule.getMainTable(), field.getMess(), reftable);
                }
                // A lookup into the module named "pro" also offers the "proco" table under the
                // same field.
                if ("pro".equals(chkModule.getName())) {
                  DdTable procotable = CawGlobal.getDDTable("proco");
                  if (procotable != null) {
                    MacBeanUtil.addFilterFKTable(fields, tableName, tableName + "_" + fieldName + "#proco", procotable.getMess(), procotable);
                  }
                }
              }
            }
          }
        }
      }
    }
    return fields;
  }

  /**
   * Adds a node for the table, then one "table.column" node under it per column, skipping the
   * listed technical columns and columns marked to skip lookup.
   */
  private void addTableNode(TreeComboData data, String tableName, DdTable ddTable, boolean chkFk) {
    data.addNode(new TreeComboNode(tableName, "", CawGlobal.getMess(ddTable.getMess()), null));
    for (DdColumn col : ddTable.getColumn().values()) {
      if (MacUtil.isIn(col.getName(), "footerKey", "ce01MenuCode", "sysJson", "useAccess", "hId") || col.isSkipLookup()) continue;
      data.addNode(new TreeComboNode(tableName + "." + col.getName(), tableName, CawGlobal.getMess(col.getMess()), tableName + "." + col.getName()));
      CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
      // With chkFk set, lookup columns get child nodes for each column of the referenced module
      // main table, keyed like "t_c#r.x" under "t.c".
      if(pattern instanceof LookupPattern && chkFk) {
        StSearchInfo stSearch = CawGlobal.getSearchInfo(col.getDefPattern());
        // Lookup columns without search info get no child nodes.
        if (stSearch == null) continue;
        if (!StringLib.isEmpty(stSearch.getAccessModule())) {
          Module chkModule = CawGlobal.getModule(stSearch.getAccessModule());
          if (chkModule != null) {
            DdTable reftable = CawGlobal.getDDTable(chkModule.getMainTable());
            if (reftable != null) {
              for (DdColumn refCol : reftable.getColumn().values()) {
                if (MacUtil.isIn(refCol.getName(), "footerKey", "ce01MenuCode", "sysJson", "useAccess", "hId")) continue;
                data.addNode(new TreeComboNode(tableName + "_" + col.getName() + "#" + chkModule.getMainTable() + "." + refCol.getName(), tableName + "." + col.getName(), CawGlobal.getMess(refCol.getMess()),
                        tableName + "_" + col.getName() + "#" + chkModule.getMainTable() + "." + refCol.getName()));
              }
            }
          }
        } else if (stSearch.getName().equals("dAICode") || stSearch.getName().equals("cAICode")) {
          // Searches named "dAICode" or "cAICode" with no access module get only code and name
          // nodes, on debtorcode or creditorcode respectively.
          String mainTableName = stSearch.getName().equals("dAICode") ? "debtorcode" : "creditorcode";
          data.addNode(new TreeComboNode(tableName + "_" + col.getName() + "#" + mainTableName + ".code", tableName + "." + col.getName(), CawGlobal.getMess("core.code"),
                  tableName + "_" + col.getName() + "#" + mainTableName + ".code"));
          data.addNode(new TreeComboNode(tableName + "_" + col.getName() + "#" + mainTableName + ".desc", tableName + "." + col.getName(), CawGlobal.getMess("ce01_core.name"),
                  tableName + "_" + col.getName() + "#" + mainTableName + ".desc"));
        }
      }
    }

  }

  /**
   * The showConfig view variable holds whether the filter editor is open.
   */
  public boolean isShowConfig() {
    return ConvertLib.toBoolean(getVariable("showConfig"));
  }

  public void setShowConfig(int showConfig) {
    // Any positive value opens the editor; closing it also resets the button classes of the
    // data-map table.
    setVariable("showConfig", showConfig > 0);
    if (!isShowConfig()) {
      MacWebUtil.resetEditTableBtnClass("taxrepgendatamap", 0, 0);
    }
  }

  public SqlTable getSettingt() {
    return getEntity().getData("taxrepgensettingt");
  }

  public SqlTable getDataMapTable() {
    return getEntity().getData("taxrepgendatamap");
  }
  
  public SqlTable getDataSubFooter() {
	  return getEntity().getData("taxrepgendatasubfooter");
  }

  public FilterGroupDto getFilterData() {
    return (FilterGroupDto) getVariable("filterData");
  }

  public void setFilterData(FilterGroupDto filterData) {
    setVariable("filterData", filterData);
  }

  public FilterFieldData getFilterFields() {
    return (FilterFieldData) getVariable("filterFields");
  }

  public void setFilterFields(FilterFieldData filterFields) {
    setVariable("filterFields", filterFields);
  }

  public List<OptionItem> getModuleList() {
    return moduleList;
  }

  public List<OptionItem> getHfFieldList() {
	  return hfFieldList;
  }
}
