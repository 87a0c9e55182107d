/*
 * Finds udffield rows with a udfAT code whose suffix matches no atttype code and whose label key
 * is an attribute-type key, then rewrites each row's faceOption JSON and search type. The per-row
 * updates are gathered into one SQL batch that ends with a row_count() select, and the count read
 * from it is returned. When no rows match, nothing runs and 0 is returned.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;

public class AttTypeDelDataFix extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.Before_Db_StruFix;
    }

    @Override
    public int run() {
        final StringBuilder infoSb = new StringBuilder();
        // Example: a udffield with code 'udfATSIZE' is picked when atttype has no row with code
        // 'SIZE'.
        infoSb.append("  select * from udffield a where a.code like 'udfAT%' "
                + "and a.code not in ( select CONCAT('udfAT', b.code) from atttype b) "
                + "and a.labelMess like 'ce01_core.udfAttType_%'; ");

        final StringBuilder updateSb = new StringBuilder();
        int count = 0;

        final SqlTable udfFieldInfo = CawDs.getSqlResult(infoSb.toString());
        if(udfFieldInfo != null && udfFieldInfo.size() > 0){
            // SqlTable rows are addressed from 1 up to size().
            for(int i = 1; i <= udfFieldInfo.size(); i++){
                final long udfFieldId = udfFieldInfo.getLong(i, "id");
                final String udfFieldColType = udfFieldInfo.getString(i, "colType");

                // Rows with an id of 0 or less are skipped and produce no update.
                if(udfFieldId > 0){
                    String faceOptionTag = "";
                    // Both 'string' and 'String' map to inputText. Any colType not listed leaves
                    // the tag empty, so the JSON gets "tag":"".
                    if("string".equals(udfFieldColType) || "String".equals(udfFieldColType)){
                        faceOptionTag = "inputText";
                    } else if ("text".equals(udfFieldColType)) {
                        faceOptionTag = "inputTextarea";
                    } else if ("number".equals(udfFieldColType)) {
                        faceOptionTag = "inputNum";
                    } else if ("date".equals(udfFieldColType)) {
                        faceOptionTag = "inputDate";
                    } else if ("boolean".equals(udfFieldColType)) {
                        faceOptionTag = "inputCheck";
                    } else if ("lookup".equals(udfFieldColType)) {
                        faceOptionTag = "lookup";
                    } else if ("image".equals(udfFieldColType)) {
                        faceOptionTag = "inputImage";
                    }

                    // The JSON literal is wrapped in single quotes so it can be spliced straight
                    // into the SQL; only the tag changes from row to row.
                    final String newFaceOption = " '{\"namespace\":\"http://www.cloud-at-work.com\",\"tag\":\""
                            + faceOptionTag
                            + "\",\"attributes\":{\"style-label\":\"\",\"style\":\"\",\"style-input\":\"\",\"mess-info\":\"\",\"mess-label\":\"DEL THIS\",\"style-suffix\":\"\"}}' ";
                    updateSb.append(" update udffield set faceOption = " + newFaceOption);
                    // iRev is bumped with each change, and each statement ends with ';' so the
                    // batch runs as separate statements.
                    updateSb.append(", iRev = iRev + 1, stSearchType = 'attValue' where id = " + udfFieldId + " ; ");
                }
            }
        }

        if(updateSb != null && !StringLib.isEmpty(updateSb.toString())){
            // row_count() covers only the statement just before it, so count is the number of rows
            // changed by the last update in the batch.
            updateSb.append("select row_count() as ctn; ");
            final SqlTable chkTable = CawDs.getSqlResult(updateSb.toString());
            if(chkTable != null && chkTable.size() > 0)
                count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return count;
    }
}
