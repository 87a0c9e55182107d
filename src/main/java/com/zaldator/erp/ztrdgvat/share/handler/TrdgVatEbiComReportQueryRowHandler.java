/*
 * Extends the shared tax handler to work at footer-row level: each result row is matched by footer
 * id. The query joins each footer row to its header, so both the header's tax totals and the
 * footer's own pre-tax and tax amounts are scaled into the row. Four extra footer columns are
 * declared after the ten inherited ones.
 */
package com.zaldator.erp.ztrdgvat.share.handler;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.query.H2DataType;
import com.zaldator.core.share.query.QueryOutputInfo;
import com.zaldator.core.share.query.entities.QueryOutputColumn;

import java.util.Collection;
import java.util.List;

public abstract class TrdgVatEbiComReportQueryRowHandler extends TrdgVatEbiComQueryRowHandler {

    @Override
    protected void init() {

    }

    @Override
    public void handleOutputCols(List<QueryOutputColumn> outputColumns) {
        // The ten inherited columns are added first, so the four footer columns follow them in the
        // output list.
        super.handleOutputCols(outputColumns);
        QueryOutputColumn col = new QueryOutputColumn();
        col.setCode("domFooterTaxAmt");
        col.setMessCode("#" + getMainFooterMess() + "# #ce01_vat.taxAmt#(#ce01_core.domCur#)");
        col.setDataType(H2DataType.DECIMAL);
        col.setPrecision(14);
        col.setScale(2);
        outputColumns.add(col);

        col = new QueryOutputColumn();
        col.setCode("reportFooterTaxAmt");
        col.setMessCode("#" + getMainFooterMess() + "# #ce01_vat.taxAmt#(#ce01_core.reportCur#)");
        col.setDataType(H2DataType.DECIMAL);
        col.setPrecision(14);
        col.setScale(2);
        outputColumns.add(col);

        col = new QueryOutputColumn();
        col.setCode("domFooterPreTaxAmt");
        col.setMessCode("#" + getMainFooterMess() + "# #ce01_vat.preTaxAmt#(#ce01_core.domCur#)");
        col.setDataType(H2DataType.DECIMAL);
        col.setPrecision(14);
        col.setScale(2);
        outputColumns.add(col);

        col = new QueryOutputColumn();
        col.setCode("reportFooterPreTaxAmt");
        col.setMessCode("#" + getMainFooterMess() + "# #ce01_vat.preTaxAmt#(#ce01_core.reportCur#)");
        col.setDataType(H2DataType.DECIMAL);
        col.setPrecision(14);
        col.setScale(2);
        outputColumns.add(col);
    }

    /**
     * Unlike the base lookup, only the footer table's own id column qualifies, so the collected
     * ids are footer ids, not header ids; an empty result again skips the tax lookup.
     */
    @Override
    public String getIdField(){
        Collection<QueryOutputInfo> outputColumns = getOutputColumns();
        for (QueryOutputInfo out:outputColumns){
            String tableName = out.getTableName();
            String colName = out.getColName();
            if(tableName!=null && colName!=null && (tableName.equals(getMainFooterName()) && colName.equals("id"))){
                return out.getCode();
            }
        }
        return "";
    }

    @Override
    public SqlTable getTaxInfo(String idStr){
        // Aliasing the header id as hId and leaving b.id as id makes the inherited index, keyed on
        // "id", match footer ids: footer 12 under header 4 yields hId 4 and id 12. Header columns
        // keep their base names, so the inherited field reads still apply.
        String sql = "select a.id as hId,a.amt,a.taxAmt,a.preTaxAmt,a.preTaxTtlCharge,a.preTaxTtlDisc,a.preTaxTtlAmt,b.id," +
                "b.preTaxAmt as footerPreTaxAmt," +
                "b.taxAmt as footerTaxAmt from " + getMainTableName() + " a, " + getMainFooterName() +" b where a.id = b.hId and b.id in (" + idStr + ")";
        return getSqlResultWithTran(sql);
    }

    /**
     * Repeats the base calculation for the ten header-level fields and adds four footer fields
     * scaled by the same factors; a header with several footers gives each footer row the same
     * header totals.
     */
    @Override
    public void handleCalculation(SqlTable rowData,SqlTable taxInfo,int srcRow,int taxRow){
        double domAmt = rowData.getDouble(srcRow,"domAmt");
        double reportAmt = rowData.getDouble(srcRow,"reportAmt");

        double amt = taxInfo.getDouble(taxRow,"amt");

        double taxAmt = taxInfo.getDouble(taxRow,"taxAmt");
        double preTaxAmt = taxInfo.getDouble(taxRow,"preTaxAmt");
        double preTaxTtlCharge = taxInfo.getDouble(taxRow,"preTaxTtlCharge");
        double preTaxTtlDisc = taxInfo.getDouble(taxRow,"preTaxTtlDisc");
        double preTaxTtlAmt = taxInfo.getDouble(taxRow,"preTaxTtlAmt");

        // These names must match the footer aliases in getTaxInfo, since they are read from the
        // joined footer row.
        double footerPreTaxAmt = taxInfo.getDouble(taxRow,"footerPreTaxAmt");
        double footerTaxAmt = taxInfo.getDouble(taxRow,"footerTaxAmt");

        if(rowData.isFieldExist("rate") && rowData.isFieldExist("repRate")){
            double domRate = rowData.getDouble(srcRow,"rate");
            // As in the base class, a zero repRate becomes 1.0: footerTaxAmt 5 with rate 2 and
            // repRate 0 gives 10 in both footer tax fields.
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

            rowData.setDouble(srcRow,"domFooterTaxAmt",footerTaxAmt * domRate);
            rowData.setDouble(srcRow,"reportFooterTaxAmt",footerTaxAmt * domRate / reportRate);

            rowData.setDouble(srcRow,"domFooterPreTaxAmt",footerPreTaxAmt * domRate);
            rowData.setDouble(srcRow,"reportFooterPreTaxAmt",footerPreTaxAmt * domRate / reportRate);

        }else{
            // A zero header amt leaves all fourteen fields unset, since the row-to-header ratio is
            // undefined. Example: domAmt 50 over amt 200 gives 0.25, so footerPreTaxAmt 40 becomes
            // domFooterPreTaxAmt 10.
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

                rowData.setDouble(srcRow,"domFooterTaxAmt",footerTaxAmt * domRate);
                rowData.setDouble(srcRow,"reportFooterTaxAmt",footerTaxAmt * reportRate);

                rowData.setDouble(srcRow,"domFooterPreTaxAmt",footerPreTaxAmt * domRate);
                rowData.setDouble(srcRow,"reportFooterPreTaxAmt",footerPreTaxAmt * reportRate);
            }
        }

    }

}
