/*
 * Prepares and validates a tax report generation setting before it is saved, through four
 * before-save checks. Each check receives the same save parameter and edits its entity tables in
 * place. Two of them tidy the detail table taxrepgensettingt and its linked sub footer rows, one
 * rejects a second setting with the same section order, and one reorders the detail rows and
 * renumbers them. Only beforeSaveCheck can return a message; the other three always return null.
 */
package com.zaldator.erp.sggst.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.sggst.share.message.TaxRepGenSettingError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaxRepGenSettingChecker {

    //checkEmptyRec
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkEmptyRec(SeSaveParam param) {
        CheckMsg msg = null;

        // The delete adapter below walks this table with a condition that holds for a field row
        // whose fieldName and hfField are both blank, or for a udfString row whose udfString is
        // blank. Rows of any other component never match.
        SqlTable settingt = param.getSqlEntity().getData("taxrepgensettingt");
        // remove empty field / udfString rows
        ITableDelete delete = new TableDeleteAdapter(settingt) {
            @Override
            public boolean condition() {
                return (src.getString(srcRow, "component" ).equals("field") && src.getString(srcRow, "fieldName" ).equals("") && src.getString(srcRow, "hfField" ).equals("") )
                        || (src.getString(srcRow, "component" ).equals("udfString") && src.getString(srcRow, "udfString" ).equals("")) ;
            }
        };
        // Runs the adapter over settingt in place. The method then returns null whatever was
        // matched, so this check never blocks the save.
        delete.action();

        return null;
    }

    //genLinkKey
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg genLinkKey(SeSaveParam param) {
        SqlTable settingt = param.getSqlEntity().getData("taxrepgensettingt");
        SqlTable datamap = param.getSqlEntity().getData("taxrepgendatamap");
        SqlTable datasubfooter = param.getSqlEntity().getData("taxrepgendatasubfooter");
        //import save
        if (param.getJsonParam().getBooleanValue("import_check") || param.getJsonParam().getBooleanValue("import_save")) {
            for (int i : settingt) {
                String curLk = settingt.getString(i, "linkKey");
                if (StringLib.isNotEmpty(curLk)) {
                    settingt.setValue(i, "linkKey", StringLib.padl(curLk, 6, ' '));
                }
            }
            // pad footerKey of data map
            for (int i : datamap) {
                String curFk = datamap.getString(i, "footerKey");
                if (StringLib.isNotEmpty(curFk)) {
                    datamap.setValue(i, "footerKey", StringLib.padl(curFk, 6, ' '));
                }
            }
            // pad linkKey / footerKey of sub footer
            for (int i : datasubfooter) {
                String curLk = datasubfooter.getString(i, "linkKey");
                if (StringLib.isNotEmpty(curLk)) {
                    datasubfooter.setValue(i, "linkKey", StringLib.padl(curLk, 6, ' '));
                }
                String curFk = datasubfooter.getString(i, "footerKey");
                if (StringLib.isNotEmpty(curFk)) {
                    datasubfooter.setValue(i, "footerKey", StringLib.padl(curFk, 6, ' '));
                }
            }
        }


        // delete sub footer rows without a matching linkKey or fsOption
        TableStaticIndexAdapter linkIndex = new TableStaticIndexAdapter(settingt) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "linkKey");
            }
        };
        linkIndex.action();
        ITableDelete delete = new TableDeleteAdapter(datasubfooter) {
            @Override
            public boolean condition() {
                // A negative seek result is taken to mean no settings row carries that linkKey.
                // Such rows are matched for deletion, and so are rows with a blank fsOption.
                return linkIndex.seek(src.getString(srcRow, "linkKey")) < 0 || src.getString(srcRow, "fsOption").equals("");
            }
        };
        delete.action();

        // generate linkKey for field rows that have none
        for (int i : settingt) {
            if (settingt.getString(i, "component").equals("field") && !settingt.getString(i, "fieldName").equals("") && settingt.getString(i, "linkKey").equals("")) {
                MacUtil.genSubFooterkey(i, settingt, "linkKey");
            }
        }

        return null;
    }

    //beforeSaveCheck - sectionOrder check
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 400)
    public CheckMsg beforeSaveCheck(SeSaveParam param) {
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        // All four filter values come from row 1 of the main table. Each single quote in
        // fileFormat is doubled so that it stays inside the SQL string literal.
        String fileFormat = mainData.getString(1, "fileFormat");

        StringBuilder sb = new StringBuilder();
        sb.append("select a.id from taxrepgensetting a");
        sb.append(" where a.taxRepTypeId = "+mainData.getLong(1, "taxRepTypeId"));
        sb.append(" and a.fileFormat = '"+(fileFormat == null ? null : fileFormat.replace("'", "''"))+"'");
        sb.append(" and a.sectionOrder = "+mainData.getInteger(1, "sectionOrder"));
        sb.append(" and a.beId = "+mainData.getLong(1, "beId"));
        // Excluding id 0 and the entity's own id lets an existing setting be saved again without
        // matching itself. Example: saving id 42 with sectionOrder 3 fails only if another setting
        // with the same taxRepTypeId, fileFormat and beId also has sectionOrder 3.
        sb.append(" and a.id != 0 and a.id != "+param.getEntityId());
        SqlTable chkRec = CawDs.getResult(sb.toString());

        // A null or empty result leaves msg null, and the save goes on.
        if(chkRec != null && chkRec.size() > 0){
            msg = CheckMsgLib.createMsg(TaxRepGenSettingError.DUP_SECTION_ORDER);
        }

        return msg;
    }

    //resetValue - renumber itemNo by fieldOrder
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 600)
    public CheckMsg resetValue(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable settingt = entity.getData("taxrepgensettingt");

        List<SortField> sortFields = new ArrayList<>();
        SortField sortField = new SortField();
        sortField.setFieldName("fieldOrder");
        sortField.setAscending(true);
        sortFields.add(sortField);
        // Sorting ascending by fieldOrder first makes itemNo follow field order. Example: rows
        // with fieldOrder 30, 10, 20 become 10, 20, 30 and get itemNo 1, 2, 3, each passed through
        // padl with width 6 and a space.
        SqlTableLib.sort(sortFields, settingt);

        for (int i = 1; i <= settingt.size(); i++) {
            settingt.setValue(i, "itemNo", StringLib.padl(i + "", 6, ' '));
        }

        return null;
    }



}
