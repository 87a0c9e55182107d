/*
 * Converts imported Excel cell values for an entity, turning a price or cost tree level number
 * into the tree node id under the row's project. The project is read from the same row's AI code
 * column for pjId, so that column must already hold a value when the price or cost column is
 * converted. A value of 0 leaves the lookup out. Any other column, and any level number with no
 * matching node, falls back to the superclass conversion.
 */
package com.zaldator.erp.pjmac.ejb.bean.dataTran.importer;

import com.zaldator.core.ejb.bean.dataTran.importer.EntityExcelConverter;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lang.enums.FieldDataType;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjmac.share.PjmAcUtil;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.StrUtil;

/**
 * Importer converter that adds the project tree lookup on top of the generic entity Excel
 * conversion.
 */
public class PjmAcAIExcelConverter extends EntityExcelConverter{
    @Override
    protected Object convertValue(DdTable ddTable, DdColumn ddColumn, FieldDataType fieldDataType, Object value, SqlEntity entity,
                                  String codeValue, int entityInd, int execel_row) {
        //Cost / price tree level number is converted to the tree node id under the row's project
        String colName = ddColumn.getName();
        CawPattern pattern = CawGlobal.getPattern(ddColumn.getDefPattern());
        String valueStr = ConvertLib.toString(value).trim();
        // Only non-blank values in AI-prefixed columns whose default pattern is a lookup pattern
        // are considered; blank cells go straight to the default conversion.
        if (colName.startsWith("AI") && !valueStr.isEmpty() && pattern instanceof LookupPattern){
            // These are the AI code column names that the project accounting settings map to the
            // price and cost project fields.
            String pricepjIdAi = PjmAcUtil.getAiCodeFieldForPjm("pricepjId");
            String costpjIdAi = PjmAcUtil.getAiCodeFieldForPjm("costpjId");
            if (colName.equals(pricepjIdAi) || colName.equals(costpjIdAi)){
                String pjIdAi = PjmAcUtil.getAiCodeFieldForPjm("pjId");
                MacQuery query = new MacQuery("");
                // The project id comes from the already converted AI pjId column of this entity
                // row.
                long pjId = entity.getData(ddTable.getName()).getLong(entityInd, pjIdAi);
                if (pjId != 0){
                    // The cost tree table is the default and is swapped for the price tree table
                    // only for the pricepjId column.
                    String tableName = PjmStaticVar.TreeConfig.TreeType.Cost.getTable();
                    if (colName.equals(pricepjIdAi)){
                        tableName = PjmStaticVar.TreeConfig.TreeType.Price.getTable();
                    }
                    // For example, project 15 and cell "1.2" look up the node whose hId is 15 and
                    // whose levelNo is "1.2" in the chosen tree table.
                    query.setQuery(StrUtil.genSqlStrObjects(
                            "select id from "+tableName+" where hId = ? and levelNo = ?"
                            , new Object[]{pjId, valueStr}));
                    SqlTable myTable = CawDs.getSqlResult(query);
                if (SHOUtil.hasData(myTable)){
                    // The first result row's id becomes the cell value; with no match, execution
                    // continues to the superclass conversion.
                    return myTable.getLong(1, "id");
                }
            }
        }
        }
        return super.convertValue(ddTable, ddColumn, fieldDataType, value, entity, codeValue, entityInd, execel_row);
    }
}
