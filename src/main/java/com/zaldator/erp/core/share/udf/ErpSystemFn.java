/*
 * The formula function acpd maps an entity id and a date to the label of the accounting period
 * containing that date. It searches the periods of the entity's main period type taken from
 * AccPeriodUtil.
 */
package com.zaldator.erp.core.share.udf;

import com.zaldator.core.share.annotation.FormulaDef;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.udf.FormulaLib;
import com.zaldator.core.share.udf.JsLinkObject;
import com.zaldator.erp.core.share.util.AccPeriodUtil;

import java.util.Date;

public class ErpSystemFn extends JsLinkObject {

    @FormulaDef(paraList = "beId, date")
    public String acpd( long beId, Object dateObj) {
        Date date = DateLib.parseDate(FormulaLib.convert(dateObj, FormulaReturnType.DATE));
        // A zero entity id or an empty date returns "" without reading any periods.
        if (beId == 0 || DateLib.isEmptyDate(date)) return "";

        String accPrdType = AccPeriodUtil.getMainAccountPeriodType(beId);

        if (StringLib.isNotEmpty(accPrdType)) {
            SqlTable accprd = AccPeriodUtil.getAccPrd(beId, accPrdType);
            if (accprd != null && accprd.size() > 0) {
                for(int i = 1; i <= accprd.size(); i++) {
                    Date startDate = (Date) accprd.getObject(i, "startDate");
                    Date endDate = (Date)accprd.getObject(i, "endDate");

                    // Both bounds are inclusive, the first matching row wins and rows missing a
                    // bound are skipped. For example, finYear 7, period 3, extra 2 yields the
                    // label "7-03-2".
                    if (startDate != null &&  endDate != null)
                        if (startDate.compareTo(date) <= 0 && date.compareTo(endDate) <= 0)
                            return accprd.getString(i, "periodAnalysis");
                }
            }
        }

        return "";
    }

}
