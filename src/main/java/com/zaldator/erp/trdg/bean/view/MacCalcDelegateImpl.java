/*
 * Recalculates the figures on a trading document's lines (amounts, up and qup, discounts,
 * advance-discount amounts, lot quantities and unit conversions) on the header, footer, lot and
 * advance-discount tables that an IMacCalculateHelper supplies. Many public methods call the
 * controller's ITradingCalcDecorator notification before and after the work. Some of them return
 * early and then skip the after call. The private efe_ methods do the arithmetic: they read rows
 * by 1-based index and write back values rounded with the helper's decimal counts. Unit ratios
 * come from two lazily filled caches, one for price units and one for dual units, each keyed as
 * product id, the literal ^v^ and a unit id. Every conversion method shares them, so a product is
 * queried again only when its key is not yet indexed.
 */
package com.zaldator.erp.trdg.bean.view;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.ITableSum;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.data.TableSumAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.trdg.bean.decorator.ITradingCalcDecorator;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.web.WebUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The ratio caches persist across calls, and rows leave them only when the same product is fetched
 * again, so an instance accumulates ratio rows for every product it has converted.
 */
public class MacCalcDelegateImpl implements IMacCalcDelegate{
    private static final long serialVersionUID = 1L;
    /**
     * Supplies every table, field name, decimal count, getBeId value and module used below, and is
     * passed as the first parameter to each decorator callback.
     */
    protected IMacCalculateHelper calcHelper;
    /**
     * Used only to reach the registered ITradingCalcDecorator instances through notifyDecorator.
     */
    protected ViewController controller;

    /**
     * Cached ratioN/ratioD rows from ErpQueryUtil.getProRatioList for every product loaded so far;
     * null until the first getPriceTable call, which also gives it the result's columns.
     */
    private SqlTable myPriceTable;
    /**
     * Built in getPriceTable right after myPriceTable is assigned, so callers test only the table
     * for null before seeking; seek gives a row above 0 on a hit and 0 or less on a miss.
     */
    private ITableStaticIndex myPriceIndex;

    /**
     * Same role as myPriceTable but holds dualRatioN/dualRatioD rows from
     * ErpQueryUtil.getProDualRatioList; null until the first getDualTable call.
     */
    private SqlTable myDualTable;
    /**
     * Keyed proId^v^dualUnitId and rebuilt over the whole dual cache on every reload.
     */
    private ITableStaticIndex myDualIndex;

    public MacCalcDelegateImpl(ViewController controller, IMacCalculateHelper calcHelper)
    {
        this.calcHelper = calcHelper;
        this.controller = controller;
    }

    /**
     * Each accessor asks the helper again on every call instead of storing the result, so tables
     * and field names always follow what the helper currently returns.
     */
    private SqlTable getMainData(){
        return calcHelper.getMainData();
    }
    private SqlTable getMainFooter(){
        return calcHelper.getMainFooter();
    }
    private SqlTable getMainLotno(){
        return calcHelper.getMainLotno();
    }
    private SqlTable getADisc(){
        return calcHelper.getADisc();
    }
    private String getInChargeQtyField(){
        return calcHelper.getInChargeQtyField();
    }
    private int getQtyDecimal(){
        return calcHelper.getQtyDecimal();
    }
    private int getDualQtyDecimal(){
        return calcHelper.getDualQtyDecimal();
    }
    private int getUpDecimal(){
        return calcHelper.getUpDecimal();
    }
    private String getFooterUpField(){
        return calcHelper.getFooterUpField();
    }
    private String getFooterUcField(){
        return calcHelper.getFooterUcField();
    }
    private int getAmtDecimal(){
        return calcHelper.getAmtDecimal();
    }
    private long getBeId(){
        return calcHelper.getBeId();
    }
    private String getFooterProField(){
        return calcHelper.getFooterProField();
    }
    private String getFooterUnitField(){
        return calcHelper.getFooterUnitField();
    }
    private String getMainCurField(){
        return calcHelper.getMainCurField();
    }
    private String getMainRateField(){
        return calcHelper.getMainRateField();
    }
    private String getDualQtyField(){
        return calcHelper.getDualQtyField();
    }
    private String getDualUnitField(){
        return calcHelper.getDualUnitField();
    }

    @Override
    public IMacCalculateHelper getCalcHelper(){
        return calcHelper;
    }

    /**
     * Goes straight to the helper with no decorator notification; calc_adisc below does the same.
     */
    @Override
    public void calc_invamt(){
        getCalcHelper().calc_invamt();
    }

    public void calc_adisc(){
        getCalcHelper().calc_adisc();
    }

