/*
 * Moves the single tax code and tax rate columns of betaxsetting into separate supply and purchase
 * columns, then drops the old columns. It first asks information_schema, for the current database,
 * whether both taxCodeId and taxRate still exist on betaxsetting. Only when both are found does it
 * copy their values into supTaxCodeId/purTaxCodeId and supTaxRate/purTaxRate, and then drop the
 * two columns from betaxsetting and betaxsetting_v in one statement batch. It returns the number
 * of rows the copy updated, 0 when the columns are not both present, or -1 when the copy or the
 * drop fails.
 */
package com.zaldator.erp.vat.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class VatBeTaxSettingDataFix extends DataFixAdapter {
    private int count;

    public VatBeTaxSettingDataFix() {
        count = 0;
    }

    @Override
    public int run() {
        StringBuilder checkSql = new StringBuilder();
        checkSql.append("select * from information_schema.columns");
        checkSql.append(" where table_name = 'betaxsetting'");
        checkSql.append(" and table_schema = database()");
        checkSql.append(" and column_name in ('taxCodeId','taxRate')");
        checkSql.append(";");

        SqlTable checkResult = CawDs.getResult(checkSql.toString());
        StringBuilder removeColSql = new StringBuilder();
        // A size of exactly 2 means both old columns are still present; with only one or none,
        // nothing is copied or dropped and the method returns 0.
        if (checkResult != null && checkResult.size() == 2) {
            StringBuilder sb = new StringBuilder();
            sb.append("update betaxsetting");
            sb.append(" set supTaxCodeId = taxCodeId, purTaxCodeId = taxCodeId");
            sb.append(", supTaxRate = taxRate, purTaxRate = taxRate");
            sb.append(" where id != 0;");

            try {
                count = CawDs.runUpdate(sb.toString());
            } catch (SQLException e) {
                count = -1;
                e.printStackTrace();
            }

            // The copy must succeed before any column is dropped, otherwise the old values would
            // be lost.
            if (count < 0) return count;

            // Each row of the metadata result names one column, so two rows give four ALTER
            // statements joined in one string and sent by a single execute call.
            for (int row : checkResult) {
                removeColSql.append(" alter table betaxsetting drop column " + checkResult.getString(row, "COLUMN_NAME") + ";");
                removeColSql.append(" alter table betaxsetting_v drop column " + checkResult.getString(row, "COLUMN_NAME") + ";");
            }
        }

        // Empty when the columns were not both found, so no connection is opened.
        if (removeColSql.length() > 0) {
            Connection conn = null;
            PreparedStatement removeColStmt = null;
            try {
                conn = CawDs.getConnection();
                conn.setAutoCommit(false);
                removeColStmt = conn.prepareStatement(removeColSql.toString());
                removeColStmt.execute();
                removeColStmt.close();
                conn.commit();
            } catch (Exception ex) {
                count = -1;
                CawLog.logException(ex);
                try {
                    // Rollback is attempted only if a connection was obtained and auto-commit was
                    // switched off on it.
                    if (conn != null && !conn.getAutoCommit()) {
                        conn.rollback();
                    }
                } catch (Exception x) {
                    CawLog.logException(x);
                }
            } finally {
                try {
                    // On success the statement is already closed, so it is closed here only when
                    // the failure came before that close.
                    if (removeColStmt != null && !removeColStmt.isClosed()) {
                        removeColStmt.close();
                    }
                } catch (Exception x) {
                    CawLog.logException(x);
                }

                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Exception x) {
                        CawLog.logException(x);
                    }
                }

            }
        }

        return count;
    }
}
