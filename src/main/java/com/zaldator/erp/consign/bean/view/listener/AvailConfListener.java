/*
 * Fills default formula settings for an availability-configuration screen and leaves the other
 * view hooks without effect. The controller handed to controllerInitialized is the source for the
 * entity, the variables and the edit table models. afterCreated, afterRefresh and a successful
 * afterRead all go through prepareData. prepareData reads the cached availability and quantity
 * types plus the entity's configuration tables. prepareShowTableData then writes "inc" or "dec"
 * defaults into the "availFormulaConf" table model.
 */
package com.zaldator.erp.consign.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTableModel;

import java.io.Serializable;
import java.util.Map;

public class AvailConfListener implements ModuleViewListener {

  /**
   * Set only by controllerInitialized; most accessors below dereference it without a null check,
   * so they need that call to have happened first.
   */
  ModuleController controller;

  @Override
  public void controllerInitialized(ViewController rootController) {
    controller = (ModuleController) rootController;
  }

  private SqlEntity getEntity() {
    if(controller != null)
      return controller.getEntity();
    return null;
  }
  public String getFTName() {
    // The footer table name comes from the "mainFooterName" controller variable; an unset or empty
    // value gives "".
    if (!StringLib.isEmpty(ConvertLib.toString(controller.getVariable("mainFooterName")))) {
      return ConvertLib.toString(controller.getVariable("mainFooterName"));
    }
    return "";
  }

  public long getBeId(){
    return controller.getBeId();
  }
  public SqlTable getMainFooter() {
    // With no footer name configured this returns null instead of asking the entity for a table.
    if (!StringLib.isEmpty(getFTName())) {
      return (getEntity().getData(getFTName()));
    }
    return null;
  }
  public String getMTName() {
    if (getEntity() == null) {
      return "";
    }
    return getEntity().getMainTableName();
  }

  public SqlTable getMainData() {
    SqlEntity entity = getEntity();
    if (entity == null) {
      return null;
    }
    return entity.getMainData();
  }
  public ModuleController getModuleController(){
    return controller;
  }

  public void setVariable(String key, Serializable value){
    controller.setVariable(key,value);
  }

  public Serializable getVariable(String key){
    return controller.getVariable(key);
  }

  public Map<String, EditTableModel> getEditTableModels() {
    // The "cawTableModel" variable holds a map from table name to edit table model; the cast is
    // unchecked, so another stored type would fail only when the map is used.
    Serializable tableModels = controller.getVariable("cawTableModel");
    if (tableModels == null) {
      return null;
    }
    return (Map<String, EditTableModel>) tableModels;
  }

  public EditTableModel getTableModel(String tableName) {
    Map<String, EditTableModel> map = getEditTableModels();
    if (map == null) {
      return null;
    }
    return map.get(tableName);
  }

  @Override
  public void afterCreated(ModuleAction action) {

    // Defaults are prepared only when the business entity has no main availability configuration,
    // that is when the table is null or has zero rows.
    SqlTable mainavailconf = TradeUtil.getMainAvailConfTable(getBeId());
    if(mainavailconf == null || mainavailconf.size() <= 0){
      prepareData(action);
    }

  }

  @Override
  public void beforeSave(ModuleAction action) {

  }
  @Override
  public boolean beforeAction(ModuleAction action) {

    // Every action is allowed to proceed.
    boolean flag = true;

    return flag;
  }

  public void afterRead(ModuleAction action) {

    // A missing status parameter counts as false, so a read without it leaves the table model
    // untouched.
    boolean status = (boolean) action.getDataOrDefault(ModuleAction.ActionParam.status,false);

    if(status)
      prepareData(action);
  }

  public void afterRefresh(ModuleAction action) {
    prepareData(action);
  }

  @Override
  public boolean validateValue(ValidateEvent ve) {
    return true;
  }


  @Override
  public void valueChange(ValueChangeEvent vce) {


  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {

  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {

  }

  @Override
  public void lookupData(LookupDecorateEvent event) {

  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {

  }

  private void prepareData(ModuleAction action){

    // Both type lists are read from the shared cache under key 0L. getEntity() is dereferenced
    // without a check, so the entity must already be loaded.
    SqlTable cacheAvailType = (SqlTable)CawCache.getObject("erp_availType",0L);
    SqlTable cacheQtyType = (SqlTable)CawCache.getObject("erp_qtyType",0L);
    SqlTable availFormulaConf = getEntity().getData("availformulaconf");
    SqlTable availTypeConf = getEntity().getData("availtypeconf");


    prepareShowTableData(cacheAvailType,cacheQtyType,availTypeConf,availFormulaConf);
  }

  // With no saved type config, consignment qty types default to increase and consigned-out types to decrease
  private void prepareShowTableData(SqlTable cacheAvailType,SqlTable cacheQtyType,SqlTable availTypeConf,SqlTable availFormulaConf){

    // Rows and columns are 1-based. Each availability-type row gets a value only in the column
    // "qtyType_" plus the quantity type id. Example: quantity type id 7 with code CONSIGN sets
    // "qtyType_7" to "inc" in every row. Codes other than the two tested leave their cells
    // unchanged.
    if(availTypeConf.size() == 0){
      for(int rec = 1 ; rec <= cacheAvailType.size() ;rec++){
        EditTableModel showTableModel = getTableModel("availFormulaConf");
        for(int index = 1 ; index <= cacheQtyType.size();index++){
          Long qtyTypeId = cacheQtyType.getLong(index,"id");
          String qtyTypeCode = cacheQtyType.getString(index,"code");

          if(MacUtil.isIn(qtyTypeCode,new String[]{"CONSIGN"})){
            showTableModel.setValueAt("inc",rec,"qtyType_"+qtyTypeId);
          }else if(MacUtil.isIn(qtyTypeCode,new String[]{"CONSIGNETD"})){
            showTableModel.setValueAt("dec",rec,"qtyType_"+qtyTypeId);
          }

        }
      }
    }

  }


}
