package com.zaldator.core.ejb.eao.bean.search;

import com.zaldator.core.share.lib.AccessLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdFk;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.Format;
import com.zaldator.core.share.meta.search.FormatCol;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.FormatSort;
import com.zaldator.core.share.meta.search.Relation;
import com.zaldator.core.share.meta.search.StInfo;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Makes the SQL of a lookup from the search's definition: the searched table (its st's table,
 * under the st's name) and the tables its column paths reach ("st.fk.target.col", joined through
 * the st's relations), the columns of its format and the caller's extra fields, and the
 * conditions of the definition (defCond, bindConds, the format's), of the caller and of the access lists of the
 * search's access module (AccessLib.getAccessCond, unless the caller skips checkAccess). A result has
 * id, code and desc, each also as st_id, st_code, st_desc, and each other column under its name
 * (a joined one as fk_col).
 */
@Stateless(name = "GenSearchSqlEJB")
@Local(GenSearchSql.class)
public class GenSearchSqlEJB implements GenSearchSql {

    private static final Pattern PATH = Pattern.compile("#([A-Za-z_][\\w.]*)#");
    /** "a.hId": the searched table's column in a condition that names no table "a" of its own. */
    private static final Pattern OWN_A = Pattern.compile("(?i)\\b(from|join)\\s+[`\\w]+\\s+(as\\s+)?a\\b");
    private static final Pattern A_COL = Pattern.compile("(?<![\\w.`'])a\\.(?=[`\\w])");

    @Override
    public SearchSqlInfo getLookupSql(StSearchInfo info, StParameter param) {
        Query query = new Query(info);
        Set<String> columns = new LinkedHashSet<>();
        query.select("id", "id", columns);
        if (!param.isIdField_only()) {
            // the id alone is a sub-select of ids (getSelectSql): "... in (select ...)"
            query.select("id", "st_id", columns);
            for (String name : new String[]{"code", "desc"}) {
                if (query.hasColumn(name)) {
                    query.select(name, name, columns);
                    query.select(name, "st_" + name, columns);
                }
            }
            if (query.hasColumn("desc")) {
                // the description in the user's language, which the callers read before desc: the description itself
                query.select("desc", "desc__lang", columns);
            }
            Format format = param.getFormat() != null ? param.getFormat() : info.getUdfSysFormat();
            if (format != null) {
                for (FormatCol col : format.getCols()) {
                    query.select(col.getColName(), null, columns);
                }
            }
            for (String field : param.getExtraFields()) {
                // a column of the searched table that it does not hold (its i18nField, say) is not asked for
                if (field.contains(".") || query.hasColumn(field)) {
                    query.select(field, null, columns);
                }
            }
        }
        String where = query.where(param);
        String orderBy = query.orderBy(param.getFormat() != null ? param.getFormat() : info.getUdfSysFormat());
        StringBuilder sql = new StringBuilder("select ").append(query.selectList).append(" from ").append(query.from())
                .append(" where ").append(where);
        if (!param.isIdField_only()) {
            sql.append(" order by ").append(orderBy);
            if (param.getEndRow() > 0) {
                int start = Math.max(1, param.getStartRow());
                sql.append(" limit ").append(Math.max(0, param.getEndRow() - start + 1)).append(" offset ").append(start - 1);
            }
        }
        SearchSqlInfo sqlInfo = new SearchSqlInfo();
        sqlInfo.setSearchSql(sql.toString());
        sqlInfo.setCountSql("select count(*) as totalRows from " + query.from() + " where " + where);
        return sqlInfo;
    }

    @Override
    public String getManyBeSql(StSearchInfo info, StParameter param, Collection<Long> beIds) {
        Query query = new Query(info);
        StringBuilder sql = new StringBuilder("select ").append(query.column("id")).append(" as id");
        if (query.hasColumn("beId")) {
            sql.append(", ").append(query.column("beId")).append(" as beId");
        }
        String where = query.where(param);
        sql.append(" from ").append(query.from()).append(" where ").append(where);
        if (query.hasColumn("beId") && beIds != null && !beIds.isEmpty()) {
            sql.append(" and ").append(query.column("beId")).append(" in (0");
            for (Long beId : beIds) {
                sql.append(", ").append(beId == null ? 0 : beId);
            }
            sql.append(")");
        }
        return sql.toString();
    }

    /** The tables, columns and conditions of one search's SQL. */
    private static class Query {

        final StSearchInfo info;
        final String srcSt;
        /** The searched table: the search's own ("allextt" reads extt under st "a"), else its st's. */
        final String srcTableName;
        final DdTable srcTable;
        final Map<String, String> aliases = new LinkedHashMap<>();
        final StringBuilder selectList = new StringBuilder();
        final List<String> selectedPaths = new ArrayList<>();

        Query(StSearchInfo info) {
            this.info = info;
            this.srcSt = info.getSrcSt();
            this.srcTableName = info.getTable() == null || info.getTable().isEmpty() ? tableOf(srcSt) : info.getTable();
            this.srcTable = CawGlobal.getDDTable(srcTableName);
            aliases.put(srcSt, srcSt);
            // a path may begin with the search's own name ("staffInfo.dept.dept.id"): the searched table
            aliases.putIfAbsent(info.getName(), srcSt);
            // or with its table's name ("t.hId.maint.status" of allt, whose st "a" is table t)
            aliases.putIfAbsent(srcTableName, srcSt);
            for (Map.Entry<String, String> e : info.getTableAlias().entrySet()) {
                aliases.putIfAbsent(e.getKey(), e.getValue());
            }
        }

        static String tableOf(String st) {
            StInfo stInfo = CawGlobal.getStInfo(st);
            if (stInfo == null && st.matches("table[A-Z]\\w*")) {
                // "bjm.id.tableBjmt.chaccId": table<Name> in a path is the table of st name
                return tableOf(Character.toLowerCase(st.charAt(5)) + st.substring(6));
            }
            return stInfo == null || stInfo.getTable() == null || stInfo.getTable().isEmpty() ? st : stInfo.getTable();
        }

        boolean hasColumn(String name) {
            return srcTable == null || srcTable.getColumn().containsKey(name);
        }

        /** The SQL of a column path: "col" and "st.col" of the searched table, or "st.fk.target.col". */
        String column(String path) {
            String[] parts = path.split("\\.");
            if (parts.length == 1) {
                return srcSt + ".`" + parts[0] + "`";
            }
            String table = path.substring(0, path.lastIndexOf('.'));
            String alias = parts.length == 2 && !aliases.containsKey(table) ? srcSt : alias(table);
            return alias + ".`" + parts[parts.length - 1] + "`";
        }

        /** The result name of a column path: its column, or the whole path for a joined table's column. */
        static String name(String path) {
            String[] parts = path.split("\\.");
            return parts.length < 4 ? parts[parts.length - 1] : path;
        }

        String alias(String tablePath) {
            String[] parts = tablePath.split("\\.");
            // or with the name of another search of the same table ("coreSearchAttSet.id.attSetFooter" of search attSet)
            StSearchInfo head = aliases.containsKey(parts[0]) ? null : CawGlobal.getSearchInfoNoInit(parts[0]);
            if (head != null && srcSt.equals(head.getSrcSt())) {
                aliases.put(parts[0], srcSt);
            }
            String alias = aliases.get(tablePath);
            if (alias == null && parts.length >= 5) {
                // the table the path passes through is joined first
                alias(tablePath.substring(0, tablePath.lastIndexOf('.', tablePath.lastIndexOf('.') - 1)));
            }
            if (alias == null) {
                alias = "t" + aliases.size();
                aliases.put(tablePath, alias);
            }
            return alias;
        }

        void select(String path, String as, Set<String> columns) {
            String name = as != null ? as : name(path);
            if (columns.add(name)) {
                selectedPaths.add(path);
                selectList.append(selectList.length() == 0 ? "" : ", ").append(column(path))
                        .append(" as `").append(name).append('`');
            }
        }

        /** The searched table and a left join for each table path that the columns and conditions reach. */
        String from() {
            StringBuilder from = new StringBuilder(srcTableName).append(' ').append(srcSt);
            for (Map.Entry<String, String> e : new ArrayList<>(aliases.entrySet())) {
                String[] parts = e.getKey().split("\\.");
                if (parts.length < 3) {
                    continue;
                }
                String parentPath = e.getKey().substring(0, e.getKey().lastIndexOf('.', e.getKey().lastIndexOf('.') - 1));
                String parentSt = parentPath.equals(info.getName()) ? srcSt : parentPath.substring(parentPath.lastIndexOf('.') + 1);
                String fk = parts[parts.length - 2];
                String target = parts[parts.length - 1];
                StInfo parentInfo = CawGlobal.getStInfo(parentSt);
                Relation relation = parentInfo == null ? null : parentInfo.getRelation(fk);
                String tarCol = relation == null ? "id" : relation.getTarCol();
                // "cus.id.cusacc", "sot.proId.proco": a record's id (its own, or the one a column holds) reaches
                // the rows of the record's own tables, through their hId
                String parentTableName = srcSt.equals(aliases.get(parentPath)) ? srcTableName : tableOf(parentSt);
                DdTable parentTable = CawGlobal.getDDTable(parentTableName);
                DdFk fkDef = parentTable == null ? null : parentTable.getFk().get("fk_" + fk);
                String fkTable = "id".equals(fk) ? parentTableName : fkDef == null ? null : fkDef.getRefTable();
                DdTable targetTable = CawGlobal.getDDTable(tableOf(target));
                if (relation == null && fkTable != null && !fkTable.equals(tableOf(target)) && targetTable != null
                        && targetTable.getColumn().containsKey("hId")) {
                    tarCol = "hId";
                }
                String parentAlias = parentPath.equals(srcSt) ? srcSt : aliases.get(parentPath);
                from.append(" left join ").append(tableOf(target)).append(' ').append(e.getValue())
                        .append(" on ").append(e.getValue()).append(".`").append(tarCol).append("` = ")
                        .append(parentAlias).append(".`").append(fk).append('`');
            }
            return from.toString();
        }

        String where(StParameter param) {
            StringBuilder where = new StringBuilder("1 = 1");
            if (info.getDefCond() != null && !info.getDefCond().trim().isEmpty()) {
                // a start hook chains its condition on to the definition's with "and" (crmtrdg's StSearchHandler)
                where.append(" and (").append(paths(info.getDefCond().trim().replaceFirst("^(?i)and\\s", ""))).append(")");
            }
            List<FormatCond> conds = new ArrayList<>();
            if (!param.isBindCondSkip()) {
                conds.addAll(info.getBindConds());
                conds.addAll(param.getApBindConds());
            }
            Format format = info.getUdfSysFormat();
            if (!param.isFormatCondSkip() && format != null) {
                conds.addAll(format.getConds());
            }
            conds.addAll(param.getAppendConds());
            conds.addAll(param.getUserConds());
            if (!conds.isEmpty()) {
                where.append(" and (1 = 1");
                for (FormatCond cond : conds) {
                    appendCond(where, cond);
                }
                where.append(")");
            }
            String quick = param.getQuickSearchStr();
            if (quick != null && !quick.trim().isEmpty()) {
                String like = "'%" + StringLib.replaceSqlStr(quick.trim().toUpperCase()) + "%'";
                List<String> fields = new ArrayList<>();
                for (String name : new String[]{"code", "desc"}) {
                    if (srcTable != null && srcTable.getColumn().containsKey(name)) {
                        fields.add("upper(" + column(name) + ") like " + like);
                    }
                }
                // a searched table without code and desc (the reference codes' views) is searched in
                // the text columns of its own that the search shows
                if (fields.isEmpty() && format != null) {
                    for (FormatCol shown : format.getCols()) {
                        if (shown.getColName().split("\\.").length <= 2 && typeOf(shown.getColName()) == String.class) {
                            fields.add("upper(" + column(shown.getColName()) + ") like " + like);
                        }
                    }
                }
                if (!fields.isEmpty()) {
                    where.append(" and (").append(String.join(" or ", fields)).append(")");
                }
            }
            if (param.isCheckExpired() && srcTable != null && srcTable.getColumn().containsKey("expired")) {
                where.append(" and ").append(column("expired")).append(" = 0");
            }
            if (param.getBeId() > 0 && srcTable != null && srcTable.getColumn().containsKey("beId")) {
                where.append(" and ").append(column("beId")).append(" in (0, ").append(param.getBeId()).append(")");
            }
            String accessField = !info.getAccessField().isEmpty() && hasColumn(info.getAccessField()) ? info.getAccessField() : "id";
            String access = param.isCheckAccess() ? AccessLib.getAccessCond(info.getAccessModule(), column(accessField)) : "";
            if (!access.isEmpty()) {
                // the records that their access lists close to the user (by the search's access field, else its own id) are not found
                where.append(" and ").append(access);
            }
            return where.toString();
        }

        /** One condition: "and|or (... field operator value ...)"; a condString is SQL as written, kept whole in parentheses. */
        void appendCond(StringBuilder where, FormatCond cond) {
            String andOr = cond.getAndOr() == null || cond.getAndOr().trim().isEmpty() ? "and" : cond.getAndOr().trim();
            where.append(' ').append(andOr).append(' ').append(nz(cond.getLeftBrackets()));
            if (cond.getCondString() != null && !cond.getCondString().trim().isEmpty()
                    && (cond.getLeftField() == null || cond.getLeftField().isEmpty())) {
                // a condition written to follow the others may begin with its own "and" (TradeBeanUtil.setLocParameter)
                String text = cond.getCondString().trim().replaceFirst("^(?i)and\\s", "");
                where.append('(').append(paths(OWN_A.matcher(text).find() ? text
                        : A_COL.matcher(text).replaceAll(Matcher.quoteReplacement(srcSt + ".")))).append(')');
            } else {
                String op = cond.getOperator() == null || cond.getOperator().trim().isEmpty()
                        ? "=" : cond.getOperator().trim().toLowerCase();
                String value = cond.getRightFieldA() != null && !cond.getRightFieldA().isEmpty()
                        ? cond.getRightFieldA() : nz(cond.getRightField());
                // a number as the left field is itself ("1" = "2": no rows)
                where.append(cond.getLeftField().matches("\\d+") ? cond.getLeftField() : column(cond.getLeftField()))
                        .append(' ').append(op).append(' ')
                        .append(value(cond.getLeftField(), op, value));
            }
            where.append(nz(cond.getRightBrackets()));
        }

        /** The SQL of a condition's value: a list in brackets for in, a quoted text, or a number or flag as the column's type wants. */
        String value(String path, String op, String value) {
            if (op.endsWith("in")) {
                return "(" + (value.trim().isEmpty() ? "''" : value) + ")";
            }
            if (op.endsWith("like")) {
                String v = value.startsWith("%") || value.endsWith("%") ? value : "%" + value + "%";
                return "'" + StringLib.replaceSqlStr(v.toUpperCase()) + "'";
            }
            Class<?> type = typeOf(path);
            if (type != null && Number.class.isAssignableFrom(type) && value.trim().matches("-?\\d+(\\.\\d+)?")) {
                return value.trim();
            }
            if (type == Boolean.class) {
                return "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()) ? "1" : "0";
            }
            return "'" + StringLib.replaceSqlStr(value) + "'";
        }

        Class<?> typeOf(String path) {
            String[] parts = path.split("\\.");
            DdTable table = parts.length < 4 ? srcTable : CawGlobal.getDDTable(tableOf(parts[parts.length - 2]));
            DdColumn col = table == null ? null : table.getColumn().get(parts[parts.length - 1]);
            return col == null ? null : col.getValueClass();
        }

        /** Text with "#path#" placeholders, each replaced by its table's alias. */
        String paths(String text) {
            Matcher m = PATH.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1).equals(srcSt) ? srcSt : alias(m.group(1))));
            }
            m.appendTail(sb);
            return sb.toString();
        }

        String orderBy(Format format) {
            List<String> sorts = new ArrayList<>();
            if (format != null) {
                for (FormatSort sort : format.getSorts()) {
                    // a name that the searched table lacks: the selected column of that name (a joined table's), else none
                    String path = sort.getColName();
                    if (path.indexOf('.') < 0 && !hasColumn(path)) {
                        path = selectedPaths.stream().filter(p -> p.endsWith("." + sort.getColName())).findFirst().orElse(null);
                        if (path == null) {
                            continue;
                        }
                    }
                    sorts.add(column(path) + (sort.isAscending() ? "" : " desc"));
                }
            }
            sorts.add(column("id"));
            return String.join(", ", sorts);
        }

        static String nz(Object value) {
            return value == null ? "" : value.toString();
        }
    }
}
