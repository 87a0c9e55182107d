/*
 * Checks PrintLib's print-count limit against a throwaway database. The test writes one setting
 * row and six print-log rows through CawDs, reads the setting back with getPrintCountSetting, and
 * passes it with four record ids to checkPrintCount, which answers the ids that have reached the
 * limit. The database is dropped in the finally block, so a failing assertion still removes it.
 */
package com.zaldator.core.share.util.ireport;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.dto.PrintCountType;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class PrintLibTest {

    private static final String DB = "erp_test_printlib";

    /** A journal voucher's direct prints in the print log count against its provider's limit; previews and other providers' prints do not. */
    @Test
    public void directPrintsOfTheProviderReachTheLimit() throws Exception {
        TestDatabase.create(DB);
        try {
            String provider = "com.zaldator.erp.ac.ireport.provider.jl.JlProvider";
            CawDs.runUpdate("insert into printcountsetting (beId, menuCode, module, provider, printCount, directPrint) values (1, 'jl', 'jl', '" + provider + "', 2, 1);"
                    + " insert into printinfo (beId, recId, action, menuCode, module, mainTable, provider) values"
                    + " (1, 7, 'print.clickPrint', 'jl', 'jl', 'maint', '" + provider + "'), (1, 7, 'print.clickPrint', 'jl', 'jl', 'maint', '" + provider + "'),"
                    + " (1, 8, 'print.clickPrint', 'jl', 'jl', 'maint', '" + provider + "'), (1, 8, 'print.printPdf', 'jl', 'jl', 'maint', '" + provider + "'),"
                    + " (1, 9, 'print.clickPrint', 'jl', 'jl', 'maint', '" + provider + "'), (1, 9, 'print.clickPrint', 'jl', 'jl', 'maint', 'other')");
            PrintCountType countType = PrintLib.getPrintCountSetting(1L, "jl", provider);
            Set<Long> ids = new LinkedHashSet<>(List.of(7L, 8L, 9L, 10L));
            // The setting allows 2 prints. Record 7 has two clickPrint rows of the provider.
            // Records 8 and 9 each have one, beside a printPdf row or another provider's row, and
            // record 10 has none. So only 7 comes back.
            assertEquals(Set.of(7L), PrintLib.checkPrintCount(ids, 1L, "jl", provider, countType));
        } finally {
            TestDatabase.drop(DB);
        }
    }
}
