/*
 * Recomputes domestic-currency amounts and header totals on trading documents before they are
 * saved. It gets the footer and discount table names from module parameters. It converts each
 * footer row's amt at the header rate into domAmt, rounded to the business entity's amount
 * decimals. For modules flagged calcDomAmt, and for a fixed list of customer and supplier modules,
 * it also converts the discount rows and runs calcOddAmt. calcOddAmt fills the header totals and
 * the rounding gap between converting the grand total once and adding up per-row conversions.
 * Tables are changed in place, and the method returns null on every path.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

public class OddAmtEliminationChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg calcOddAmtElimination(SeSaveParam param){
        String moduleType = param.getModule();
        // Index 0 is the footer table name and index 1 the discount table name. Both are empty
        // strings when the module is unknown.
        String[] tableName = getFooterTableName(moduleType);

        SqlEntity entity = param.getSqlEntity();

        SqlTable mainHeader = entity.getMainData();
        SqlTable mainFooter = entity.getData(tableName[0]);

        double exRate = mainHeader.getDouble(1,"rate");
        long beId = mainHeader.getLong(1,"beId");
        int amtDecimal = MacUtil.getAmtDecimal(beId);

        // Inventory modules get the row conversion here even when they are not in the list below,
        // but only if the footer has a domAmt field. Example: amt 100.005 at rate 7.8 with 2
        // decimals gives 780.039, stored as 780.04.
        if (TradeUtil.checkInventoryModule(beId, moduleType) && mainFooter!=null && mainFooter.isFieldExist("domAmt")){
            for (int i=1; i<=mainFooter.size(); i++){
                mainFooter.setValue(i, "domAmt", MathLib.round(mainFooter.getDouble(i, "amt") * exRate, amtDecimal));
            }
        }

        Module module = CawGlobal.getModule(moduleType);
        boolean needCalcDomAmt = false;
        if (module!= null){
            // The flag must be present and convert to true; a missing parameter counts as false.
            needCalcDomAmt = module.getParam().containsKey("calcDomAmt")
                    && ConvertLib.toBoolean(module.getParam().get("calcDomAmt"));
        }
        // Listed modules take this path whatever the flag says. The footer rows are converted
        // again here without the domAmt field check used above.
        if(needCalcDomAmt || MacUtil.isIn(moduleType, new String[]{
                /*Customer Side*/ "oldso", "dn", "sret", "siso", "oldqu",
                /*Supplier Side*/ "po", "an", "pret", "pi", "vqu"

        })){
            SqlTable aDisc = entity.getData(tableName[1]);
            if (mainFooter!=null){
                for (int i=1; i<=mainFooter.size(); i++){
                    mainFooter.setValue(i, "domAmt", MathLib.round(mainFooter.getDouble(i, "amt") * exRate, amtDecimal));
                }
            }


            if (aDisc!= null){
                for (int i=1; i<=aDisc.size(); i++){
                    aDisc.setValue(i, "domAmt", MathLib.round(aDisc.getDouble(i, "amt") * exRate, amtDecimal));
                }
            }

            // Called after both conversion loops because calcOddAmt sums the domAmt values they
            // just wrote.
            calcOddAmt(mainHeader, mainFooter, aDisc, exRate, moduleType, amtDecimal);
        }

        return null;
    }


    /**
     * Sums are rounded to amtDecimal at every step. Example: two footer rows with amt 0.01 each at
     * rate 1.4 each get domAmt 0.01, so the row-sum is 0.02. Converting the 0.02 total gives
     * 0.028, which rounds to 0.03, so domAmtDiff is 0.01.
     */
    private void calcOddAmt(SqlTable mainHeader, SqlTable mainFooter, SqlTable aDisc, double exRate, String moduleType, int amtDecimal){
        double ttlCharge = 0;
        double ttlDomCharge = 0;
        double ttlDisc = 0;
        double ttlDomDisc = 0;
        double ttlFooterAmt = 0;
        double ttlFooterDomAmt = 0;

        double ttlAmtInDom = 0;
        double ttlDomAmt = 0;

        Module module = CawGlobal.getModule(moduleType);

        if (aDisc!= null){
            for(int i=1; i<=aDisc.size();i++){
                // rows without an account are left out, as the documents' amount leaves them out
                if (aDisc.isFieldExist("accId") && aDisc.getLong(i, "accId") == 0) {
                    continue;
                }
                if("charge".equals(aDisc.getString(i, "c_d"))){
                    ttlCharge =MathLib.round( ttlCharge + aDisc.getDouble(i, "amt") , amtDecimal);
                    ttlDomCharge =MathLib.round( ttlDomCharge + aDisc.getDouble(i, "domAmt"), amtDecimal);
                } else {
                    ttlDisc =MathLib.round( ttlDisc + aDisc.getDouble(i, "amt"), amtDecimal);
                    ttlDomDisc =MathLib.round( ttlDomDisc + aDisc.getDouble(i, "domAmt"), amtDecimal);
                }
            }
        }
        if (mainFooter!= null){
            for(int j=1; j<=mainFooter.size();j++){
                ttlFooterAmt =MathLib.round( ttlFooterAmt+ mainFooter.getDouble(j, "amt"), amtDecimal);
                ttlFooterDomAmt =MathLib.round( ttlFooterDomAmt + mainFooter.getDouble(j, "domAmt"), amtDecimal);
            }
        }
        // ttlAmtInDom converts the net foreign total in one step, while ttlDomAmt adds up the
        // per-row converted values. Their gap is the odd amount.
        ttlAmtInDom = MathLib.round((ttlFooterAmt + ttlCharge - ttlDisc) * exRate, amtDecimal);
        ttlDomAmt = MathLib.round(ttlFooterDomAmt + ttlDomCharge - ttlDomDisc, amtDecimal);

        // Header amt is the net foreign amount: footer plus charges minus discounts. ttlAmt below
        // keeps the footer total before charges and discounts.
        mainHeader.setValue(1, "amt", MathLib.round(ttlFooterAmt+ ttlCharge - ttlDisc, amtDecimal));
        if (mainHeader.isFieldExist("ttlAmt")){
            mainHeader.setValue(1, "ttlAmt", ttlFooterAmt);
        }
        if (mainHeader.isFieldExist("ttlDisc")){
            mainHeader.setValue(1, "ttlDisc", ttlDisc);
        }
        if (mainHeader.isFieldExist("ttlCharge")){
            mainHeader.setValue(1, "ttlCharge", ttlCharge);
        }
        // This sets domAmt to the row-sum, but when the header has domAmtDiff, the block below
        // overwrites domAmt with the converted total. So the flag only takes effect when
        // domAmtDiff is absent.
        if (module.getParam().containsKey("domAmtDiffToHeader") &&
                ConvertLib.toBoolean(module.getParam().get("domAmtDiffToHeader"))) {
            mainHeader.setValue(1, "domAmt", ttlDomAmt);
        }

        // set domAmtDiff to header
        if (mainHeader.isFieldExist("domAmtDiff")){
            // Positive when converting the total gives more than adding up the converted rows.
            mainHeader.setValue(1, "domAmtDiff", MathLib.round((ttlAmtInDom-ttlDomAmt), amtDecimal));
            if (mainHeader.isFieldExist("domAmt")) {
                mainHeader.setValue(1, "domAmt", ttlAmtInDom);
            }
        }
    }


    /**
     * An upFooter parameter takes precedence over mainFooter, and mainDisc is used in both cases.
     * An entry is null when its parameter is absent.
     */
    private String[] getFooterTableName(String moduleType){
        Module module = CawGlobal.getModule(moduleType);
        if (module!= null) {
            if (module.getParam().containsKey("upFooter")) {
                return new String[]{
                        module.getParam().get("upFooter"),
                        module.getParam().get("mainDisc")
                };
            } else {
                return new String[]{
                        module.getParam().get("mainFooter"),
                        module.getParam().get("mainDisc")
                };
            }
        }
        return new String[]{"", ""};
    }
}
