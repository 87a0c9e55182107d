/*
 * Overloaded search entry points that return a SqlTable for a module. Callers narrow the result by
 * business entity, record id, field list, formatted conditions, a code-name map, sorting, paging
 * or a raw condition string. Most longer overloads repeat a shorter one's parameters and add a
 * single option, often the trailing isAll flag. Callers pick the shortest overload that carries
 * the options they need.
 */
package com.zaldator.erp.core.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.FormatSort;

import java.util.List;
import java.util.Map;

public interface MacSearchLocal {

    SqlTable searchData(Long beId, String module);

    SqlTable searchData(Long beId, String module, boolean isAll);

    SqlTable searchData(Long beId, String module, Long id);

    SqlTable searchData(Long beId, String module, Long id, boolean isAll);

    SqlTable searchData(Long beId, String module, Long id, List<String> fields);

    SqlTable searchData(Long beId, String module, Long id, List<String> fields, boolean isAll);

    SqlTable searchData(Long beId, String module, List<String> fields, List<FormatCond> conds);

    SqlTable searchData(Long beId, String module, List<String> fields, List<FormatCond> conds, boolean isAll);

    /**
     * The code-, id- and condition-based variants below take no business entity id, only the
     * module name.
     */
    SqlTable searchDataByCode(String module, String code);

    SqlTable searchDataById(String module, Long id);

    SqlTable searchDataByCond(String module, String condition);

    /**
     * Takes the same arguments as the two-argument condition search, plus an int max.
     */
    SqlTable searchDataByCond(String module, String condition, int max);

    SqlTable searchData( Long beId, String module, List<String> fields, List<FormatCond> conds, Map<String, Object> codeNameMap);

    SqlTable searchData(Long beId, String module, List<String> fields, List<FormatCond> conds, Map<String, Object> codeNameMap, boolean isAll);

    /**
     * Adds sorts and an isPaging flag to the code-name-map overloads above.
     */
    SqlTable searchData(Long beId, String module, List<String> fields, List<FormatCond> conds, Map<String, Object> codeNameMap, List<FormatSort> sorts, boolean isPaging, boolean isAll);

    /**
     * Widest overload: it adds isSqlSortField to the sort and paging options of the overload
     * above.
     */
    SqlTable searchData(Long beId, String module, List<String> fields, List<FormatCond> conds, Map<String, Object> codeNameMap, List<FormatSort> sorts, boolean isPaging, boolean isAll, boolean isSqlSortField);
}
