package com.zaldator.core.share.meta.search;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterCriteria;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

/**
 * Lookups: running a search (through the program's SearchEJB), the records it finds as
 * id/code/description (cached per search), the fields a search can be filtered on, and filters
 * turned into search conditions.
 */
public class StLookupLib {

    private static final String DTO_CACHE = "stLookupDtoCache";

    /** Runs the search the parameter asks for. */
    public static SearchResult getStResult(StParameter param) {
        return searchEJB().searchData(param);
    }

    private static SearchLocal searchEJB() {
        try {
            return JNDILocator.getInstance().lookupEJB("SearchEJB", SearchLocal.class);
        } catch (NamingException e) {
            throw new IllegalStateException("SearchEJB is not available", e);
        }
    }

    /** The language of the current user, or the program's default one. */
    public static String getCacheLang() {
        UserDto user = CawContext.getUser();
        if (user != null && user.getLang() != null && !user.getLang().isEmpty()) {
            return user.getLang();
        }
        return MessLib.getMessInfo().getDefLangKey();
    }

    /** The table a search slave fills: id, code and description, each also as st_ column. */
    public static SqlTable createEmptyLookupTable() {
        SqlTable table = new SqlTable();
        table.addField(new SqlTableField("id", Long.class));
        table.addField(new SqlTableField("st_id", Long.class));
        table.addField(new SqlTableField("code", String.class));
        table.addField(new SqlTableField("st_code", String.class));
        table.addField(new SqlTableField("desc", String.class));
        table.addField(new SqlTableField("st_desc", String.class));
        return table;
    }

    /** The rows to show, 1-based and inclusive, of a result of size rows: all of them when the parameter asks for no end. */
    public static int[] getStartEndRow(StParameter param, int size) {
        int start = Math.max(1, param.getStartRow());
        int end = param.getEndRow() <= 0 ? size : Math.min(param.getEndRow(), size);
        return new int[] {start, end};
    }

    /** The columns the search shows: the user's own layout when there is one, else the defined one. */
    public static Format getSysFormat(StSearchInfo info, long userId) {
        return info.getUdfSysFormat();
    }

    // ---- filters

    /** The conditions of a filter, nested groups in brackets, joined as each group says. */
    public static List<FormatCond> filter2Cond(FilterGroupDto filter) {
        List<FormatCond> conds = new ArrayList<>();
        if (filter != null) {
            addGroup(conds, filter, "and");
        }
        return conds;
    }

    private static void addGroup(List<FormatCond> conds, FilterGroupDto group, String andOr) {
        String join = group.getMode() == null ? "and" : group.getMode().name();
        int first = conds.size();
        for (FilterCriteria criteria : group.getCriterias()) {
            String thisAndOr = conds.size() == first ? andOr : join;
            if (criteria instanceof FilterGroupDto) {
                addGroup(conds, (FilterGroupDto) criteria, thisAndOr);
            } else if (criteria instanceof FilterCriteriaDto && !isBlank((FilterCriteriaDto) criteria)) {
                conds.add(toCond((FilterCriteriaDto) criteria, thisAndOr));
            }
        }
        if (conds.size() - first > 1) {
            FormatCond open = conds.get(first);
            open.setLeftBrackets("(" + open.getLeftBrackets());
            FormatCond close = conds.get(conds.size() - 1);
            close.setRightBrackets(close.getRightBrackets() + ")");
        }
    }

    /** A criterion the user has not filled yet (no field, or no value to compare with, or an empty list): it filters nothing. */
    private static boolean isBlank(FilterCriteriaDto criteria) {
        Object value = criteria.getValue();
        return criteria.getField() == null || criteria.getField().isEmpty() || value == null
                || (value instanceof String && ((String) value).isEmpty())
                || (value.getClass().isArray() && Array.getLength(value) == 0)
                || (value instanceof Collection && ((Collection<?>) value).isEmpty());
    }

