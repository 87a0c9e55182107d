/*
 * Post-processes the result table of the "rootSenderMaillog" search after the data lookup. It
 * turns each row's provider code into a translated provider label and fills the code placeholder
 * in mass-mail subjects with the row's transaction code. Both rewrites change the result table in
 * place, and each runs only when the columns it reads are present.
 */
package com.zaldator.erp.root.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.pr.CawReport;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_root/MailLogSlave")
@Local(SearchSlave.class)
public class MailLogSlave extends SearchSlaveAdapter {

    @Override
    public void afterDatalookup(SearchResult result, StParameter param) {
        String searchName = param.getStSearch();

        // Any other search name leaves the result untouched, and a null or empty result table is
        // also skipped.
        if (searchName.equals("rootSenderMaillog")) {

            SqlTable myTable = result.getResultTable();
            if (myTable != null && myTable.size() > 0) {
                String providerField = "rootSenderMaillog.massmailId.rootMassMail.provider";
                // These checks run once before the loop, so a search whose column list omits these
                // fields is left alone instead of being read row by row.
                boolean updateProvider = myTable.isFieldExist(providerField);
                String subjectField = "rootSenderMaillog.massmailId.rootMassMail.subject";
                boolean updateSubject = myTable.isFieldExist("tranCode") && myTable.isFieldExist(subjectField);
                for (int rec : myTable) {
                    if (updateProvider) {
                        String providerCode = myTable.getString(rec, providerField);
                        CawReport cawReport = CawGlobal.getReportByProviderCode(providerCode); // let code desc get from
                                                                                               // report definition
                        if (cawReport != null) {
                            // When no report matches the provider code, the raw code stays in the
                            // cell.
                            myTable.setValue(rec, providerField, CawGlobal.getMess(cawReport.getProviderMess()));
                        }
                    }
                    if (updateSubject) {
                        String subject = myTable.getValueStr(rec, subjectField);
                        // For example, subject "Order ${[@D_code]}" with tranCode "SO100" becomes
                        // "Order SO100"; every occurrence is replaced, and subjects without the
                        // token are not rewritten.
                        if (subject.contains("${[@D_code]}")) {
                            subject = subject.replace("${[@D_code]}", myTable.getValueStr(rec, "tranCode"));
                            myTable.setValue(rec, subjectField, subject);
                        }
                    }
                }

            }

        }
    }

}