    /**********************************************************************************************
     * calc_update_adisc
     *
     * Recalculate the amt field for each rows of advance dicsount table
     **********************************************************************************************/
    @Override
    public void calc_update_adisc()
    {
        // The wrapped step calls calc_a_adisc_discrate for each row, which fires its own
        // notifications, so decorators see nested discrate and amt calls between this outer
        // before/after pair.
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.before_update_adisc((IMacCalculateHelper)params[0]);},
                new Object[]{calcHelper});
        ///////////////////////////////////////////////////////////
        efe_calc_update_adisc();
        ///////////////////////////////////////////////////////////
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.after_update_adisc((IMacCalculateHelper)params[0]);},
                new Object[]{calcHelper});
    }

    /**********************************************************************************************
     * calc_a_adisc_amt
     *
     * notify decorators around the amt update of an advance discount row
     **********************************************************************************************/
    @Override
    public void calc_a_adisc_amt(int rec)
    {
        // The wrapped step only checks that the advance-discount table exists, so any change to
        // the row's amount in this step comes from decorator callbacks; rec is boxed into the
        // params array and cast back to Integer in both lambdas.
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.before_a_adisc_amt((IMacCalculateHelper)params[0],(Integer)params[1]);},
                new Object[]{calcHelper,rec});
        ///////////////////////////////////////////////////////////
        efe_calc_a_adisc_amt(rec);
        ///////////////////////////////////////////////////////////
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.after_a_adisc_amt((IMacCalculateHelper)params[0],(Integer)params[1]);},
                new Object[]{calcHelper,rec});
    }

    /**********************************************************************************************
     * calc_a_adisc_discrate
     *
     * update field amt from discRate
     **********************************************************************************************/
    @Override
    public void calc_a_adisc_discrate(int rec)
    {
        // Called per row from efe_calc_update_adisc as well as directly; the params array order,
        // helper then rec, must match the casts in both lambdas.
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.before_a_adisc_discrate((IMacCalculateHelper)params[0],(Integer)params[1]);},
                new Object[]{calcHelper,rec});
        ///////////////////////////////////////////////////////////
        efe_calc_a_adisc_discrate(rec);
        ///////////////////////////////////////////////////////////
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.after_a_adisc_discrate((IMacCalculateHelper)params[0],(Integer)params[1]);},
                new Object[]{calcHelper,rec});
    }

    /**********************************************************************************************
     * efe_update_qup
     *
     * Copy up to qup field when qup==0 or must_update==true
     **********************************************************************************************/
    @Override
    public void efe_update_qup(int rec, SqlTable srcTable)
    {
        //Default is Auto-Update. Copy up to qup field when qup==0
        efe_update_qup(rec, srcTable,false);
    }

    /**
     * The two-argument form passes must_update false here, so by default qup is filled only when
     * it is still 0.
     */
    @Override
    public void efe_update_qup(int rec, SqlTable srcTable, boolean must_update)
    {
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.before_update_qup((IMacCalculateHelper)params[0],(Integer)params[1],(SqlTable)params[2],(Boolean)params[3]);},
                new Object[]{calcHelper,rec,srcTable,must_update});
        // The field copied into qup is fixed as "up", so srcTable is read from a column literally
        // named up rather than getFooterUpField.
        efe_update_qup(rec, srcTable, must_update, "up");
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.after_update_qup((IMacCalculateHelper)params[0],(Integer)params[1],(SqlTable)params[2],(Boolean)params[3]);},
                new Object[]{calcHelper,rec,srcTable,must_update});
    }

    /**********************************************************************************************
     * calc_a_mainfooter_up
     *
     * update up to amt
     * rec is the record number of mainfooter table
     **********************************************************************************************/
    @Override
    public void calc_a_mainfooter_up(int rec)
    {
        // The in-charge quantity is read only after the before-decorators return, because the
        // argument is evaluated at the call, so a decorator that changes that field affects the
        // amount.
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.before_a_mainfooter_up((IMacCalculateHelper)params[0],(Integer)params[1]);},
                new Object[]{calcHelper,rec});
        ///////////////////////////////////////////////////////////
        efe_calc_a_mainfooter_up(rec,getMainFooter().getDouble(rec,getInChargeQtyField()));
        ///////////////////////////////////////////////////////////
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.after_a_mainfooter_up((IMacCalculateHelper)params[0],(Integer)params[1]);},
                new Object[]{calcHelper,rec});
    }

    /**********************************************************************************************
     * calc_a_mainfooter_disc
     *
     * update disc to amt
     **********************************************************************************************/
    @Override
    public void calc_a_mainfooter_disc(int rec, double oldValue)
    {
        // oldValue goes to both callbacks and to the private step; the amount is computed from the
        // row's current up, disc and in-charge quantity.
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.before_a_mainfooter_disc((IMacCalculateHelper)params[0],(Integer)params[1],(Double)params[2]);},
                new Object[]{calcHelper,rec,oldValue});
        ///////////////////////////////////////////////////////////
        efe_calc_a_mainfooter_disc(rec,getMainFooter().getDouble(rec,getInChargeQtyField()),oldValue);
        ///////////////////////////////////////////////////////////
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.after_a_mainfooter_disc((IMacCalculateHelper)params[0],(Integer)params[1],(Double)params[2]);},
                new Object[]{calcHelper,rec,oldValue});
    }

    /**********************************************************************************************
     * calc_a_mainfooter_amt
     *
     * update amt to up
     **********************************************************************************************/
    @Override
    public void calc_a_mainfooter_amt(int rec)
    {
        // The reverse direction of calc_a_mainfooter_up: up is derived back from amt, subject to
        // the guards in efe_calc_a_mainfooter_amt.
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.before_a_mainfooter_amt((IMacCalculateHelper)params[0],(Integer)params[1]);},
                new Object[]{calcHelper,rec});
        ///////////////////////////////////////////////////////////
        efe_calc_a_mainfooter_amt(rec,getMainFooter().getDouble(rec,getInChargeQtyField()));
        ///////////////////////////////////////////////////////////
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.after_a_mainfooter_amt((IMacCalculateHelper)params[0],(Integer)params[1]);},
                new Object[]{calcHelper,rec});
    }

    /**********************************************************************************************
     * efe_mainfooter_up
     *
     * Update up field of the main footer from the matching source row
     *
     *      rowIndex -> the row of main footer table
     *      srcTable -> the data source table, eg. order detail table
     **********************************************************************************************/
    @Override
    public void efe_mainfooter_up(int rowIndex, SqlTable srcTable)
    {
        //Default also updates the description
        efe_mainfooter_up(true, rowIndex, srcTable, false);
    }

    /**********************************************************************************************
     * efe_mainfooter_up
     *
     * Whether to copy desc field
     **********************************************************************************************/
    @Override
    public void efe_mainfooter_up(boolean updateDesc, int rowIndex, SqlTable srcTable)
    {
        // Forwards with fromUc false.
        efe_mainfooter_up(updateDesc, rowIndex, srcTable, false);
    }

    /**********************************************************************************************
     * efe_mainfooter_up
     *
     * Send value to main footer
     *
     *      fromUc -> use unit cost as the data source field
     **********************************************************************************************/
    @Override
    public void efe_mainfooter_up(int rowIndex, SqlTable srcTable, boolean fromUc)
    {
        // Forwards with updateDesc true.
        efe_mainfooter_up(true, rowIndex, srcTable, fromUc);
    }

    /**
     * isReload only decides whether the after-decorators receive the matched one-row table or null
     * as their last parameter; the before-decorators always get the original srcTable.
     */
    @Override
    public void efe_mainfooter_up(boolean isReload, boolean updateDesc, int rowIndex, SqlTable srcTable, boolean fromUc)
    {
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.before_mainfooter_up((IMacCalculateHelper)params[0],(Integer)params[1],(SqlTable)params[2],(Boolean)params[3]);},
                new Object[]{calcHelper,rowIndex,srcTable,fromUc});

        // tarTable holds at most one row, the source row matched to this footer line, and stays
        // empty when nothing matches; row 1 is the match below.
        SqlTable tarTable = genTargetTable(rowIndex, srcTable);

        // A match carrying both origin columns and a non-empty upOrigin is copied through the
        // five-argument form; otherwise the module's defaultUp is applied, even if a row matched
        // without upOrigin, and that row's description is still copied at the end of this branch.
        if (tarTable.size() > 0 && tarTable.isFieldExist("upOrigin") && tarTable.isFieldExist("descOrigin") && !StringLib.isEmpty(tarTable.getValueStr(1,"upOrigin"))) {
            efe_mainfooter_up(updateDesc, rowIndex, tarTable, 1, fromUc);
        } else {
            // The default description is applied only when updateDesc is set and nothing matched.
            boolean useDefaultDesc = updateDesc && tarTable.size() == 0;
            boolean fromDefault = false;
            // The trading settings for this getBeId value map names to tables; only the first
            // moduleorigin row whose module equals the helper's module is used, because of the
            // break.
            Map<String, SqlTable> setting = TradeUtil.getTradingSetting(getBeId());
            if(setting != null && setting.containsKey("moduleorigin")){
                SqlTable moduleOrigin = setting.get("moduleorigin");
                for(int moduleRow = 1; moduleRow <= moduleOrigin.size(); moduleRow++){
                    if(moduleOrigin.getString(moduleRow, "module").equals(getCalcHelper().getModule())){
                        double defaultUp = moduleOrigin.getDouble(moduleRow,"defaultUp");
                        String defaultBDesc = moduleOrigin.getValueStr(moduleRow, "defaultBDesc");
                        // defaultUp is rounded to getUpDecimal places and written to the helper's
                        // up field of the footer row.
                        getMainFooter().setValue(rowIndex, getFooterUpField(), MathLib.round(defaultUp, getUpDecimal()));
                        if(useDefaultDesc){
                            fromDefault = true;
                            // bDesc gets the default text, dDesc is cleared, and each configured
                            // language's bDesc_ and dDesc_ columns are blanked, so no earlier text
                            // remains in them.
                            getMainFooter().setValue(rowIndex, "bDesc", defaultBDesc);
                            getMainFooter().setValue(rowIndex, "dDesc", "");
                            MessInfo info = MessLib.getMessInfo();
                            for (MyMessLang lang : info.getI18nLangList()) {
                                getMainFooter().setValue(rowIndex, "bDesc_" + lang.getKey(), "");
                                getMainFooter().setValue(rowIndex, "dDesc_" + lang.getKey(), "");
                            }
                            // Only the current user's language column, or the MessLib.sys_en key
                            // when there is no user, receives the default text, and only if the
                            // footer has that column.
                            String thisLang = MessLib.sys_en;
                            UserDto user = CawContext.getUser();
                            if(user != null)
                            {
                                thisLang = user.getLang();
                            }
                            if(getMainFooter().isFieldExist("bDesc_" + thisLang)){
                                getMainFooter().setValue(rowIndex, "bDesc_" + thisLang, defaultBDesc);
                            }
                        }
                        break;
                    }
                }
            }
            // With a match and updateDesc set, the description is copied from the matched row
            // through the four-argument efe_mainfooter_desc.
            if (tarTable.size() > 0 && updateDesc)
                efe_mainfooter_desc(rowIndex, tarTable, 1, fromDefault);
        }

        SqlTable sourceTable = null;
        if(isReload) sourceTable = tarTable;
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.after_mainfooter_up((IMacCalculateHelper)params[0],(Integer)params[1],(SqlTable)params[2],(Boolean)params[3], (SqlTable)params[4]);},
                new Object[]{calcHelper,rowIndex,srcTable,fromUc, sourceTable});
    }

    /**********************************************************************************************
     * efe_mainfooter_desc
     *
     * Copy desc and related fileds from the data source
     *
     *      rowIndex -> the row of main footer table
     *      srcTable -> the data source table, eg. order detail table
     **********************************************************************************************/
    @Override
    public void efe_mainfooter_desc(final int rowIndex, final SqlTable srcTable)
    {
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.before_mainfooter_desc((IMacCalculateHelper)params[0],(Integer)params[1],(SqlTable)params[2]);},
                new Object[]{calcHelper,rowIndex,srcTable});

        // Uses the same matching as efe_mainfooter_up: product, unit and qty first, then product
        // and unit only.
        SqlTable tarTable = genTargetTable(rowIndex, srcTable);

        // A matched row is used unless it has a noOrigin column set true; a missing noOrigin
        // column counts as false. With no match, or noOrigin true, the module default description
        // is written as in efe_mainfooter_up, but up is left untouched.
        if(tarTable.size() > 0 && (!tarTable.isFieldExist("noOrigin") || !tarTable.getBoolean(1,"noOrigin"))){
            efe_mainfooter_desc(rowIndex, tarTable, 1);
        } else {
            Map<String, SqlTable> setting = TradeUtil.getTradingSetting(getBeId());

            if(setting != null && setting.containsKey("moduleorigin")){
                SqlTable moduleOrigin = setting.get("moduleorigin");
                for(int moduleRow = 1; moduleRow <= moduleOrigin.size(); moduleRow++){
                    if(moduleOrigin.getString(moduleRow, "module").equals(getCalcHelper().getModule())){
                        String defaultBDesc = moduleOrigin.getValueStr(moduleRow, "defaultBDesc");
                        getMainFooter().setValue(rowIndex, "bDesc", defaultBDesc);
                        getMainFooter().setValue(rowIndex, "dDesc", "");
                        MessInfo info = MessLib.getMessInfo();
                        for (MyMessLang lang : info.getI18nLangList()) {
                            getMainFooter().setValue(rowIndex, "bDesc_" + lang.getKey(), "");
                            getMainFooter().setValue(rowIndex, "dDesc_" + lang.getKey(), "");
                        }
                        String thisLang = MessLib.sys_en;
                        UserDto user = CawContext.getUser();
                        if(user != null)
                        {
                            thisLang = user.getLang();
                        }
                        if(getMainFooter().isFieldExist("bDesc_" + thisLang)){
                            getMainFooter().setValue(rowIndex, "bDesc_" + thisLang, defaultBDesc);
                        }
                        break;
                    }
                }
            }
        }
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.after_mainfooter_desc((IMacCalculateHelper)params[0],(Integer)params[1],(SqlTable)params[2]);},
                new Object[]{calcHelper,rowIndex,srcTable});
    }

    /**********************************************************************************************
     * calc_a_mainfooter_qty
     *
     * update qty to amt
     **********************************************************************************************/
    @Override
    public void calc_a_mainfooter_qty(int rowIndex)
    {
        // As in the other footer steps, the in-charge quantity is read after the before-decorators
        // have run.
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.before_a_mainfooter_qty((IMacCalculateHelper)params[0],(Integer)params[1]);},
                new Object[]{calcHelper,rowIndex});
        ///////////////////////////////////////////////////////////
        efe_calc_a_mainfooter_qty(rowIndex,getMainFooter().getDouble(rowIndex,getInChargeQtyField()));
        ///////////////////////////////////////////////////////////
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.after_a_mainfooter_qty((IMacCalculateHelper)params[0],(Integer)params[1]);},
                new Object[]{calcHelper,rowIndex});
    }

    /**
     * Works out how much of the footer line's quantity is not yet covered by lot rows that share
     * its footerKey and proId, stores it in lotnoOutQty in the line's own unit, and deletes or
     * trims lot rows that no longer fit the line.
     */
    @Override
    public void calc_a_mainfooter_lotnoOutQty(final int rowIndex){
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.before_a_mainfooter_lotnoOutQty((IMacCalculateHelper)params[0],(Integer)params[1]);},
                new Object[]{calcHelper,rowIndex});
        final Long proId = getMainFooter().getLong(rowIndex,"proId");
        final Long unitId = getMainFooter().getLong(rowIndex,"unitId");
        // Returns before the after-decorators when lot tracking is off for this module, the footer
        // has no lotnoOutQty column, or proId or unitId is 0.
        if(!TradeUtil.checkUseLotnoTable(getBeId(), calcHelper.getModule())
                || !getMainFooter().isFieldExist("lotnoOutQty") || proId == 0L || unitId == 0L) return;
        final String footerKey = getMainFooter().getValueStr(rowIndex,"footerKey");
        // Loads the product's ratios when the cache is empty or lacks this product and unit; the
        // footer's unitId is looked up against the priceId part of the cache key.
        if(myPriceTable == null || myPriceIndex.seek(proId + "^v^" + unitId) <= 0){
            getPriceTable(rowIndex);
        }
        // Ratios stay 1/1 when the unit is still not indexed after a reload, and the line quantity
        // is then used unconverted.
        int ratio_n = 1;
        int ratio_d = 1;

        int row = myPriceIndex.seek(proId + "^v^" + unitId);
        if(row > 0){
            ratio_n = myPriceTable.getInteger(row, "ratioN");
            ratio_d = myPriceTable.getInteger(row, "ratioD");
        }
        double curQty = getMainFooter().getDouble(rowIndex,"qty");
        // Example: qty 10 with ratioN 12 and ratioD 1 gives invqty 120.
        final double invqty = MathLib.round(curQty * ratio_n / ratio_d, getQtyDecimal());
        // Adds up each matching lot row's qty converted by that row's own unit ratio; a lot row
        // whose unit is not in the cache contributes 0, and no reload is attempted for it.
        ITableSum sum = new TableSumAdapter(getMainLotno()) {
            public boolean condition() {
                return src.getValueStr(srcRow,"footerKey").equals(footerKey) && src.getLong(srcRow,"proId")==proId;
            }
            public double sumExpr() {
                int row = myPriceIndex.seek(proId + "^v^" + src.getValueStr(srcRow,"unitId"));
                double mqty = 0D;
                if(row > 0){
                    mqty = MathLib.round(src.getDouble(srcRow,"qty") * myPriceTable.getInteger(row, "ratioN")
                                    / myPriceTable.getInteger(row, "ratioD"),getQtyDecimal());
                }
                return mqty;
            }
        };
        final double havelotqty = sum.action();

        // && binds tighter than ||, so this reads as two sign pairs. Case one: the line and its
        // lots have opposite signs, or either is 0 (for example a line of 5 with no lots). Nothing
        // counts as covered, so lotnoOutQty becomes the whole footer qty and every lot row of this
        // line is deleted.
        if(invqty >= 0 && havelotqty <= 0 || invqty <= 0 && havelotqty >= 0){
            getMainFooter().setValue(rowIndex,"lotnoOutQty", curQty);
            ITableDelete delete = new TableDeleteAdapter(getMainLotno()) {
                public boolean condition()
                {
                    if(src.getLong(srcRow,"proId") == proId && getMainLotno().getValueStr(srcRow,"footerKey").equals(footerKey)){
                        return true;
                    }
                    return false;
                }
            };
            delete.action();
        } else if(MathLib.abs(invqty) < MathLib.abs(havelotqty)){
            getMainFooter().setValue(rowIndex,"lotnoOutQty", invqty);
            ITableDelete delete = new TableDeleteAdapter(getMainLotno()) {
                public boolean condition()
                {
                    boolean flag = false;
                    if(src.getLong(srcRow,"proId") == proId && getMainLotno().getValueStr(srcRow,"footerKey").equals(footerKey)){
                        // The remainder is read back from the footer on every row, because the
                        // condition writes it back at the end of each visit and no local value
                        // survives between rows.
                        double myQty = getMainFooter().getDouble(rowIndex,"lotnoOutQty");
                        int row = myPriceIndex.seek(proId + "^v^" + src.getValueStr(srcRow,"unitId"));
                        double mQty = 0D;
                        if(row > 0){
                            mQty = MathLib.round(src.getDouble(srcRow,"qty") * myPriceTable.getInteger(row, "ratioN")
                                        / myPriceTable.getInteger(row, "ratioD"),getQtyDecimal());
                            // Passes the lot row to refresh_dual_qty_field with the footer's unit
                            // and dual field names; that call can reload the shared caches for the
                            // product.
                            refresh_dual_qty_field(src,srcRow);
                        }

                        // A lot row whose sign differs from the remainder is deleted. Otherwise a
                        // row that fits is consumed (10 minus 6 leaves 4), and a larger row is cut
                        // to the remainder in its own unit (7 becomes 4) while the remainder drops
                        // to 0. Later rows are then set to qty 0 and kept, because 0 has no sign
                        // to differ.
                        if(   (myQty > 0 && mQty < 0)
                            || (myQty < 0 && mQty > 0) ){
                            flag = true;
                        } else {
                            if( MathLib.abs(myQty) >= MathLib.abs(mQty) ){
                                myQty = MathLib.round(myQty - mQty,getQtyDecimal());
                            } else {
                                // ratioD over ratioN undoes the forward conversion, for example
                                // remainder 24 with ratio 12/1 gives 2 in the lot row's unit.
                                src.setValue(srcRow,"qty"
                                        ,MathLib.round(myQty * myPriceTable.getInteger(row, "ratioD")
                                            / myPriceTable.getInteger(row, "ratioN"),getQtyDecimal()));
                                refresh_dual_qty_field(src,srcRow);
                                myQty = 0d;
                            }
                        }
                        getMainFooter().setValue(rowIndex,"lotnoOutQty", myQty);
                    }
                    return flag;
                }
            };
            delete.action();

            // The remainder is in converted units, so it is turned back into the line's unit with
            // ratio_d/ratio_n; in the 10 against 6 and 7 example it ends at 0.
            double outQty = getMainFooter().getDouble(rowIndex,"lotnoOutQty");
            getMainFooter().setValue(rowIndex,"lotnoOutQty",MathLib.round(outQty * ratio_d / ratio_n, getQtyDecimal()));
        } else {
            // Case three: the lots cover part of the line with the same sign, so the uncovered
            // part is converted back, for example invqty 120 and lots totalling 48 with ratio 12/1
            // give (120 - 48) / 12 = 6.
            getMainFooter().setValue(rowIndex,"lotnoOutQty", MathLib.round((invqty - havelotqty)
                    * ratio_d / ratio_n, getQtyDecimal()));
        }
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.after_a_mainfooter_lotnoOutQty((IMacCalculateHelper)params[0],(Integer)params[1]);},
                new Object[]{calcHelper,rowIndex});
    }

    private void getPriceTable(int rowIndex){
        getPriceTable(getMainFooter(), rowIndex);
    }

    /**
     * The query receives a one-row copy of the given row, so only that row's product is fetched;
     * the first call also gives the cache the result's columns.
     */
    private void getPriceTable(SqlTable table, int rowIndex){
        final Long proId = table.getLong(rowIndex,"proId");
        SqlTable myPrice = ErpQueryUtil.getProRatioList(SqlTableLib.copyRow(rowIndex, table), getBeId());
        if(myPriceTable == null) myPriceTable = myPrice.genEmptyTable();
        // Rows cached earlier for the same product are removed before the fresh rows are appended,
        // so repeated reloads do not leave duplicate keys; other products' rows stay.
        ITableDelete delete = new TableDeleteAdapter(myPriceTable){
            public boolean condition() {
                return src.getLong(srcRow,"proId") == proId;
            }
        };
        delete.action();
        SqlTableLib.append(myPriceTable,myPrice);

        // The index is replaced and rebuilt over the whole cache after every append, so a seek
        // sees all products loaded so far; product 7 with priceId 3 is stored under 7^v^3.
        myPriceIndex = new TableStaticIndexAdapter(myPriceTable){
            public String getIndexKey()
            {
                return src.getLong(srcRow,"proId") + "^v^" + src.getLong(srcRow,"priceId");
            }
        };

        myPriceIndex.action();
    }

    private void getDualTable(int rowIndex){
        getDualTable(getMainFooter(), rowIndex);
    }

    /**
     * Same refresh as getPriceTable, but for dual-unit ratios; keys use dualUnitId, against which
     * callers match the row's dual unit id.
     */
    private void getDualTable(SqlTable table, int rowIndex){
        final Long proId = table.getLong(rowIndex,"proId");
        SqlTable myPrice = ErpQueryUtil.getProDualRatioList(SqlTableLib.copyRow(rowIndex, table), getBeId());
        if(myDualTable == null) myDualTable = myPrice.genEmptyTable();
        ITableDelete delete = new TableDeleteAdapter(myDualTable){
            public boolean condition() {
                return src.getLong(srcRow,"proId") == proId;
            }
        };
        delete.action();
        SqlTableLib.append(myDualTable,myPrice);

        myDualIndex = new TableStaticIndexAdapter(myDualTable){
            public String getIndexKey()
            {
                return src.getLong(srcRow,"proId") + "^v^" + src.getLong(srcRow,"dualUnitId");
            }
        };

        myDualIndex.action();
    }

    /**********************************************************************************************
     * efe_calc_update_adisc
     *
     * recalculate the amt of each items in getADisc() from their discRate
     **********************************************************************************************/
    private void efe_calc_update_adisc()
    {
        // Without an advance-discount table the step only logs in debug mode and returns, so
        // calc_adisc is not run either.
        SqlTable adisc = getADisc();
        if(adisc == null)
        {
            if(WebUtil.isDebug())
                CawLog.warn("MacCalcDelegateImpl.java - Please define getADisc() in the editor named "+calcHelper.getModule());
            return;
        }
        //loop for each rows of advance discount table
        for(int i = 1;i <= adisc.size(); i++)
        {
            //when acc is exist, calculate amt
            if(adisc.getLong(i,"accId")!=0)
            {
                // Rows with accId 0 keep their amt; each other row goes through the public
                // calc_a_adisc_discrate, so decorators fire per row.
                calc_a_adisc_discrate(i);
            }
        }
        // Runs once after all rows are updated, so the helper's own advance-discount calculation
        // sees the new amounts.
        calcHelper.calc_adisc();
    }

    /**********************************************************************************************
     * efe_calc_a_adisc_discrate
     *
     * recalculate the amt of item rec in getADisc()
     *  amt = |ttlAmt| * discRate / 100
     **********************************************************************************************/
    private void efe_calc_a_adisc_discrate(int rec)
    {
        SqlTable adisc = getADisc();
        if(adisc == null)
        {
            if(WebUtil.isDebug())
                CawLog.warn("MacCalcDelegateImpl.java - Please define getADisc() in the editor named "+calcHelper.getModule());
            return;
        }

        double discRate = adisc.getDouble(rec, "discRate");

        // recalculate the amt from discRate
        if(discRate!=0)
        {
            // Example: ttlAmt -1000 on header row 1 with discRate 5 gives amt 50; the absolute
            // value keeps amt non-negative when ttlAmt is negative. A discRate of 0 leaves the
            // existing amt as it is.
            double amt = MathLib.round(MathLib.abs(getMainData().getDouble(1,"ttlAmt")) * discRate / 100,getAmtDecimal());
            adisc.setDouble(rec, "amt",amt);
            // Fired only when the rate set the amount, so rows with rate 0 get no amt
            // notifications.
            calc_a_adisc_amt(rec);
        }
    }

    /**********************************************************************************************
     * efe_calc_a_adisc_amt
     *
     * only checks that getADisc() is defined
     **********************************************************************************************/
    private void efe_calc_a_adisc_amt(final int rec)
    {
        SqlTable adisc = getADisc();
        if(adisc == null)
        {
            if(WebUtil.isDebug())
                CawLog.warn("MacCalcDelegateImpl.java - Please define getADisc() in the editor named "+calcHelper.getModule());
            return;
        }
    }

    private void efe_update_qup(int rec, SqlTable srcTable, boolean must_update, String up_field)
    {
        // Example: qup 0 and up 12.5 gives qup 12.5; qup 8 is kept unless must_update is set.
        if(must_update || srcTable.getDouble(rec, "qup") == 0)
            srcTable.setDouble(rec, "qup", srcTable.getDouble(rec, up_field));
    }

    /**********************************************************************************************
     * efe_calc_a_mainfooter_up
     *
     * update amt to mainfooter table
     *
     *      getMainFooter(), getFooterUpField(), getAmtDecimal() must be define for return
     *
     *      amt = inChargeQty * up (* (1-disc/100) when disc exists)
     **********************************************************************************************/
    private void efe_calc_a_mainfooter_up(int rec, double inChargeQty)
    {
        SqlTable mainFooter = getMainFooter();

        // Nothing is written when the footer has no amt column. Example: up 10, disc 20 and
        // quantity 3 give 10 × 0.8 × 3 = 24; without a disc column the same row gives 30.
        if(mainFooter.isFieldExist("amt")){
            if(!mainFooter.isFieldExist("disc"))
            {
                mainFooter.setDouble(rec, "amt"
                        , MathLib.round(  inChargeQty
                                * mainFooter.getDouble(rec,getFooterUpField())
                                , getAmtDecimal()));
            }
            else{
                mainFooter.setDouble(rec, "amt"
                        , MathLib.round(  mainFooter.getDouble(rec,getFooterUpField())
                                        * (1- mainFooter.getDouble(rec,"disc")/100)
                                        * inChargeQty
                                , getAmtDecimal()));
            }
        }
    }

    /**********************************************************************************************
     * efe_calc_a_mainfooter_disc
     *
     * update disc to amt
     *
     *      getMainFooter(), getFooterUpField(), getAmtDecimal() must be define for return
     *
     *      amt = inChargeQty * up * (1-disc/100)
     **********************************************************************************************/
    private void efe_calc_a_mainfooter_disc(final int rec, double inChargeQty, double oldValue)
    {
        SqlTable mainFooter = getMainFooter();

        // amt is written only when that column exists, and disc is then read without a column
        // check; up 10, disc 20 and quantity 3 again give 24.
        if(!mainFooter.isFieldExist("amt")){
        }
        else{

            mainFooter.setDouble(rec, "amt"
                    , MathLib.round(  inChargeQty
                            * mainFooter.getDouble(rec,getFooterUpField())
                            * (1-mainFooter.getDouble(rec,"disc")/100)
                            , getAmtDecimal()));
        }
    }

    /**********************************************************************************************
     * efe_calc_a_mainfooter_amt
     *
     * update up from amt
     *
     *      getMainFooter(), getMainData(), getFooterUpField(), getUpDecimal() must be define for return
     *
     *      up = (amt / inChargeQty)/(1 - disc/100)
     **********************************************************************************************/
    private void efe_calc_a_mainfooter_amt(int rec, double inChargeQty)
    {
        SqlTable mainFooter = getMainFooter();
        // A missing footer is logged in debug mode; a missing header returns without a log.
        if(mainFooter == null)
        {
            if(WebUtil.isDebug())
                CawLog.warn("MacCalcDelegateImpl.java - Please define getMainFooter() in the editor named "+calcHelper.getModule());
            return;
        }
        if(getMainData() == null)
        {
            return;
        }
        double disc = mainFooter.getDouble(rec, "disc");
        // Skipped when disc is 100 or the quantity is 0, either of which would divide by zero, and
        // when TradeUtil.isRecalcUp is false for this getBeId value, so up keeps its value.
        // Example: amt 24, quantity 3 and disc 20 give 24 / 3 / 0.8 = 10; a negative result is
        // stored as 0.
        if(disc != 100 && inChargeQty != 0 && TradeUtil.isRecalcUp(getBeId())){
            final double up = MathLib.round(  mainFooter.getDouble(rec, "amt") / inChargeQty / (1 - disc / 100)
                    , getUpDecimal());
            mainFooter.setDouble(rec,getFooterUpField()
                    , up < 0 ? 0D : up);
        }
    }

    /**
     * Copies up, qup and disc from row rec of tarTable into footer row rowIndex, converting up and
     * qup into the header's currency, then the description if updateDesc is set.
     */
    @Override
    public void efe_mainfooter_up(boolean updateDesc, int rowIndex, SqlTable tarTable, int rec, boolean fromUc){
        String curField = "curId";
        String rateField = "rate";
        // fromUc takes the helper's uc field as the source column. The source currency and rate
        // columns switch to ucCurId/ucRate or upCurId/upRate when those columns exist, and are
        // curId/rate otherwise.
        String upField = fromUc ? getFooterUcField() : getFooterUpField();
        if(fromUc && tarTable.isFieldExist("ucCurId")){
            curField = "ucCurId";
            rateField = "ucRate";
        } else if(!fromUc && tarTable.isFieldExist("upCurId")){
            curField = "upCurId";
            rateField = "upRate";
        }

        // Rate is 1 when the source currency equals the header's; otherwise it is source rate over
        // header rate, for example 7.8 / 1 = 7.8 turns 10 into 78. When currencies differ and the
        // header rate is 0, rate stays 0, and neither up nor qup is overwritten.
        double rate = 0;
        if(getMainData().getLong(1,getMainCurField()) == tarTable.getLong(rec,curField)){
            rate = 1;
        } else if(getMainData().getDouble(1,getMainRateField()) != 0){
            rate = tarTable.getDouble(rec, rateField) / getMainData().getDouble(1,getMainRateField());
        }

        if(getMainFooter().isFieldExist(getFooterUpField()) && tarTable.isFieldExist(upField)){
            if(rate != 0){
                getMainFooter().setValue(rowIndex,getFooterUpField()
                    , MathLib.round(tarTable.getDouble(rec,upField) * rate, getUpDecimal()));
            }
        }

        if(getMainFooter().isFieldExist("qup") && tarTable.isFieldExist("qup")){
            if(rate != 0){
                getMainFooter().setValue(rowIndex,"qup"
                    , MathLib.round(tarTable.getDouble(rec,"qup") * rate, getUpDecimal()));
            }
        }

        // disc is copied unconverted whenever both tables have the column.
        if(getMainFooter().isFieldExist("disc") && tarTable.isFieldExist("disc")){
            getMainFooter().setValue(rowIndex,"disc",tarTable.getDouble(rec,"disc"));
        }

        if(updateDesc) efe_mainfooter_desc(rowIndex, tarTable, rec);
    }

    public void efe_mainfooter_desc(int rowIndex, SqlTable tarTable, int rec) {
        TradeBeanUtil.efe_mainfooter_desc(calcHelper.getMainData(), calcHelper.getMainFooter(), calcHelper.getFTName(), rowIndex, tarTable, rec);
    }

    /**
     * Same as the three-argument form, but also passes fromDefault through to TradeBeanUtil.
     */
    public void efe_mainfooter_desc(int rowIndex, SqlTable tarTable, int rec, boolean fromDefault) {
        TradeBeanUtil.efe_mainfooter_desc(calcHelper.getMainData(), calcHelper.getMainFooter(), calcHelper.getFTName(), rowIndex, tarTable, rec, fromDefault);
    }

    private SqlTable genTargetTable(int rowIndex, SqlTable srcTable){
        // The result keeps srcTable's columns even when empty, so callers can test columns such as
        // upOrigin or noOrigin on it.
        SqlTable tarTable = srcTable.genEmptyTable();
        // The first attempt also matches the quantity, so it picks the source row with the line's
        // quantity (the price procedures give the qty they were sent). If that finds nothing, the
        // search is done again on product and unit only.
        int incRow = MacSqlTableLib.seek(srcTable, new String[]{getFooterProField(), getFooterUnitField(), "qty"}, getMainFooter(), rowIndex);
        // -1 from seek means no row matched.
        if (incRow == -1) incRow = MacSqlTableLib.seek(srcTable, new String[]{getFooterProField(), getFooterUnitField()}, getMainFooter(), rowIndex);
        if (incRow != -1) SqlTableLib.copyRow(incRow, srcTable, tarTable);
        return tarTable;
    }

    /**********************************************************************************************
     * efe_calc_a_mainfooter_qty
     *
     * update qty to amt
     *
     *      getMainFooter(), getFooterUpField(), getAmtDecimal() must be define for return
     *
     *      amt = up * (1 - disc/100) * inChargeQty
     **********************************************************************************************/
    private void efe_calc_a_mainfooter_qty(int rowIndex, double inChargeQty)
    {
        SqlTable mainFooter = getMainFooter();
        if(mainFooter == null)
        {
            if(WebUtil.isDebug())
                CawLog.warn("MacCalcDelegateImpl.java - Please define getMainFooter() in the editor named "+calcHelper.getModule());
            return;
        }

        // Written whenever the footer exists, with no column checks: up 10, disc 0 and quantity 4
        // give 40.
        mainFooter.setDouble(rowIndex,"amt",MathLib.round(  mainFooter.getDouble(rowIndex,getFooterUpField())
                * (1 - mainFooter.getDouble(rowIndex,"disc")/100)
                * inChargeQty, getAmtDecimal()));
    }

    /**
     * Rescales up and qup when a footer line moves from oldUnitId to newUnitId, in proportion to
     * the two units' ratios.
     */
    public void calc_up_byUnit(int rowIndex, long newUnitId, final long oldUnitId){
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.before_up_byUnit((IMacCalculateHelper)params[0],(Integer)params[1],(Long)params[2]);},
                new Object[]{calcHelper,rowIndex,oldUnitId});
        // Returns without the after-notification when sourceType is pro, either unit id is 0, or
        // the unit did not change.
        if(getMainFooter().getValueStr(rowIndex,"sourceType").equals("pro") ||
                newUnitId == 0L || oldUnitId == 0L ||
                newUnitId == oldUnitId) return;

        Map<String,Object> headerParam = new HashMap<>();
        headerParam.put("cond", " id = " + newUnitId + " or id = " + oldUnitId );
        // Both units' ratios are fetched through the price search service in one call; rows may
        // come back in either order, hence the id test below.
        SqlTable price = ErpQueryUtil.getWsDataWithHeaderParam("erp/search/cond/price",headerParam);
        // Any result other than exactly two rows leaves up and qup unchanged.
        if(price != null && price.size() == 2){
            double up = getMainFooter().getDouble(rowIndex,"up");
            double qup = getMainFooter().getDouble(rowIndex,"qup");
            if(price.getLong(1,"id") == newUnitId){
                // The double casts avoid integer division of the ratios. Example: old unit 1/1,
                // new unit 12/1 and up 2 give 2 × 12 / 1 = 24.
                up = up * ((double) price.getInteger(1,"ratioN") / price.getInteger(1,"ratioD"))
                        / ((double) price.getInteger(2,"ratioN") / price.getInteger(2,"ratioD"));

                qup = qup * ((double) price.getInteger(1,"ratioN") / price.getInteger(1,"ratioD"))
                        / ((double) price.getInteger(2,"ratioN") / price.getInteger(2,"ratioD"));
            } else{
                up = up * ((double) price.getInteger(2,"ratioN") / price.getInteger(2,"ratioD"))
                        / ((double) price.getInteger(1,"ratioN") / price.getInteger(1,"ratioD"));

                qup = qup * ((double) price.getInteger(2,"ratioN") / price.getInteger(2,"ratioD"))
                        / ((double) price.getInteger(1,"ratioN") / price.getInteger(1,"ratioD"));
            }
            // The literal up column is written here, not getFooterUpField.
            getMainFooter().setValue(rowIndex, "up", MathLib.round(up, getUpDecimal()));
            getMainFooter().setValue(rowIndex, "qup", MathLib.round(qup, getUpDecimal()));
        }
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.after_up_byUnit((IMacCalculateHelper)params[0],(Integer)params[1],(Long)params[2]);},
                new Object[]{calcHelper,rowIndex,oldUnitId});
    }

    public void setI18nDescription(int rowIndex, SqlTable tarTable, int rec){
        TradeUtil.setI18nDescription(calcHelper.getFTName(), getMainFooter(), rowIndex,tarTable,rec);
    }

    @Override
    public void calc_ttlcafcif(){
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.before_calc_ttlcafcif((IMacCalculateHelper)params[0]);},
                new Object[]{calcHelper});
        efe_calc_ttlcafcif();
        controller.notifyDecorator(ITradingCalcDecorator.class,
                (decorator, params) -> {decorator.after_calc_ttlcafcif((IMacCalculateHelper)params[0]);},
                new Object[]{calcHelper});
    }

    private void efe_calc_ttlcafcif(){
        double totalcafcif = 0D;
        SqlTable footer = getMainFooter();
        for(int i=1;i<=footer.size();i++){
            // Each line's cifUp × in-charge quantity × (1 − disc/100) is rounded before summing,
            // so the total can differ from rounding the sum once; lines of 10 × 3 × 0.8 and 5 × 2
            // × 1 give 24 + 10 = 34, and an empty footer stores 0.
            totalcafcif += MathLib.round(footer.getDouble(i,"cifUp") * footer.getDouble(i,calcHelper.getInChargeQtyField()) * (1 - footer.getDouble(i,"disc")/100),getAmtDecimal());
        }
        // The total is written to header row 1.
        getMainData().setValue(1,"ttlCfCifAmt",totalcafcif);
    }

    @Override
    public void refresh_price_qty_field(SqlTable table, int rec){
        // Uses the footer's unit field, the literal qty column and the helper's dual unit and dual
        // quantity fields.
        refresh_price_qty_field(table, rec,
                getFooterUnitField(), "qty",
                getDualUnitField(), getDualQtyField());
    }

    @Override
    public void refresh_price_qty_field(SqlTable table, int rec, String unitIdField, String qtyFeild, String dualUnitIdField, String dualQtyField){
        Long proId = table.getLong(rec,"proId");
        Long unitId = table.getLong(rec,unitIdField);
        Long dualUnitId = table.getLong(rec,dualUnitIdField);

        // Both caches are checked for the row's unit and dual unit and reloaded for the product on
        // a miss, so TradeUtil gets tables that include this product's ratios.
        if(myPriceTable == null || myPriceIndex.seek(proId + "^v^" + unitId) <= 0)
            getPriceTable(table, rec);
        if(myDualTable == null || myDualIndex.seek(proId + "^v^" + dualUnitId) <= 0)
            getDualTable(table, rec);
        // Passes the dual fields and the dual cache first and false last, the reverse ordering of
        // refresh_dual_qty_field's call.
        TradeUtil.refresh_price_dual_qty_field(getBeId(), table, rec, dualUnitIdField, dualQtyField, unitIdField, qtyFeild, myDualTable, myPriceTable, false);
    }

    @Override
    public void refresh_dual_qty_field(SqlTable table, int rec){
        refresh_dual_qty_field(table, rec
                , getFooterUnitField(), "qty"
                , getDualUnitField(), getDualQtyField());
    }

    @Override
    public void refresh_dual_qty_field(SqlTable table, int rec
            , String unitIdField, String qtyFeild
            , String dualUnitIdField, String dualQtyField){

        Long proId = table.getLong(rec,"proId");
        Long unitId = table.getLong(rec,unitIdField);
        Long dualUnitId = table.getLong(rec,dualUnitIdField);

        if(myPriceTable == null || myPriceIndex.seek(proId + "^v^" + unitId) <= 0)
            getPriceTable(table, rec);
        if(myDualTable == null || myDualIndex.seek(proId + "^v^" + dualUnitId) <= 0)
            getDualTable(table, rec);

        // Same TradeUtil helper as refresh_price_qty_field, with the unit fields and price cache
        // first and true as the last argument.
        TradeUtil.refresh_price_dual_qty_field(getBeId(), table, rec
            , unitIdField, qtyFeild
            , dualUnitIdField, dualQtyField
            , myPriceTable, myDualTable, true);
    }

    @Override
    public void refresh_catch_weight_dualUnit(SqlTable table, int rec, SqlTable cw){
        Long proId = table.getLong(rec,"proId");
        // The dual unit comes from the fixed dualUnitId column, not getDualUnitField.
        Long dualUnitId = table.getLong(rec,"dualUnitId");

        if(myDualTable == null || myDualIndex.seek(proId + "^v^" + dualUnitId) <= 0)
            getDualTable(table, rec);
        TradeUtil.refresh_catch_weight_dualUnit(getBeId(), table, rec, cw, myDualTable);
    }

    @Override
    public void refresh_catch_weight_unit(SqlTable table, int rec, SqlTable cw){
        Long proId = table.getLong(rec,"proId");
        // The unit comes from the fixed unitId column, not getFooterUnitField.
        Long unitId = table.getLong(rec,"unitId");

        if(myPriceTable == null || myPriceIndex.seek(proId + "^v^" + unitId) <= 0)
            getPriceTable(table, rec);
        TradeUtil.refresh_catch_weight_unit(getBeId(), table, rec, cw, myPriceTable);
    }

    /**
     * Converts the value in qtyField from oldUnitId to the row's current unit, so it stays equal
     * once each is scaled by its own unit's ratio.
     */
    @Override
    public void calc_qty_a_unit(SqlTable table, int rec, long oldUnitId, boolean isDualUnit, String unitIdField, String qtyField){
        long proId = table.getLong(rec,"proId");
        long unitId = table.getLong(rec,unitIdField);
        double qty = table.getValueNum(rec,qtyField);

        // Nothing happens for a missing or non-positive product or unit id, or a zero quantity.
        if(proId <= 0 || unitId <= 0 || oldUnitId <= 0 || qty == 0) return;

        int qtyDeci = getQtyDecimal();
        int oldRatioN = 1;
        int oldRatioD = 1;
        int ratioN = 1;
        int ratioD = 1;

        // The dual path uses the dual cache, dualRatioN/dualRatioD and the dual decimal count; the
        // other path uses the price cache and ratioN/ratioD.
        if(isDualUnit){
            qtyDeci = getDualQtyDecimal();
            if(myDualTable == null || myDualIndex.seek(proId + "^v^" + unitId) <= 0)
                getDualTable(table, rec);

            int row = myDualIndex.seek(proId + "^v^" + unitId);
            if(row > 0){
                ratioN = myDualTable.getInteger(row, "dualRatioN");
                ratioD = myDualTable.getInteger(row, "dualRatioD");
            }
            // The old unit's ratio is read from the same cache without its own reload check; if it
            // is absent it stays 1/1.
            row = myDualIndex.seek(proId + "^v^" + oldUnitId);
            if(row > 0){
                oldRatioN = myDualTable.getInteger(row, "dualRatioN");
                oldRatioD = myDualTable.getInteger(row, "dualRatioD");
            }
        } else{
            qtyDeci = getQtyDecimal();
            if(myPriceTable == null || myPriceIndex.seek(proId + "^v^" + unitId) <= 0)
                getPriceTable(table, rec);

            int row = myPriceIndex.seek(proId + "^v^" + unitId);
            if(row > 0){
                ratioN = myPriceTable.getInteger(row, "ratioN");
                ratioD = myPriceTable.getInteger(row, "ratioD");
            }
            // As in the dual path, a missing old unit leaves its ratio at 1/1.
            row = myPriceIndex.seek(proId + "^v^" + oldUnitId);
            if(row > 0){
                oldRatioN = myPriceTable.getInteger(row, "ratioN");
                oldRatioD = myPriceTable.getInteger(row, "ratioD");
            }
        }

        // Example: qty 2 in an old unit with ratio 12/1 moved to a unit with ratio 1/1 gives 2 ×
        // 12 / 1 × 1 / 1 = 24.
        qty = MathLib.round(qty * oldRatioN / oldRatioD * ratioD / ratioN, qtyDeci);
        table.setValue(rec,qtyField,qty);
    }
}
