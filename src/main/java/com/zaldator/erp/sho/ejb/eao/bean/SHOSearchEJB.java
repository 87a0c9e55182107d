/*
 * A stateless local bean for SearchUtil that runs read queries through CawDs. occupiedKeys
 * collects the key values of a table's existing rows. searchTableWithFields selects only the
 * dictionary-known columns of a table under a where condition from the caller, and returns the raw
 * SqlTable or null.
 */
package com.zaldator.erp.sho.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.erp.sho.share.interfaces.local.SearchUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name="ce01_xsho/SHOSearchEJB")
@Local(SearchUtil.class)
public class SHOSearchEJB implements SearchUtil{

    @Override
    //select the key fields from tarTable (optionally filtered by condition) and return one key per entry
    public List<String> occupiedKeys(String tarTable, String[] keyFields, String condition) {
        // The key fields are joined with commas into the select list. A non-empty condition is
        // prefixed with " and ", so it narrows the id != 0 filter instead of replacing it.
        String sql = StrUtil.genSqlStr("select ? from ? where id != 0 ? ;", new String[]{
                Arrays.stream(keyFields).collect(Collectors.joining(",")),
                tarTable,
                condition.equals("") ? "" : " and "+condition
        });
        SqlTable result =CawDs.getSqlResult(sql);
        // Each result row yields one key built from keyFields. With no rows an empty list is
        // returned, never null.
        if(SHOUtil.hasData(result)){
            return SHOUtil.asStream(result).map(rec-> SqlTableUtil.getKey(result,rec,keyFields)).collect(Collectors.toList());
        }
        return ListLib.newList();
    }
    @Override
    public SqlTable searchTableWithFields(String tableName, String cond, List<String> fields) {
        // Column names are checked against the data dictionary entry for tableName.
        DdTable table = CawGlobal.getDDTable(tableName);
        List<String> searchFields = ListLib.newList();
        Map<String, DdColumn> cols = table.getColumn();
        Set<String> set = cols.keySet();
        // Unknown fields are reported through SHOUtil.error and skipped, so the query uses only
        // the recognised fields, in the order given.
        for(String field : fields){
            if(set.contains(field)){
                searchFields.add(field); //only add fields whose are indicate in table
            }else{SHOUtil.error("cannot find fields "+field+"  in "+tableName);}
        }
        // Null is returned when no field is left, or when cond has a ';' anywhere but at its very
        // end: "a=1;" passes but "a=1;b=2" does not.
        if(!SHOUtil.hasData(searchFields)||(cond.contains(";")&&!cond.endsWith(";"))) return null;
        String sql= ("select "+ StrUtil.contactWitchComma(searchFields)+" from "+tableName+" where "+cond);
        if(!sql.equals("")){
            return CawDs.getSqlResult(sql);
        }
        return null;
    }
}
