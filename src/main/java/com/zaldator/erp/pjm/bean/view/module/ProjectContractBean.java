/*
 * Backs the project contract screen as a view-scoped JSF bean built on ProjectBaseBean. When a
 * record is loaded, prepareForData fetches tree nodes that other modules already use and fills the
 * cost and price trees with calculated amounts. It also names project members, locks or unlocks
 * header fields and rebuilds the projectChange list of budget-change transactions. UI events route
 * through lookupParameter, validateValue and valueChange. These filter lookups, keep start and end
 * dates in order, ask before a currency change, and spread multi-row lookup picks over new table
 * rows. projectChange is the state the load step and getFooterLookupType share.
 */
package com.zaldator.erp.pjm.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.PjmStaticVar.TreeConfig.TreeType;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlIndex;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.web.SHOWebUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Published to pages as pjContractBean, and view scoped, so fields such as projectChange live as
 * long as the page view does.
 */
@ManagedBean(name = "pjContractBean")
@ViewScoped
public class ProjectContractBean extends ProjectBaseBean {

    private static final long serialVersionUID = 1L;

    /**
     * Public fields are reached directly by the page rather than through accessors.
     */
    public SqlTable showMat;
    public int showAcStaffIndex = 0;
    /**
     * One row per budget-change transaction of the current project. It is created once, refilled
     * on each load by loadProjectChangeInfo, and read by the page through getProjectChange.
     */
    private SqlTable projectChange;

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
    }

    /**
     * Runs the base save preparation first, then resets the isShowAcStaff view flag to false.
     */
    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        setVariable("isShowAcStaff",false);
    }

    /**
     * Empty override, so this screen runs no form setup of its own here.
     */
    @Override
    protected void initForm() {
    }

    @Override
    protected void prepareForData() {
        SqlTable main = getEntity().getMainData();
        // Row 1 of the main table is the project header, and an id of zero marks an unsaved
        // project, which decides the branch below.
        long pjId = main.getLong(1,"id");
        super.prepareForData();
        setVariable("isShowAcStaff",false);
        Map<String,EditTableModel> map = (Map<String, EditTableModel>) controller.getVariable("cawTableModel");
        System.out.println(map.keySet().toString());

        // load fixed nodes
        List<Long> costlist=  ejb.occupiedByOthersProjectModules(TreeType.Cost,getCostTable());
        List<Long> pricelist=  ejb.occupiedByOthersProjectModules(TreeType.Price,getPriceTable());
        // The id lists of nodes taken by other project modules go into controller variables. The
        // cast makes the returned List implementation serializable or throws ClassCastException.
        controller.setVariable("fixedNodesForCost",(Serializable) costlist);
        controller.setVariable("fixedNodesForPrice",(Serializable) pricelist);
        
        // Adds the curbug and curCost double columns, which the copy below and re_calc_amt write
        // into. The step is skipped when the entity has no cost table.
        if(getCostTable() != null){
            SqlTableUtil.createDoubleFields(getCostTable(),new String[]{"curbug","curCost"});
        }
        // Both tree types get a codeDisplay column filled from bDesc and a per-row recalculation,
        // but only the cost tree takes curCost from the calculated tree.
        Arrays.asList(TreeType.Cost,TreeType.Price)
        .forEach(type -> {
            SqlTable tree = getTreeData(type.getTable());
            
            SqlTableUtil.createStringFields(tree, new String[] {"codeDisplay"});
            // init tree data
            SqlTable treeCalc =  ejb.getTreeWithAmtCalc(getBeId(),pjId  , 0L, type,pjId,"pjmf",getMainData().getLong(1,"curId"),
                    getMainData().getDouble(1,"rate"));
            // treeCalc holds the amounts computed for the whole tree in the header currency and
            // rate. It is indexed by node id as a string.
            SqlIndex treeCalcIndex = null;
            // The index is built only when treeCalc has rows. An empty result leaves it null, and
            // the curCost copy below is then skipped.
            if(SHOUtil.hasData(treeCalc)){
                treeCalcIndex = SqlTableUtil.generateIndex(treeCalc, row -> treeCalc.getLong(row, "id") +"");
            }
            for(int rec : tree){
                 tree.setString(rec,"codeDisplay",tree.getString(rec,"bDesc"));
                 if(type  == TreeType.Cost && treeCalcIndex != null){
                      // Only a positive row number counts as a match. Nodes absent from treeCalc
                      // keep their current curCost.
                      int treeCalcRow  = treeCalcIndex.seek(tree.getLong(rec,"id")+"");
                      if(treeCalcRow > 0) {
                          SqlTableUtil.copyRowByFields(treeCalcRow, rec,
                                  new String[]{"curCost"},   treeCalc, tree);
                      }
                 }
                 // Totals are not recomputed per row because re_calc_ttl is false. For the price
                 // tree the call changes nothing, since re_calc_amt only handles Cost.
                 re_calc_amt(type,rec,false,false);
             }
        });

        // Adds a name column to memberpj and fills it from each row's staffId.
        SqlTable memberpj = this.getEntity().getData("memberpj");
        memberpj.addField(new SqlTableField("name",String.class));
        SHOWebUtil.updateStaffName(memberpj,"staffId");

        // For a saved project, currency, customer and rate become read-only once any tree node is
        // taken elsewhere or work has been recorded. The analysis level, check level and onlyLeaf
        // fields become read-only once the project has transactions.
        if(pjId != 0) {
            WebUtil.setDisabled( SHOUtil.hasData(costlist) || SHOUtil.hasData(pricelist) || ejb.occupiedByWorkDone(pjId) ,
                    "mainpj_curId","mainpj_cusId","mainpj_rate");
            WebUtil.setDisabled(ejb.hasTranscation(pjId)
                    ,"mainpj_analyLevel","mainpj_checkLevel","mainpj_onlyLeaf");
            controller.setVariable("sumTable",ejb.getStatisticsTable(pjId));
            SHOWebUtil.updateStaffName(memberpj,"staffId");
        }
        else{
            // A new project gets an initial statistics table, and all six header fields stay
            // editable.
            controller.setVariable("sumTable",PjmUtil.initStatisticsTable());
            WebUtil.setDisabled(false,"mainpj_analyLevel","mainpj_checkLevel","mainpj_onlyLeaf");
            WebUtil.setDisabled(false,"mainpj_curId","mainpj_cusId","mainpj_rate");

        }

        // The change list is built after the base data preparation, because it reads the project
        // id from the loaded main data.
        loadProjectChangeInfo();

        this.enableRateField();
    }
    /**
     * Builds the column layout only on the first call, then clears the rows each time, so
     * reloading never duplicates rows. An unsaved project leaves the table empty.
     */
    private void loadProjectChangeInfo(){
        if(projectChange == null){
            projectChange = new SqlTable();
            SqlTableUtil.createDoubleFields(projectChange,"rate","netPrice","netCost","gp","gpp");
            SqlTableUtil.createLongFields(projectChange,"staffId","curId","doctypeId","tranId","pjmstatusId");
            SqlTableUtil.createStringFields(projectChange,"tranDesc","apvstatus","tranTypeMess","tranType","apvstatusDesc");
            SqlTableUtil.createFields(projectChange,Date.class,"tranDate");
        }
        projectChange.clear();

        long pjId = getEntity().getMainData().getLong(1,"id");
        if(pjId > 0){
            // get all budget change trans
            SqlTable budgectChange =  ejb.getAllBudgetChangeInfo(getBeId(),pjId);
            for(int rec : budgectChange){
                    // The row is added before the copy, and the same rec is used as source and
                    // target row. This works because projectChange was just cleared and grows in
                    // step with budgectChange. Source fields are renamed as they are copied: id
                    // becomes tranId, desc becomes tranDesc, tDate becomes tranDate, priceTtl
                    // becomes netPrice, costTtl becomes netCost and status becomes apvstatus.
                    projectChange.addRow();
                    SqlTableUtil.copyRowByFields(rec,rec,
                            new String[]{"staffId","curId","doctypeId","rate","id","desc","tDate","priceTtl","costTtl","status","pjmstatusId","tranType"},
                            new String[]{"staffId","curId","doctypeId","rate","tranId","tranDesc","tranDate","netPrice","netCost","apvstatus","pjmstatusId","tranType"},
                            budgectChange,projectChange);
                    projectChange.setString(rec,"apvstatusDesc",PjmUtil.approvalStatusDesc(projectChange.getString(rec,"apvstatus")));
                    // Gross profit is net price minus net cost. For example, netPrice 1000 and
                    // netCost 750 give gp 250.
                    projectChange.setDouble(rec,"gp",projectChange.getDouble(rec,"netPrice")  - projectChange.getDouble(rec,"netCost"));
                    // The label is the message of the module named by the row's tranType, passed
                    // through CawGlobal.getMess.
                    projectChange.setValue(rec,"tranTypeMess", CawGlobal.getMess(CawGlobal.getModule(budgectChange.getString(rec,"tranType")).getMess()));
                    // Margin percent is gp divided by netPrice, times 100, rounded to 2 places.
                    // With 250 over 1000 that gives 25.0. A zero netPrice stores 0 instead of
                    // dividing by zero.
                    if(projectChange.getDouble(rec,"netPrice") != 0d){
                        projectChange.setDouble(rec,"gpp",MathLib.round(projectChange.getDouble(rec,"gp") / projectChange.getDouble(rec,"netPrice")* 100d,2));
                    }
                    else{
                        projectChange.setDouble(rec,"gpp",0d);
                    }
            }
        }


    }

    /**
     * Returns the entity table named by the Cost tree type, which can be null, as prepareForData
     * checks.
     */
    @Override
    protected SqlTable getCostTable() {
        return getEntity().getData(PjmStaticVar.TreeConfig.TreeType.Cost.getTable());
    }

    /**
     * Adds extra conditions to lookups after the base class has set its own, choosing them by
     * component id and lookup type.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);

        StParameter param = (StParameter) event.getSource();

        List<FormatCond> appendConds = param.getAppendConds();
        String lookupType = event.getLookupAction().getLookupType();
        String compId = event.getComponentId();

        // Site, contact and salesman lookups inside the sitepj and contactpj tables are limited to
        // hId values in the customer's group data. With no customer chosen, the condition 1!=1
        // matches nothing, so the lookup comes back empty.
        if(isIn(compId, "sitepj", "contactpj") ){
                if(isIn(lookupType, "cusSite","cusContact","salesMan")){
                    long cusId = getMainData().getLong(1, "cusId");
                    if(cusId!=0) {
                        appendConds.add(ErpQueryUtil.simpleCond("hId", "in", getGpCoData(cusId)));
                    }else {
                        appendConds.add(ErpQueryUtil.simpleCond("1!=1"));
                    }
                }
        }
        else if(isIn(compId,"acStaff")){
            // acStaff lookups offer only staff listed in memberpj whose rows are not expired. The
            // ids are joined with commas, for example 12,40.
            SqlTable memberpj = getEntity().getData("memberpj");
            String idsStr =
                    Arrays.stream(SqlTableUtil.cloneTable(memberpj, rec -> !memberpj.getBoolean(rec, "expired"))
                            .getLongArray( "staffId"))
                            .boxed().map(val -> val.toString()).collect(Collectors.joining(","));
            // With no eligible ids, the list becomes (0) instead of an empty IN list, which is not
            // valid SQL.
            if (idsStr.equals("")) {
                appendConds.add(ErpQueryUtil.simpleCond("a.id in (0)"));
            } else {
                appendConds.add(ErpQueryUtil.simpleCond("a.id in (" + idsStr + ")"));
            }
        }
        else if(isIn(compId,"acContact")){
            // The same filtering applies to acContact, built from the contactId values of
            // contactpj rows that are not expired.
            SqlTable memberpj = getEntity().getData("contactpj");
            String idsStr = Arrays.stream(SqlTableUtil.cloneTable(memberpj, rec -> !memberpj.getBoolean(rec, "expired"))
                    .getLongArray( "contactId"))
                    .boxed().map(val -> val.toString()).collect(Collectors.joining(","));
            if (idsStr.equals("")) {
                appendConds.add(ErpQueryUtil.simpleCond("a.id in (0)"));
            } else {
                appendConds.add(ErpQueryUtil.simpleCond("a.id in (" + idsStr + ")"));
            }

        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();

        // This handles the answer to the changeCur question raised in valueChange. YES clears the
        // footer tables and keeps the new currency.
        if("changeCur".equals(dialogName)){
            if(dialog.getCloseStatus() == DialogObject.DialogStatus.YES){
                clearFooter(false);
            }
            else
            {
                // Any other answer puts back the currency saved as oldCurId and refreshes the
                // field on the page.
                getMainData().setLong(1,"curId",(Long)  getVariable("oldCurId"));
                WebUtil.update(getMTName() + "_curId");
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        // Base validation runs first, and its rejection is returned unchanged.
        boolean flag = super.validateValue(ve);
        if(!flag){
            return flag;
        }
        UIComponent component = ve.getComponent();
        String id = component.getId();
        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) component;
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = this.getTableModel(tableName);
            // The edited cell's row id is mapped to the row index in the backing SqlTable.
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            SqlTable table = getEntity().getData(tableName);
            // For member and contact rows the start date must not fall after the end date. Moving
            // sDate past eDate drags eDate along: sDate 10 Mar against eDate 5 Mar makes eDate 10
            // Mar and accepts the edit. Setting eDate before sDate is rejected.
            if(isIn(id,"memberTable","contactpj")){
                if(columnName.equals("sDate")){
                    Date sDate = (Date)ve.getNewValue();
                    Date eDate = (Date)table.getValue(rowIndex,"eDate");
                    if(sDate.after(eDate)){
                        table.setValue(rowIndex,"eDate",sDate);
                        return true;
                    }
                }
                else if (columnName.equals("eDate")){
                    Date sDate = (Date)table.getValue(rowIndex,"sDate");
                    Date eDate = (Date)ve.getNewValue();
                    if(sDate.after(eDate)){
                        return false;
                    }
                }
            }
            else if(isIn(id,"impDatesTable")){
                // The same start-before-end rule applies to the asDate/acDate pair and, below, to
                // the esDate/ecDate pair.
                if(columnName.equals("asDate")){
                    Date asDate = (Date)ve.getNewValue();
                    Date acDate = (Date)table.getValue(rowIndex,"acDate");
                    if(asDate.after(acDate)){
                        table.setValue(rowIndex,"acDate",asDate);
                        return true;
                    }
                }
                else if (columnName.equals("acDate")){
                    Date asDate = (Date)table.getValue(rowIndex,"asDate");
                    Date acDate = (Date)ve.getNewValue();
                    if(asDate.after(acDate)){
                        return false;
                    }
                }
                else if(columnName.equals("esDate")){
                    Date esDate = (Date)ve.getNewValue();
                    Date ecDate = (Date)table.getValue(rowIndex,"ecDate");
                    if(esDate.after(ecDate)){
                        table.setValue(rowIndex,"ecDate",esDate);
                        return true;
                    }
                }
                else if (columnName.equals("ecDate")){
                    Date esDate = (Date)table.getValue(rowIndex,"esDate");
                    Date ecDate = (Date)ve.getNewValue();
                    if(esDate.after(ecDate)){
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        // After rows are deleted from impdatespj, that table and acstaffpj are passed, linked
        // through the footerKey column, to clearSubFooterTable.
        if(tableName.equals("impdatespj")){
            SqlTableUtil.clearSubFooterTable(getEntity().getData("impdatespj"),
                    getEntity().getData("acstaffpj"),"footerKey");
        }
    }

    /**
     * Sets the cost row's curbug to curCost divided by (amt plus histVoCost), rounded to 4 places
     * and then multiplied by 100. For example, 300 over (1000 plus 200) gives 0.25, so 25.0. A
     * zero denominator leaves curbug unchanged.
     */
    @Override
    public void re_calc_amt(PjmStaticVar.TreeConfig.TreeType type, int row,boolean isFinal, boolean re_calc_ttl) {

         if(type == TreeType.Cost   ){
             if( getCostTable().getDouble(row,"amt") +  getCostTable().getDouble(row,"histVoCost") != 0d)
                 getCostTable().setDouble(row,"curbug",
                     MathLib.round(getCostTable().getDouble(row,"curCost") / (getCostTable().getDouble(row,"amt") +  getCostTable().getDouble(row,"histVoCost")),4) * 100d);
         }
        // Tree totals are recomputed only when the caller asks for it, which prepareForData does
        // not.
        if(re_calc_ttl ) re_calc_ttlamt(type);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        UIComponent component = vce.getComponent();
        String id = component.getId();

        // On a currency change the old value is saved for dialogCallback. If tables already hold
        // data, the changeCur dialog asks before anything is cleared; otherwise assign_cur applies
        // the currency at once.
        if(((getMTName() + "_curId").equals(id))){
            setVariable("oldCurId", (Long) vce.getOldValue());
            if(hasTableData()){
                askClearTableExceptPro("changeCur");
            }
            else{
                assign_cur();
            }
        }
        else if((getMTName() + "_retention").equals(id) ||
                (getMTName() + "_retentionAmt").equals(id) ||
                (getMTName() + "_ceilRetentionAmt").equals(id)){
            re_calc_others_ttlamt();
        }
        else  if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            EditTableModel tableModel = this.getTableModel(tableName);
            String columnName = eTable.getCellColumnName();
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            // lookupList holds every row picked in the lookup, numbered from 1. Null or empty
            // means the cell was cleared.
            SqlTable lookupList = eTable.getLookupResult();

            // A site pick fills the row, and extra picks add rows. Clearing the pick blanks the
            // site fields, and the row is redrawn either way.
            if(tableName.startsWith("sitepj")){
                if (columnName.equals("siteId")) {
                    if (lookupList != null && lookupList.size() > 0) {
                        loadSite(rowIndex,lookupList,eTable, PjmStaticVar.pjmSiteFields);
                    } else {
                        SqlTableUtil.clearFields(this.getEntity().getData("sitepj"),rowIndex,PjmStaticVar.pjmSiteFields);
                    }

                    eTable.fireTableRowUpdate(eTable.getCellRowid());

                }
            }
            else if(tableName.startsWith("contact")) {
                if (columnName.equals("contactId")) {
                    if (lookupList != null && lookupList.size() > 0) {
                        // The picked contact ids are looked up again in cust, so the full contact
                        // fields are loaded before the rows are filled.
                        String ids =  Arrays.stream(lookupList.getLongArray( "id"))
                                .boxed().map(val -> val.toString()).collect(Collectors.joining(","));
                        if(!ids.isEmpty()){
                            SqlTable contactList = ErpQueryUtil.searchDataByCond("cust", "id in ("+ids+")");
                            if (!MacSqlTableLib.isEmptyTable(contactList)) {
                                loadContact(rowIndex,contactList,eTable, PjmStaticVar.pjmContactFields);
                            }

                        }
                    } else {
                        SqlTableUtil.clearFields(this.getEntity().getData("contactpj"),rowIndex,PjmStaticVar.pjmContactFields);
                    }
                    eTable.fireTableRowUpdate(eTable.getCellRowid());

                }
            }
            else if(tableName.startsWith("paytermpj")){
                // The first payment term fills the edited row, and each further pick asks the
                // table model for a new row through an addRow event. If the event is refused, that
                // pick is skipped.
                if (columnName.equals("payTermId")) {
                    SqlTable paytermpj = this.getEntity().getData("paytermpj");
                    int currentIndex=rowIndex;
                    if (lookupList != null && lookupList.size() > 0) {
                        for(int i=1;i<=lookupList.size();i++) {
                            if (i!=1) {
                                boolean flag = this.getTableModel("paytermpj").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                                if (!flag) {
                                    continue;
                                }
                                currentIndex = eTable.getNewIndex();
                            }
                            paytermpj.setValue(currentIndex, "payTermId", lookupList.getLong(i, "id"));
                            paytermpj.setValue(currentIndex,"desc",lookupList.getString(i,"desc"));
                            this.getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, lookupList, i);
                        }
                    }
                }
            }
            else if(tableName.startsWith("member")) {
                // The picked staff are reloaded from staff, and each one's remarks are taken from
                // remstaff by hId. Only a positive seek result counts as a match, so staff without
                // remarks keep an empty value.
                if (columnName.equals("staffId")) {
                    if (lookupList != null && lookupList.size() > 0) {
                        String ids =  Arrays.stream(lookupList.getLongArray( "id"))
                                .boxed().map(val -> val.toString()).collect(Collectors.joining(","));
                        if(!ids.isEmpty()){
                            SqlTable staffList = ErpQueryUtil.searchDataByCond("staff", "id in ("+ids+")");
                            SqlTable remstaff = ErpQueryUtil.searchDataByCond("remstaff", "hId in ("+ids+")");
                            SqlTableUtil.createStringFields(staffList,new String[]{"remarks"});
                            for(int rec : staffList){
                                int row = SqlTableUtil.seekSingleRow(remstaff,"hId",staffList.getLong(rec,"id"));
                                if(row > 0){
                                    staffList.setString(rec,"remarks",remstaff.getString(row,"remarks"));
                                }
                            }
                            if (!MacSqlTableLib.isEmptyTable(staffList)) {
                                loadStaff(rowIndex,staffList,eTable, PjmStaticVar.pjmMemberFields);
                            }
                        }
                    } else {
                        SqlTableUtil.clearFields(this.getEntity().getData("memberpj"),rowIndex,PjmStaticVar.pjmMemberFields);
                    }

                    eTable.fireTableRowUpdate(eTable.getCellRowid());

                }
            }
        }
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // A new contract gets its check level, analysis level, onlyLeaf, price and cost
        // calculation levels and flow type from the defaults for the current beId.
        getMainData().setInteger(1,"checkLevel",PjmUtil.getDefaultCheckLevel(getBeId()));
        getMainData().setInteger(1,"analyLevel",PjmUtil.getDefaultAnlyLevel(getBeId()));
        getMainData().setBoolean(1,"onlyLeaf",PjmUtil.getDefaultOnlyLeaf(getBeId()));
        getMainData().setInteger(1,"calcLevelPrice",PjmUtil.getDefaultCalcLevel(getBeId()));
        getMainData().setInteger(1,"calcLevelCost",PjmUtil.getDefaultCalcLevel(getBeId()));
        getMainData().setLong(1,"flowTypeId",PjmUtil.getDefaultFlowType(getBeId()));
    }

    /**
     * Writes the first site into rowIndex and each later site into a new row from an addRow event,
     * skipping picks whose event is refused. Each row gets siteId from the pick's id plus
     * siteFields copied under the same names.
     */
    public void loadSite(int rowIndex, SqlTable siteList, EditTable eTable, String[] siteFields) {
        int currentIndex = rowIndex;
        List<Integer> rowIndexs = ListLib.newList();
        SqlTable sitepj = this.getEntity().getData("sitepj");
        for(int i=1;i<=siteList.size();i++) {
            if (i!=1) {
                boolean flag = this.getTableModel("sitepj").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                currentIndex = eTable.getNewIndex();
            }
            rowIndexs.add(currentIndex);
            sitepj.setValue(currentIndex,"siteId", siteList.getValue(i,"id"));

            SqlTableUtil.copyRowByFields(i,currentIndex,siteFields,siteFields,siteList,sitepj);

            this.getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, siteList, i);
        }
    }


    /**
     * Follows the same fill pattern as loadSite for contactpj, storing the contact id and copying
     * contactFields under the same names.
     */
    public void loadContact(int rowIndex, SqlTable contactList, EditTable eTable, String[] contactFields) {
        int currentIndex = rowIndex;
        SqlTable contactpj = this.getEntity().getData("contactpj");
        for(int i=1;i<=contactList.size();i++) {
            if (i!=1) {
                boolean flag = this.getTableModel("contactpj").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                currentIndex = eTable.getNewIndex();
            }
            contactpj.setValue(currentIndex,"contactId", contactList.getLong(i,"id"));

            SqlTableUtil.copyRowByFields(i,currentIndex,contactFields,contactFields,contactList,contactpj);

            this.getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, contactList, i);
        }
    }

    /**
     * Follows the same fill pattern for memberpj. The mobile is stored as country code and number
     * joined by a hyphen, for example 852-12345678, and position and dept are stored as ids.
     */
    public void loadStaff(int rowIndex, SqlTable staffList, EditTable eTable, String[] memberFields) {
        int currentIndex = rowIndex;
        SqlTable memberpj = this.getEntity().getData("memberpj");
        for(int i=1;i<=staffList.size();i++) {
            if (i!=1) {
                boolean flag = this.getTableModel("memberpj").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                currentIndex = eTable.getNewIndex();
            }
            memberpj.setValue(currentIndex,"staffId", staffList.getLong(i,"id"));
            memberpj.setValue(currentIndex,"mobile",staffList.getString(i,"mobileCountry") +"-"+staffList.getString(i,"mobile") );
            memberpj.setValue(currentIndex,"name", staffList.getString(i,"desc"));
            memberpj.setValue(currentIndex,"position", staffList.getLong(i,"position"));
            memberpj.setValue(currentIndex,"cnDeptId", staffList.getLong(i,"dept"));
            memberpj.setValue(currentIndex,"mobile",staffList.getString(i,"mobileCountry") +"-"+staffList.getString(i,"mobile"));
            memberpj.setValue(currentIndex,"email", staffList.getString(i,"email"));
            memberpj.setValue(currentIndex,"remarks", staffList.getValue(i,"remarks"));

            this.getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, staffList, i);
        }
    }

    /**
     * Exposes the budget-change rows built by loadProjectChangeInfo to the page.
     */
    public SqlTable getProjectChange() {
      	return projectChange;
    }

    public void setProjectChange(SqlTable projectChange) {
        this.projectChange = projectChange;
    }


    /**
     * In the projectChange footer, the tranId column looks up the module given by that row's
     * tranType, so each transaction opens its own kind of lookup. All other cells use the base
     * rule.
     */
    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        if(tableName.equals("projectChange") && columnName.equals("tranId")){
            String tranType =  getProjectChange().getString(rowIndex, "tranType");

            return tranType;
        }
        else{
            return super.getFooterLookupType(tableName, rowIndex, columnName);
        }
    }

    /**
     * Lists the tree tables with Cost first and Price second.
     */
    @Override
    public List<String> getTreeTableNames() {
        return Arrays.asList(PjmStaticVar.TreeConfig.TreeType.Cost.getTable(), PjmStaticVar.TreeConfig.TreeType.Price.getTable());
    }

    /**
     * Empty override, so no project information is read here and both flags are ignored.
     */
    @Override
    protected void readProjectInfo(boolean needProgress, boolean openExistedFile) {
    }
}
