/*
 * Builds the barcode label report from a stored procedure's result. adjustData first adds the
 * product header to "pro" and expands the product list by each row's copy count. It then appends
 * the selected rows to the main query with a label code, a side flag and a unit code, and links
 * each row to "pro". initReportStru registers the aliases "query" and "pro", and adjustData later
 * reads the result sets under those names. The anonymous appender shares query, proList and the
 * two default lot ids from the enclosing method.
 */
package com.zaldator.erp.trdg.ireport.provider.barcode;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.barcode.BarcodeJrDto;
import com.zaldator.erp.trdg.share.util.TradeUtil;

public class BarcodeProvider extends TradeModuleProvider {

    @Override
    public void initReportStru(CawReportDataSet reData) {
        reData.setQuery(0);
        // The running index starts at -1 and each setAlias call passes its result on to the next,
        // so the aliases are registered in this order.
        int i = -1;
        i = MacReportUtil.setAlias(reData, i, "query", "dnt");
        i = MacReportUtil.setAlias(reData, i, "pro", "pro");
    }

    @Override
    public void adjustData(CawReportDataSet reData) {
        BarcodeJrDto jrDto = (BarcodeJrDto) getReportDto();
        CawReportSqlTable pro = reData.getSqlResult("pro");
        SqlTable proHeader = jrDto.getProHeader();
        SqlTableLib.append(pro, proHeader);

        SqlTable proList = jrDto.getProList();
        // Copies must be expanded before the query fields are built and rows appended; otherwise
        // each product would be appended only once.
        adjustDataByCopys(proList);

        CawReportSqlTable query = reData.getSqlResult("query");
        // Columns the query lacks are copied from proList so the appender can fill every product
        // value; columns the query already has are left as they are.
        for (SqlTableField field : proList.getFields()) {
            if (!query.isFieldExist(field.getName())) {
                query.addField(field.getCopy());
            }
        }
        query.addField(new SqlTableField("code", String.class));
        query.addField(new SqlTableField("side", Integer.class));
        query.addField(new SqlTableField("prtUnitCode", String.class));
        query.addField(new SqlTableField("id", Long.class));

        long lotNoNSId = TradeUtil.getdefaNonLotno(jrDto.getBeId());
        long lotNoProId = TradeUtil.getdefaProLotno(jrDto.getBeId());

        ITableAppend footerAppend = new TableAppendAuto(query, proList) {

            @Override
            public boolean condition() {
                return proList.getBoolean(incRow, "selPro");
            }

            @Override
            public void manualAppend() {
                query.setValue(srcRow, "id", srcRow);
                query.setValue(srcRow, "code", String.valueOf((srcRow + 1) / 2));
                query.setValue(srcRow, "side", (srcRow + 1) % 2);
                StLookupDto dto = StLookupLib.getDto("proUnit", query.getLong(srcRow, "prtUnitId"));
                if (dto != null) {
                    query.setValue(srcRow, "prtUnitCode", dto.getCode());
                }

                // Rows tied to either default lot of the business entity print with an empty lot
                // number.
                if (lotNoNSId == query.getLong(srcRow, "lotNoId")) {
                    query.setValue(srcRow, "lotno", "");
                } else if (lotNoProId == query.getLong(srcRow, "lotNoId")) {
                    query.setValue(srcRow, "lotno", "");
                }
            }
        };
        footerAppend.action();
        
        this.handleHtmlField(reData, jrDto);
        reData.setRelationTo("query", "proId", "id", "pro");
    }

    // Duplicates each row right after itself according to its "copys" count
    public void adjustDataByCopys(SqlTable proList) {
        // proList is grown in place while the loop reads from a snapshot, so the source index i
        // stays stable while appendRec tracks where the current original row now sits. Example:
        // rows A (copys 2) and B (copys 1) put A's copy at position 2, move B to 3, and end as A,
        // A, B. A copys of 0, 1 or a negative number keeps the row once.
        SqlTable proListCopy = MacSqlTableLib.copyTable(proList);

        int appendRec = 1;
        for (int i = 1; i <= proListCopy.size(); i++) {
            int copys = proListCopy.getInteger(i, "copys");
            if (copys > 1) {
                for (int j = 2; j <= copys; j++) {
                    appendRec += 1;
                    int rec = proList.addRow(appendRec);
                    SqlTableLib.copyRow(i, proListCopy, rec, proList);
                }
            }
            appendRec += 1;
        }
    }

    @Override
    public CawReportDataSet genIdsData() {
        // The procedure is called with fixed arguments, so the rows do not depend on the report's
        // ids. The return value of super.genIdsData is discarded.
        super.genIdsData();
        String sql;
        sql = "Call get_tran_barcode(0, 0,'pro','','','','','','')";

        MacQuery query = new MacQuery();
        query.setQuery(sql);

        return this.fillAndAdjustData(query);
    }

}
