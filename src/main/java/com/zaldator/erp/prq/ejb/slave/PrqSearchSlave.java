/*
 * Adjusts the search lookups "prqAvailSource", "multiprqpr" and "prqprfooter" through two hooks.
 * beforeDatalookup asks for extra columns, including paths that reach related flow type, staff,
 * department and header records. afterDatalookup then enriches only "prqAvailSource" results,
 * reading the module and footerTableName columns requested earlier, so it depends on the first
 * hook having run for the same search. Any other search type passes through both hooks unchanged.
 */
package com.zaldator.erp.prq.ejb.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_prq/PrqSearchSlave")
@Local(SearchSlave.class)
@SuppressWarnings("unused")
public class PrqSearchSlave extends SearchSlaveAdapter {

    /**
     * Adds six display columns to the result and fills them row by row from the global module and
     * data-dictionary metadata.
     */
    @Override
    public void afterDatalookup(SearchResult result, StParameter param) {
        if (param.getStSearch().equals("prqAvailSource")) {
            SqlTable myTable = result.getResultTable();

            // fields of name
            myTable.addField(new SqlTableField("module", String.class));
            myTable.addField(new SqlTableField("moduleName", String.class));
            myTable.addField(new SqlTableField("moduleMess", String.class));
            myTable.addField(new SqlTableField("table", String.class));
            myTable.addField(new SqlTableField("tableName", String.class));
            myTable.addField(new SqlTableField("tableMess", String.class));

            // Rows are numbered from 1, so the loop runs to size() inclusive; with an empty result
            // it does nothing.
            for (int i = 1; i <= myTable.size(); i++) {

                // The "module" cell is read as a key and then overwritten with module.getName().
                // If no module matches, the row keeps its original value and the three module
                // columns stay unset.
                Module module = CawGlobal.getModule(myTable.getValueStr(i, "module"));
                if (module != null) {
                    myTable.setValue(i, "module", module.getName());
                    // moduleName holds the translated text of the message key, and moduleMess
                    // keeps the key itself.
                    myTable.setValue(i, "moduleName", CawGlobal.getMess(module.getMess()));
                    myTable.setValue(i, "moduleMess", module.getMess());
                }

                // The footer table name requested in beforeDatalookup is used to look up the
                // dictionary table; the table columns are filled the same way as the module
                // columns, and only when that table is found.
                DdTable table = CawGlobal.getDDTable(myTable.getValueStr(i, "footerTableName"));
                if (table != null) {
                    myTable.setValue(i, "table", table.getName());
                    myTable.setValue(i, "tableName", CawGlobal.getMess(table.getMess()));
                    myTable.setValue(i, "tableMess", table.getMess());
                }
            }
        }
    }

    @Override
    public void beforeDatalookup(StParameter param) {
        String stSearch = param.getStSearch();
        // The module and footerTableName fields added here are the ones afterDatalookup reads
        // back.
        if (stSearch.equals("prqAvailSource")) {
            param.addExtraField("module");
            param.addExtraField("footerTableName");
            param.addExtraField("availEffType");
            param.addExtraField("dDateFieldName");
        } else if ("multiprqpr".equals(stSearch)) {
            param.addExtraField("code");
            param.addExtraField("flowTypeId");
            param.addExtraField("completed");
            param.addExtraField("staffId");
            param.addExtraField("cnDeptId");
            param.addExtraField("virDeptId");
            // Dotted paths of the form search.field.table.column pull the id, code and desc of the
            // linked record into the same result row.
            param.addExtraField(stSearch + ".flowTypeId.bsFLowType.id");
            param.addExtraField(stSearch + ".flowTypeId.bsFLowType.code");
            param.addExtraField(stSearch + ".flowTypeId.bsFLowType.desc");
            param.addExtraField(stSearch + ".staffId.staff.id");
            param.addExtraField(stSearch + ".staffId.staff.code");
            param.addExtraField(stSearch + ".staffId.staff.desc");
            param.addExtraField(stSearch + ".cnDeptId.dept.id");
            param.addExtraField(stSearch + ".cnDeptId.dept.code");
            param.addExtraField(stSearch + ".cnDeptId.dept.desc");
            param.addExtraField(stSearch + ".virDeptId.virdept.id");
            param.addExtraField(stSearch + ".virDeptId.virdept.code");
            param.addExtraField(stSearch + ".virDeptId.virdept.desc");
        } else if ("prqprfooter".equals(stSearch)) {
            param.addExtraField("proId");
            param.addExtraField("lot");
            param.addExtraField("hId");
            param.addExtraField("venId");
            param.addExtraField("unitId");
            param.addExtraField("completed");
            param.addExtraField(stSearch + ".unitId.price.id");
            param.addExtraField(stSearch + ".unitId.price.unitId.unit.code");
            // For "prqprfooter" this gives "prqpr", so the header paths become
            // prqprfooter.hId.multiprqpr.*.
            String multiStr = stSearch.substring(0, stSearch.indexOf("footer"));
            param.addExtraField(stSearch + ".hId.multi" + multiStr + ".id");
            param.addExtraField(stSearch + ".hId.multi" + multiStr + ".flowTypeId");
            param.addExtraField(stSearch + ".hId.multi" + multiStr + ".virDeptId");
        }

    }
}
