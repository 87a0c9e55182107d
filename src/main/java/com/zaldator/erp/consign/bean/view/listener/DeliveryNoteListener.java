/*
 * Adds consignment handling to the delivery note screen. It narrows lookups on the "mainFooter"
 * table by the note's date, customer group, currency and virtual department. It also reacts to
 * footer cell changes and dialog callbacks by handing the work to the current "trdgDeliveryNote"
 * bean. For each consignment source type it picks the discount, main and remark table names, or
 * the lookup type, that the bean needs. It also copies an allocated location onto "dnt" lines and
 * their lot rows.
 */
package com.zaldator.erp.consign.bean.view.listener;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.module.DeliveryNoteBean;
import com.zaldator.erp.trdg.interfaces.LoadingOption;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.faces.component.UIComponent;

public class DeliveryNoteListener extends MacModuleRecordViewListener implements LoadingOption {
  public DeliveryNoteListener() {
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    // The parameter's append list is changed in place; each condition added here narrows the rows
    // the lookup returns.
    StParameter param = (StParameter) event.getSource();
    String compId = event.getComponentId();
    List<FormatCond> appendConds = param.getAppendConds();
    if (compId != null && compId.equals("mainFooter")) {
      int index = event.getLookupAction().getRowIndex();
      String lookupType = event.getLookupAction().getLookupType();

      // Header-level lookups show only documents dated on or before the note's tDate, read from
      // main row 1.
      if(isIn(lookupType,"consignMultico","consignMulticdn","consignMulticsr")){
        appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=",
                            DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
        // A customer or currency id of zero means unset, so no filter is added. The customer is
        // matched against the group-company list from getGpCoData rather than a single id.
        long cusId = this.getMainData().getLong(1, "cusId");
        if(cusId != 0L ){
          appendConds.add(ErpQueryUtil.simpleCond("cusId", "in",getGpCoData(cusId)));
        }
        long curId = this.getMainData().getLong(1,"curId");
        if (curId != 0L) {
          appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId+""));
        }
        long virDeptId = getMainData().getLong(1, "virDeptId");
        // The virtual department filter applies only when the business entity uses
        // virtual-department sources and the note has a department.
        if(TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0L) {
          appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
        }
        // returns no rows when negative quantity is not allowed
        if("consignMulticsr".equals(lookupType) && !TradeUtil.checkAllowNegativeQty(getBeId(), getModule())) {
          appendConds.add(ErpQueryUtil.simpleCond("1=2"));
        }
      }else if(isIn(lookupType,"consignCofooter","consignCdnfooter","consignCsrfooter")){
        // Line-level fields are reached through the line's hId header. Example: "consignCdnfooter"
        // yields "consignCdnfooter.hId.consignMulticdn.tDate" for the date filter. The csr prefix
        // is the fallback, which the enclosing test limits to consignCsrfooter.
        String prefix = "consignCofooter".equals(lookupType) ? "consignCofooter.hId.consignMultico."
            : "consignCdnfooter".equals(lookupType) ? "consignCdnfooter.hId.consignMulticdn." : "consignCsrfooter.hId.consignMulticsr.";
        // When the footer row already names a source document, lines are limited to that header.
        // This condition uses the unprefixed hId, and getMainFooter() must not be null here.
        if(this.getMainFooter().getLong(index,"sourceId") != 0){
          appendConds.add(ErpQueryUtil.simpleCond("hId", "=", this.getMainFooter().getLong(index,"sourceId") + ""));
        }
        appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=",
                                                DateLib.dateToString((Date) this.getMainData().getValue(1, "tDate"))));
        long cusId = this.getMainData().getLong(1, "cusId");
        if(cusId != 0L){
          appendConds.add(ErpQueryUtil.simpleCond(prefix + "cusId", "in", getGpCoData(cusId)));
        }
        long curId = this.getMainData().getLong(1,"curId");
        if(curId != 0L){
          appendConds.add(ErpQueryUtil.simpleCond(prefix+"curId","=",curId + ""));
        }
        long virDeptId = getMainData().getLong(1, "virDeptId");
        if(TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0L){

          appendConds.add(ErpQueryUtil.simpleCond(prefix+"virDeptId","=",virDeptId + ""));
        }
        // returns no rows when negative quantity is not allowed
        if("consignCsrfooter".equals(lookupType) && !TradeUtil.checkAllowNegativeQty(getBeId(), getModule())) {
          appendConds.add(ErpQueryUtil.simpleCond("1=2"));
        }
      }
    }
  }


  @Override
  public void valueChange(ValueChangeEvent vce) {

    UIComponent component = vce.getComponent();

    // Only edit-table changes are handled; the table row is resolved from the changed cell's row
    // id, not its position.
    if (component instanceof EditTable) {

      EditTable eTable = (EditTable) vce.getComponent();
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();
      EditTableModel tableModel = getTableModel(tableName);

      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
      SqlTable lookupList = eTable.getLookupResult();

      DeliveryNoteBean curBean = (DeliveryNoteBean) MacBeanUtil.getCurrentBeanInstance("trdgDeliveryNote");
      // Without a current delivery note bean no footer change is processed.
      if(curBean == null) return;

      if(MacUtil.isIn(component.getId(), "mainFooter")){
        SqlTable dnt = getEntity().getData(tableName);
        if(MacUtil.isIn(eTable.getCellColumnName(), "proId")){
          SqlTable proList = eTable.getLookupResult();
          // A product pick assigns footer data only when rows came back and the stored proId
          // lookup type is one of the consignment line lookups.
          if(proList != null && proList.size() > 0 &&
              MacUtil.isIn(getVarProIdLookupType(), "consignCofooter", "consignCdnfooter", "consignCsrfooter"))
               curBean.assign_footer(rowIndex, eTable, proList);
         }else if(MacUtil.isIn(columnName, "sourceId")){
            if(lookupList != null && lookupList.size() > 0){
              String lookupType = getVarSourceIdLookupType();
              // A source-document pick copies header data only when the stored sourceId lookup
              // type is a consignment header lookup.
              if(isIn(lookupType, "consignMultico", "consignMulticdn", "consignMulticsr"))
                curBean.assign_header(rowIndex, lookupList, lookupType);
            }
          } else if(MacUtil.isIn(columnName, "refCode")){
            // A reference code fills the line only when all four hold: rows came back, the line
            // has no product yet, the note has a customer, and the first lookup row has a product.
            if(lookupList == null || lookupList.size() == 0) return;
            if(dnt.getLong(rowIndex, "proId") != 0L) return;
            if(getMainData().getLong(1, "cusId") == 0L) return;
            if(lookupList.getLong(1, "proId") == 0L) return;
            // The lookup type comes from the line's sourceType through BsFlowUtil; the bean loads
            // matching footer rows and assigns them only when the result is not empty.
            String lookupType = getSourceKeyLookupType(dnt.getString(rowIndex, "sourceType"));
            if(MacUtil.isIn(lookupType, "consignCofooter", "consignCdnfooter", "consignCsrfooter")){
              SqlTable proList = curBean.load_footer(rowIndex, lookupType, lookupList);
              if(!MacSqlTableLib.isEmptyTable(proList))
                curBean.assign_footer(rowIndex, eTable, proList);
            }
          }
        }
      }
  }

  @Override
  public void dialogCallback(ViewActionEvent vae) {

     CawDialog dialog = (CawDialog) vae.getSource();
     String dialogName = dialog.getDialogName();

     // Dialog names are the footer name plus "_proId_" plus the lookup type; with footer "dnt" one
     // match is "dnt_proId_consignCofooter".
     if(MacUtil.isIn(dialogName, getFTName() + "_proId_consignCofooter", getFTName() + "_proId_consignCdnfooter", 
                     getFTName() + "_proId_consignCsrfooter")){
       DeliveryNoteBean curBean = (DeliveryNoteBean) MacBeanUtil.getCurrentBeanInstance("trdgDeliveryNote");
       if(curBean != null)
         curBean.assign_dialog(dialog);
     }
  }

  /**
   * No extra options are added to the dialog.
   */
  public void additionOption(CawDialog dialog){
  }

  public void handleLoadingDisc(String sourceType, SqlTable lookupSourceIdList){

      if(isIn(sourceType, "consignCo", "consignCdn", "consignCsr")){

        DeliveryNoteBean curBean = (DeliveryNoteBean) MacBeanUtil.getCurrentBeanInstance("trdgDeliveryNote");
        // Source type picks the discount table: consignCo gives consigncodisc, consignCdn gives
        // consigncdndisc, and consignCsr falls to consigncsrdisc.
        String discTable = "consignCo".equals(sourceType) ? "consigncodisc" : "consignCdn".equals(sourceType) ?
            "consigncdndisc" : "consigncsrdisc";
        if(curBean != null)
          curBean.handleLoadingDisc(sourceType, lookupSourceIdList, discTable);
      }
  }

  public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList){
    if(isIn(sourceType, "consignCo", "consignCdn", "consignCsr")){
      DeliveryNoteBean curBean = (DeliveryNoteBean) MacBeanUtil.getCurrentBeanInstance("trdgDeliveryNote");

      if(curBean != null){
        // Each consignment source type passes its own pair of main and remark tables to the bean.
        if("consignCo".equals(sourceType)){
          curBean.handleLoadingRemarks(sourceType, lookupSourceIdList, "consignmainco", "consignremco");
        } else if("consignCdn".equals(sourceType)){
          curBean.handleLoadingRemarks(sourceType, lookupSourceIdList, "consignmaincdn", "consignremcdn");
        } else if("consignCsr".equals(sourceType)){
          curBean.handleLoadingRemarks(sourceType, lookupSourceIdList, "consignmaincsr", "consignremcsr");
        }
      }
    }
  }

  public void updateMainFooterBySourceId(EditTable eTable, boolean changedFlowType){
     // Pure delegation to the bean; nothing happens when none is current.
     DeliveryNoteBean curBean = (DeliveryNoteBean) MacBeanUtil.getCurrentBeanInstance("trdgDeliveryNote");
     if(curBean != null)
       curBean.updateMainFooterBySourceId(eTable, changedFlowType);

  }

   public void assignedFooterLookupData(String tableName, int tarIndex, SqlTable lookupResult, int rowIndex){

     // Runs only for the "dnt" table in an inventory module, and only when the 1-based tarIndex
     // falls within the footer's rows.
     if(MacUtil.isIn(tableName, "dnt") &&
         TradeUtil.checkInventoryModule(getBeId(), getModule())){
       SqlTable dnt = getMainFooter();
       if(dnt != null && dnt.size() >= tarIndex){
         String sourceType = dnt.getValueStr(tarIndex, "sourceType");
         if(MacUtil.isIn(sourceType, "consignCdn")){
           // The configured type list is compared as text with spaces removed and commas added at
           // both ends. Example: "3, 5" becomes ",3,5,", which matches type 5 through ",5," but
           // not type 35.
           String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
           // The location is copied only when the looked-up line has one (the delivery picked in
           // the source cell has none) and its type is in the configured list; this is a
           // substring match on the id text.
           if(lookupResult.isFieldExist("alocId") && lookupResult.getLong(rowIndex, "alocId") != 0L &&
               ("," + locTypeList.replace(" ", "") + ",").contains("," + lookupResult.getLong(rowIndex, "alocTypeId") + ",")){
             dnt.setValue(tarIndex, "locId", lookupResult.getValue(rowIndex, "alocId"));

             // With lot tracking on, every lot row sharing the line's footerKey gets the same
             // location, so the lots stay in step with the line; the iterator yields row numbers
             // as Integer.
             if(TradeUtil.checkUseLotnoTable(getBeId(), getModule())){
               String footerKey = dnt.getValueStr(tarIndex, "footerKey");
               SqlTable lotTable = getEntity().getData("dntlot");
               for(Iterator<?> iterator = lotTable.iterator(); iterator.hasNext();){
                 int rec = (Integer) iterator.next();
                 if(footerKey.equals(lotTable.getValueStr(rec, "footerKey")))
                   lotTable.setValue(rec, "locId", lookupResult.getValue(rowIndex, "alocId"));
               }
             }
           }
         }
       }
     }
     }


   public String getVarProIdLookupType(){
     // Lookup types are stored in variables keyed by footer name and column, for example
     // "dnt_proId_lookupType".
     return ConvertLib.toString(getVariable(getFTName() + "_proId_lookupType"));
    }

    public String getVarSourceIdLookupType(){
      return ConvertLib.toString(getVariable(getFTName() + "_sourceId_lookupType"));
    }

    public String getSourceKeyLookupType(String sourceType){
     // The mapping from source type to lookup type depends on the current module, passed through
     // to BsFlowUtil.
     return BsFlowUtil.getSourceKeyLookupType(controller.getModule(), sourceType);
    }

    public String getGpCoData(long cliId) {
    // The "loadGpCoData" variable switches whether TradeWebUtil widens the customer value used in
    // the "in" conditions to the group-company data.
    boolean loadGpCoData = ConvertLib.toBoolean(getVariable("loadGpCoData"));
    return TradeWebUtil.getGpCoData(getMainData(), cliId, loadGpCoData);
  }
  }
