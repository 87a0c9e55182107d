/*
 * Supplies the module version string and a one-row info table giving that version and whether
 * AppManager finds the ce01_consol app.
 */
package com.zaldator.erp.mfc.ejb.eao;

import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;

public class MfcEJBUtil {

    public static String getVersion() {
        return "1.2.52";
    }

    public static SqlTable getMfcInfo() {
        SqlTable results = new SqlTable();
        results.addField(new SqlTableField("CONSOL_APP", String.class));
        results.addField(new SqlTableField("Version", String.class));
        results.addRow();
        // A Boolean goes into a column declared as String; it is true when AppManager returns an
        // app.
        results.setValue(1, "CONSOL_APP", AppManager.getApp("ce01_consol") != null);
        results.setValue(1, "Version", getVersion());

        return results;
    }
}
