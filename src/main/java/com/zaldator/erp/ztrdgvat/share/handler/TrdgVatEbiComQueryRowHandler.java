/*
 * Adds tax columns in domestic and report currency to each row of a query result. The subclass
 * supplies table names and message keys. getIdField finds the output column that holds the header
 * id, and pass collects the distinct ids. getTaxInfo then loads the headers' stored tax amounts in
 * one query, and handleCalculation scales them into each row, either by explicit rates or by the
 * row's own amount ratio. handleOutputCols declares the ten matching output columns so the result
 * layout carries them.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.query.H2DataType;
import com.zaldator.core.share.query.QueryOutputInfo;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.query.entities.QueryOutputColumn;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;

import java.util.Collection;
import java.util.List;

/**
 * Subclasses supply only the four name methods; the id lookup, the query and the calculation can
 * be overridden together, as the report variant does.
 */
public abstract class TrdgVatEbiComQueryRowHandler extends QueryRowHandler {

    @Override
    protected void init() {

    }

    /**
     * Runs per result table: it adds two tax fields, then fills tax values into rows whose id
     * matches a loaded header, and it keeps every row.
     */
    @Override
    protected boolean pass(SqlTable rowData) {
        rowData.addField(new SqlTableField("domTaxAmt",Double.class));
        rowData.addField(new SqlTableField("reportTaxAmt",Double.class));

        String idField = getIdField();
        // An empty id field means no output column carries the header id, so no tax lookup runs
        // and the tax fields stay unfilled.
        if(!idField.equals("")){
            // For ids 5, 5 and 7, a distinct selection gives the list "5,7", which getTaxInfo
            // places straight into its SQL.
            SqlTable selectDist = MacSqlTableLib.selectDistinctTable(rowData,idField);
            if(selectDist!=null && selectDist.size()>0){
                StringBuilder idSb = new StringBuilder();
                for (int row:selectDist) {
                    if(idSb.length()>0){
                        idSb.append(",");
                    }
                    idSb.append(selectDist.getValue(row,idField));
                }
                SqlTable taxInfo = getTaxInfo(idSb.toString());

                // Keys each loaded tax row by its "id" column, so every getTaxInfo version must
                // return a column named id that holds the same value as the row's id field.
                TableStaticIndexAdapter tIndex = new TableStaticIndexAdapter(taxInfo) {
                    @Override
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "id");
                    }
                };
                tIndex.action();
                for (int row:rowData) {
                    // Row ids are converted to strings to match the string keys produced by
                    // getValueStr.
                    int taxRow = tIndex.seek(ConvertLib.toString(rowData.getValue(row,idField)));
                    // Only rows with a positive seek result get tax values; the other rows are
                    // left without them.
                    if(taxRow>0){
                        handleCalculation(rowData,taxInfo,row,taxRow);
                    }
                }
            }
        }
        // Always true, so the handler never drops a row; it only adds values to rows.
        return true;
    }

    public abstract String getMainTableMess();

    public abstract String getMainFooterMess();

    public abstract String getMainTableName();

    public abstract String getMainFooterName();

    /**
     * Returns the code of the first output column that is either the main table's id or the
     * footer's hId, both of which hold the header id; returns an empty string when no column
     * matches.
     */
    public String getIdField(){
        Collection<QueryOutputInfo> outputColumns = getOutputColumns();
        for (QueryOutputInfo out:outputColumns){
            String tableName = out.getTableName();
            String colName = out.getColName();
            if(tableName!=null && colName!=null && ((tableName.equals(getMainTableName()) && colName.equals("id")) || (tableName.equals(getMainFooterName()) && colName.equals("hId")))){
                return out.getCode();
            }else {
                System.out.println(tableName + " " + colName);
            }
        }
        return "";
    }

    public SqlTable getTaxInfo(String idStr){
        // The id list goes directly into the IN clause, and the column names here must match the
        // ones handleCalculation reads.
        String sql = "select id,amt,taxAmt,preTaxAmt,preTaxTtlCharge,preTaxTtlDisc,preTaxTtlAmt from " + getMainTableName() + " where id in (" + idStr + ")";
        return getSqlResultWithTran(sql);
    }

    /**
     * Writes ten derived amounts into one source row from one header's stored totals. When the row
     * has both rate and repRate fields, each header amount is multiplied by rate for the domestic
     * value and then divided by repRate for the report value. Otherwise the row's own domAmt and
     * reportAmt, each divided by the header amt, give the two scale factors.
     */
    public void handleCalculation(SqlTable rowData,SqlTable taxInfo,int srcRow,int taxRow){
        double domAmt = rowData.getDouble(srcRow,"domAmt");
        double reportAmt = rowData.getDouble(srcRow,"reportAmt");

        double amt = taxInfo.getDouble(taxRow,"amt");

        double taxAmt = taxInfo.getDouble(taxRow,"taxAmt");
        double preTaxAmt = taxInfo.getDouble(taxRow,"preTaxAmt");
        double preTaxTtlCharge = taxInfo.getDouble(taxRow,"preTaxTtlCharge");
        double preTaxTtlDisc = taxInfo.getDouble(taxRow,"preTaxTtlDisc");
        double preTaxTtlAmt = taxInfo.getDouble(taxRow,"preTaxTtlAmt");

        if(rowData.isFieldExist("rate") && rowData.isFieldExist("repRate")){
            double domRate = rowData.getDouble(srcRow,"rate");
            // A zero repRate is treated as 1.0 to avoid dividing by zero: with rate 7.8, repRate 0
            // and taxAmt 10, domTaxAmt and reportTaxAmt are both 78.
            double reportRate = rowData.getDouble(srcRow,"repRate")==0? 1.0 : rowData.getDouble(srcRow,"repRate");
            rowData.setDouble(srcRow,"domTaxAmt",taxAmt * domRate);
            rowData.setDouble(srcRow,"reportTaxAmt",taxAmt * domRate / reportRate);

            rowData.setDouble(srcRow,"domPreTaxAmt",preTaxAmt * domRate);
            rowData.setDouble(srcRow,"reportPreTaxAmt",preTaxAmt * domRate / reportRate);

            rowData.setDouble(srcRow,"domPreTaxTtlCharge",preTaxTtlCharge * domRate);
            rowData.setDouble(srcRow,"reportPreTaxTtlCharge",preTaxTtlCharge * domRate / reportRate);

            rowData.setDouble(srcRow,"domPreTaxTtlDisc",preTaxTtlDisc * domRate);
            rowData.setDouble(srcRow,"reportPreTaxTtlDisc",preTaxTtlDisc * domRate / reportRate);

            rowData.setDouble(srcRow,"domPreTaxTtlAmt",preTaxTtlAmt * domRate);
            rowData.setDouble(srcRow,"reportPreTaxTtlAmt",preTaxTtlAmt * domRate / reportRate);

        }else{
            // A zero header amt gives no ratio, so the row gets none of these values. Example:
            // domAmt 200, reportAmt 25, amt 100 and taxAmt 13 give domTaxAmt 26 and reportTaxAmt
            // 3.25.
            if(amt!=0){
                double domRate = domAmt / amt;
                double reportRate = reportAmt / amt;
                rowData.setDouble(srcRow,"domTaxAmt",taxAmt * domRate );
                rowData.setDouble(srcRow,"reportTaxAmt",taxAmt * reportRate);

                rowData.setDouble(srcRow,"domPreTaxAmt",preTaxAmt * domRate);
                rowData.setDouble(srcRow,"reportPreTaxAmt",preTaxAmt * reportRate);

                rowData.setDouble(srcRow,"domPreTaxTtlCharge",preTaxTtlCharge * domRate);
                rowData.setDouble(srcRow,"reportPreTaxTtlCharge",preTaxTtlCharge * reportRate);

                rowData.setDouble(srcRow,"domPreTaxTtlDisc",preTaxTtlDisc * domRate);
                rowData.setDouble(srcRow,"reportPreTaxTtlDisc",preTaxTtlDisc * reportRate);

                rowData.setDouble(srcRow,"domPreTaxTtlAmt",preTaxTtlAmt * domRate);
                rowData.setDouble(srcRow,"reportPreTaxTtlAmt",preTaxTtlAmt * reportRate);
            }
        }

    }

    /**
     * Declares the ten derived columns, each DECIMAL with precision 14 and scale 2. Each code must
     * equal a field name set in handleCalculation, and each label joins the subclass's main-table
     * message key with a tax key and a currency key.
     */
    @Override
    public void handleOutputCols(List<QueryOutputColumn> outputColumns) {
        QueryOutputColumn col = new QueryOutputColumn();
        col.setCode("domTaxAmt");
        col.setMessCode("#" + getMainTableMess() + "# #ce01_vat.taxAmt#(#ce01_core.domCur#)");
        col.setDataType(H2DataType.DECIMAL);
        col.setPrecision(14);
        col.setScale(2);
        outputColumns.add(col);

        col = new QueryOutputColumn();
        col.setCode("reportTaxAmt");
        col.setMessCode("#" + getMainTableMess() + "# #ce01_vat.taxAmt#(#ce01_core.reportCur#)");
        col.setDataType(H2DataType.DECIMAL);
        col.setPrecision(14);
        col.setScale(2);
        outputColumns.add(col);

        col = new QueryOutputColumn();
        col.setCode("domPreTaxAmt");
        col.setMessCode("#" + getMainTableMess() + "# #ce01_vat.preTaxAmt#(#ce01_core.domCur#)");
        col.setDataType(H2DataType.DECIMAL);
        col.setPrecision(14);
        col.setScale(2);
        outputColumns.add(col);

        col = new QueryOutputColumn();
        col.setCode("reportPreTaxAmt");
        col.setMessCode("#" + getMainTableMess() + "# #ce01_vat.preTaxAmt#(#ce01_core.reportCur#)");
        col.setDataType(H2DataType.DECIMAL);
        col.setPrecision(14);
        col.setScale(2);
        outputColumns.add(col);

        col = new QueryOutputColumn();
        col.setCode("domPreTaxTtlCharge");
        col.setMessCode("#" + getMainTableMess() + "# #ce01_vat.preTaxTtlCharge#(#ce01_core.domCur#)");
        col.setDataType(H2DataType.DECIMAL);
        col.setPrecision(14);
        col.setScale(2);
        outputColumns.add(col);

        col = new QueryOutputColumn();
        col.setCode("reportPreTaxTtlCharge");
        col.setMessCode("#" + getMainTableMess() + "# #ce01_vat.preTaxTtlCharge#(#ce01_core.reportCur#)");
        col.setDataType(H2DataType.DECIMAL);
        col.setPrecision(14);
        col.setScale(2);
        outputColumns.add(col);

        col = new QueryOutputColumn();
        col.setCode("domPreTaxTtlDisc");
        col.setMessCode("#" + getMainTableMess() + "# #ce01_vat.preTaxTtlDisc#(#ce01_core.domCur#)");
        col.setDataType(H2DataType.DECIMAL);
        col.setPrecision(14);
        col.setScale(2);
        outputColumns.add(col);

        col = new QueryOutputColumn();
        col.setCode("reportPreTaxTtlDisc");
        col.setMessCode("#" + getMainTableMess() + "# #ce01_vat.preTaxTtlDisc#(#ce01_core.reportCur#)");
        col.setDataType(H2DataType.DECIMAL);
        col.setPrecision(14);
        col.setScale(2);
        outputColumns.add(col);

        col = new QueryOutputColumn();
        col.setCode("domPreTaxTtlAmt");
        col.setMessCode("#" + getMainTableMess() + "# #ce01_vat.preTaxTtlAmt#(#ce01_core.domCur#)");
        col.setDataType(H2DataType.DECIMAL);
        col.setPrecision(14);
        col.setScale(2);
        outputColumns.add(col);

        col = new QueryOutputColumn();
        col.setCode("reportPreTaxTtlAmt");
        col.setMessCode("#" + getMainTableMess() + "# #ce01_vat.preTaxTtlAmt#(#ce01_core.reportCur#)");
        col.setDataType(H2DataType.DECIMAL);
        col.setPrecision(14);
        col.setScale(2);
        outputColumns.add(col);
    }
}