    private static FormatCond toCond(FilterCriteriaDto criteria, String andOr) {
        FormatCond cond = new FormatCond();
        cond.setAndOr(andOr);
        cond.setLeftField(criteria.getField());
        Operators op = criteria.getOperator() == null ? Operators.EQUAL : criteria.getOperator();
        cond.setOperator(op.getValue());
        Object value = criteria.getValue();
        if (op == Operators.IN || op == Operators.NOTIN) {
            cond.setRightField(sqlList(value));
        } else {
            cond.setRightField(value == null ? "" : value instanceof Date ? new java.sql.Timestamp(((Date) value).getTime()).toString() : value.toString());
        }
        return cond;
    }

    /** The values of an array, a collection or a comma-separated text as a SQL list: numbers as they are, texts quoted. */
    private static String sqlList(Object value) {
        List<Object> values = new ArrayList<>();
        if (value == null) {
            return "''";
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else {
            Collections.addAll(values, (Object[]) value.toString().split(","));
        }
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            String s = String.valueOf(v).trim();
            if (v instanceof Number || s.matches("-?\\d+(\\.\\d+)?")) {
                sb.append(s);
            } else {
                sb.append("'").append(StringLib.replaceSqlStr(s)).append("'");
            }
        }
        return sb.length() == 0 ? "''" : sb.toString();
    }

    // ---- filter fields

    /** The fields a search can be filtered on: the columns of the table it reads and the code and description of each record its lookup columns point at. */
    public static SearchFormatSrc getFormatSrc(String searchName) {
        SearchFormatSrc src = new SearchFormatSrc();
        StSearchInfo info = CawGlobal.getSearchInfo(searchName);
        if (info != null) {
            StInfo st = CawGlobal.getStInfo(info.getSrcSt());
            addFields(src.getCondFields(), info.getSrcSt(), st == null ? info.getSrcSt() : st.getTable(), "");
        }
        return src;
    }

    /** The fields of the main footer of a search's (or module's) records. */
    public static List<SearchField> getFooterCondFields(String name) {
        List<SearchField> fields = new ArrayList<>();
        StSearchInfo info = CawGlobal.getSearchInfo(name);
        Module module = CawGlobal.getModule(info != null && !info.getAccessModule().isEmpty() ? info.getAccessModule() : name);
        if (module != null && module.getParam().containsKey("mainFooter")) {
            String footer = module.getParam().get("mainFooter");
            addFields(fields, footer, footer, "");
        }
        return fields;
    }

    private static void addFields(List<SearchField> fields, String path, String tableName, String parent) {
        DdTable table = CawGlobal.getDDTable(tableName);
        if (table == null) {
            return;
        }
        for (DdColumn col : table.getColumn().values()) {
            if (col.isSkipLookup()) {
                continue;
            }
            SearchField field = new SearchField();
            field.setKey(path + "." + col.getName());
            field.setParentKey(parent);
            field.setMess(col.getMess());
            field.setPattern(col.getDefPattern());
            fields.add(field);
            CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
            StSearchInfo target = pattern instanceof LookupPattern ? CawGlobal.getSearchInfoNoInit(pattern.getCode()) : null;
            if (parent.isEmpty() && target != null) {
                field.setFolder(true);
                String targetPath = field.getKey() + "." + target.getSrcSt();
                StInfo st = CawGlobal.getStInfo(target.getSrcSt());
                DdTable targetTable = CawGlobal.getDDTable(st == null ? target.getSrcSt() : st.getTable());
                for (String name : new String[] {"code", "desc"}) {
                    DdColumn targetCol = targetTable == null ? null : targetTable.getColumn().get(name);
                    if (targetCol != null) {
                        SearchField sub = new SearchField();
                        sub.setKey(targetPath + "." + name);
                        sub.setParentKey(field.getKey());
                        sub.setMess("#" + col.getMess() + "# #" + targetCol.getMess() + "#");
                        sub.setPattern(targetCol.getDefPattern());
                        fields.add(sub);
                    }
                }
            }
        }
    }

    // ---- records as lookups show them

    /**
     * The records a search finds under the conditions, by id (with an empty desc where the searched table has none), as
     * the screen of the menu (the user screen's "user") looks them up.
     */
    public static Map<Long, StLookupDto> getSearchDto(String searchName, List<FormatCond> conds, long beId, String menu,
            boolean checkAccess) {
        return getSearchDto(searchName, conds, beId, menu, checkAccess, true);
    }

