package com.zaldator.core.share.udf;

import com.zaldator.core.share.annotation.FormulaDef;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;

import java.util.Date;

/**
 * The framework's own formula functions, which the program's formulas call, such as the MRP's
 * default ETD adjustment dateAdd(@D_sot_dDate, -@D_sot_proId_proco_leadTime, "d") and the voucher
 * rules' round(@D_art_up*@D_art_qty,2). A date may come as a date or as its text (FormulaLib hands
 * a formula's dates on as text); the date parts are DateLib's ("y", "m", "d", ...).
 */
public class SystemFn extends JsLinkObject {

    @FormulaDef(paraList = "value, decimals")
    public double round(double value, int decimals) {
        return MathLib.round(value, decimals);
    }

    @FormulaDef(paraList = "date, amount, part")
    public Date dateAdd(Object date, int amount, String part) {
        return DateLib.dateAdd(DateLib.parseDateTime(FormulaLib.convert(date, FormulaReturnType.DATETIME)), amount, part);
    }

    @FormulaDef(paraList = "date, format")
    public String dateToString(Object date, String format) {
        return DateLib.formatDate(DateLib.parseDateTime(FormulaLib.convert(date, FormulaReturnType.DATETIME)), format);
    }
}