    /** As getSearchDto, with expired records too unless checkExpired. */
    public static Map<Long, StLookupDto> getSearchDto(String searchName, List<FormatCond> conds, long beId, String menu,
            boolean checkAccess, boolean checkExpired) {
        StParameter param = new StParameter();
        param.setStSearch(searchName);
        param.setCheckExpired(checkExpired);
        param.setBeId(beId);
        param.setCheckAccess(checkAccess);
        if (menu != null) {
            param.setMenu(menu);
        }
        if (conds != null) {
            param.getAppendConds().addAll(conds);
        }
        Map<Long, StLookupDto> dtos = new LinkedHashMap<>();
        SearchResult result = getStResult(param);
        SqlTable table = result == null ? null : result.getResultTable();
        if (table == null) {
            return dtos;
        }
        for (int row = 1; row <= table.size(); row++) {
            StLookupDto dto = new StLookupDto();
            dto.setId(table.getLong(row, "id"));
            dto.setCode(table.isFieldExist("st_code") ? table.getValueStr(row, "st_code")
                    : table.isFieldExist("code") ? table.getValueStr(row, "code") : "");
            dto.setDesc(table.isFieldExist("st_desc") ? table.getValueStr(row, "st_desc")
                    : table.isFieldExist("desc") ? table.getValueStr(row, "desc") : "");
            dtos.put(dto.getId(), dto);
        }
        return dtos;
    }

    /** Caches the records of each search that the ids name, in one search per search name. */
    public static void fillCacheDto(Map<String, Set<Long>> idsBySearch) {
        for (Map.Entry<String, Set<Long>> e : idsBySearch.entrySet()) {
            fillCacheDto(e.getKey(), e.getValue());
        }
    }

    /** Caches the records of the search that the ids name, finding those not cached yet. */
    public static void fillCacheDto(String searchName, Collection<Long> ids) {
        StringBuilder missing = new StringBuilder();
        for (Long id : ids) {
            if (id != null && id != 0 && CawCache.getObject(DTO_CACHE, key(searchName, id)) == null) {
                missing.append(missing.length() > 0 ? "," : "").append(id);
            }
        }
        if (missing.length() == 0) {
            return;
        }
        StSearchInfo info = CawGlobal.getSearchInfo(searchName);
        if (info == null) {
            return;
        }
        FormatCond cond = new FormatCond();
        cond.setLeftField(info.getSrcSt() + "." + info.getStKey());
        cond.setOperator(SearchOperator.in.value());
        cond.setRightField(missing.toString());
        List<FormatCond> conds = new ArrayList<>();
        conds.add(cond);
        // a stored id names its record, an expired one too (a voided document's)
        for (StLookupDto dto : getSearchDto(searchName, conds, 0L, null, false, false).values()) {
            cacheDto(searchName, dto);
        }
    }

    /** The record of the search with the id; an empty one for id 0, null when the search finds none. */
    public static StLookupDto getDto(String searchName, long id) {
        if (id == 0) {
            return new StLookupDto();
        }
        StLookupDto dto = CawCache.getObject(DTO_CACHE, key(searchName, id));
        if (dto == null) {
            fillCacheDto(searchName, Collections.singletonList(id));
            dto = CawCache.getObject(DTO_CACHE, key(searchName, id));
        }
        return dto;
    }

    public static void cacheDto(String searchName, StLookupDto dto) {
        CawCache.putObject(DTO_CACHE, key(searchName, dto.getId()), dto);
    }

    /** Whether the record of the search is cached already (nothing is read). */
    public static boolean containsDto(String searchName, long id) {
        return CawCache.isCacheExist(DTO_CACHE) && CawCache.getObject(DTO_CACHE, key(searchName, id)) != null;
    }

    /** Forgets the cached record, after it was changed or deleted. */
    public static void removeDto(String searchName, long id) {
        if (CawCache.isCacheExist(DTO_CACHE)) {
            CawCache.remove(DTO_CACHE, key(searchName, id));
        }
    }

    private static String key(String searchName, long id) {
        return searchName + "^" + id;
    }
}
