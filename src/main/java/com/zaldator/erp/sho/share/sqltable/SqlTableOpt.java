/*
 * Runs SQL-like operations over the in-memory table held by the base class. Query copies matching
 * rows into a new table, operation updates or removes rows in place, and aggregate groups matching
 * rows and reduces each group to one row. Each builder is an inner class bound to the enclosing
 * table, so every builder made from one table reads or changes that same table. An action walks
 * the rows, loads each row's field values into the builder's context, and lets the parser evaluate
 * the update, delete and where clauses against that context. Query and aggregate first get their
 * target table's fields from parseSelect and parseExtraFields.
 */
package com.zaldator.erp.sho.share.sqltable;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SortField;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.sqltable.opt.AggregateFieldable;
import com.zaldator.erp.sho.share.sqltable.opt.BaseBuilder;
import com.zaldator.erp.sho.share.sqltable.opt.Deleteable;
import com.zaldator.erp.sho.share.sqltable.opt.ExtraFieldsable;
import com.zaldator.erp.sho.share.sqltable.opt.Groupable;
import com.zaldator.erp.sho.share.sqltable.opt.Selectable;
import com.zaldator.erp.sho.share.sqltable.opt.Updateable;
import com.zaldator.erp.sho.share.sqltable.opt.Whereable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class SqlTableOpt extends SqlTableBase {

    private static final long serialVersionUID = 1L;

    private String clusterKey = "";
    private Map<String, Integer[]> nonclusterkeys = new HashMap<String, Integer[]>();

    public SqlTableOpt(SqlTable table) {
        super(table);
    }

    public SqlTableOpt() {
        super(new SqlTable());
    }

    public QueryBuilder query() {
        return new QueryBuilder();
    }

    public OptBuilder operation() {
        return new OptBuilder();
    }

    public AggregateBuilder aggregate() {
        return new AggregateBuilder();
    }

    public String getClusterKey() {return this.clusterKey;}

    public void setClusterKey(String key) {this.clusterKey = key;}

    public class QueryBuilder extends BaseBuilder
            implements Whereable<QueryBuilder>, Selectable<QueryBuilder>, ExtraFieldsable<QueryBuilder> {

        protected final Map<String, FieldType> extraFields = new HashMap<>();

        @Override
        public Map<String, FieldType> getExtraFields() {
            return extraFields;
        }

        /**
         * Returns null rather than an empty table when this table reports size() of zero or less,
         * so callers must check the result.
         */
        public SqlTableOpt action() {
            SqlTableOpt src = SqlTableOpt.this;
            if(SqlTableOpt.this.size() <= 0) return null;
            SqlTableOpt tar = parser.parseSelect(this, src);
            parser.parseExtraFields(this, tar);
            // The context is reused from row to row: for each name from getParams that is a field
            // of the source, the current row's value replaces the previous one before any clause
            // is evaluated.
            List<String> fieldsList = getParams(src.getFieldsName());
            for (int rec : src) {
                fieldsList.stream().forEach((fieldName)->{
                    if(src.isFieldExist(fieldName)) getContext().put(fieldName,
                            src.getValue(rec, fieldName));
                });
                // Update values are computed before the where check, so update expressions also
                // run for rows that are then skipped.
                Map<String,  Object> map =  parser.parseUpdate(this);
                if(!parser.parseWhere(this)) continue;
                int row = tar.addRow();
                // Each target field takes the source value when the source has that field, and an
                // update value for the same name then overrides it; target fields found in neither
                // are not set here.
                for(String name: tar.getFieldsName()) {
                    if(SqlTableOpt.this.table.isFieldExist(name)) {
                        tar.setValue(row, name, src.getValue(rec, name));
                    }
                    if(map.containsKey(name)) {
                        tar.setValue(row, name, map.get(name));
                    }
                }
            }
            return tar;
        }
    }

    public class OptBuilder extends BaseBuilder
            implements Updateable<OptBuilder>, Deleteable<OptBuilder>
            , Whereable<OptBuilder>  {
        protected final Map<String, FieldType> extraFields = new HashMap<String, FieldType>();

        /**
         * Works on this table itself, not a copy; the delete clause is checked first, so a row
         * marked for delete is removed without its where clause being evaluated.
         */
        public void action() {
            // Rows are gathered here and removed only after the loop, so the row numbers being
            // iterated do not shift while the loop runs.
            List<Integer> deleteRows = new ArrayList<Integer>();
            SqlTableOpt tar = SqlTableOpt.this;
            List<String> paramsList = getParams(tar.getFieldsName());
            for(int rec : tar) {
                paramsList.stream().forEach((fieldName)->{
                    if(tar.isFieldExist(fieldName)) getContext().put(fieldName,
                            tar.getValue(rec, fieldName));
                });
                // rows that are deleted or fail the where clause are removed from the table
                if(parser.parseDelete(this)) deleteRows.add(rec);
                else if(!parser.parseWhere(this)) deleteRows.add(rec);
                else {
                    // Update keys that are not fields of this table are ignored rather than added
                    // as columns.
                    Map<String, Object> map =  parser.parseUpdate(this);
                    map.forEach((key, value)->{
                        if(tar.isFieldExist(key)) {
                            tar.setValue(rec, key, value);
                        }
                    });
                }
            }

            if(SHOUtil.hasData(deleteRows)) tar.deleteRows(deleteRows);

        }

    }

    public class AggregateBuilder extends BaseBuilder
            implements Selectable<AggregateBuilder>, ExtraFieldsable<AggregateBuilder>, Whereable<AggregateBuilder>,
            Groupable<AggregateBuilder>, AggregateFieldable<AggregateBuilder> {
        protected final Map<String, FieldType> extraFields = new HashMap<String, FieldType>();

        /**
         * Builds an intermediate copy of the matching rows, as query does, while recording which
         * copy rows belong to each group, then writes one result row per group.
         */
        public SqlTableOpt action() {
            SqlTableOpt src = SqlTableOpt.this;
            SqlTableOpt tar = parser.parseSelect(this, src);
            parser.parseExtraFields(this, tar);
            List<SortField> sortlist = parser.parseGroupBy(this, src);
            // Orders group keys field by field in group-by order, using string comparison and
            // reversing it for descending fields; each key must have at least as many entries as
            // its left operand is long. For example, ascending keys "10" and "9" put "10" first,
            // because strings compare character by character.
            Comparator<List<String>> c = (List<String> left, List<String> right) -> {
                for(int i = 0; i < left.size(); i++) {
                    SortField field = sortlist.get(i);
                    if(!left.get(i).equals(right.get(i))) {
                        return field.isAscending() ?
                                left.get(i).compareTo(right.get(i)) :
                                right.get(i).compareTo(left.get(i));
                    }
                }
                return 0;
            };
            // group key -> rows of tar belonging to that group
            Map<List<String>, List<Integer>> bucket = new TreeMap<>(c);
            List<String> paramsList = getParams(src.getFieldsName());
            for(int rec : src) {
                paramsList.stream().forEach((fieldName)->{
                    if(src.isFieldExist(fieldName)) getContext().put(fieldName,
                            src.getValue(rec, fieldName));
                });
                // As in query, rows that fail the where clause are neither copied nor grouped.
                if(!parser.parseWhere(this)) continue;
                // The key holds this row's values for the group-by field names, in sortlist order.
                List<String> keys =
                        SqlTableUtil.getKeyAsList(src, rec, sortlist.stream().map((i)->
                                i.getFieldName()).collect(Collectors.toList()));
                // The row number stored is the tar row that addRow appends below.
                bucket.compute(keys, (k, old) ->
                        old == null ? new ArrayList<Integer>() : old).add(tar.size() + 1);

                // As in query, update values override copied source values in the intermediate
                // row.
                Map<String, Object> map1 =  parser.parseUpdate(this);
                int row = tar.addRow();
                for(String name: tar.getFieldsName()) {
                    if(src.isFieldExist(name)) {
                        tar.setValue(row, name, src.getValue(rec, name));
                    }
                    if(map1.containsKey(name)) {
                        tar.setValue(row, name, map1.get(name));
                    }
                }
            }

            SqlTableOpt result = tar.genEmptyTable();

            bucket.forEach((key, value)->{
                if(SHOUtil.hasData(value)) {
                    int result_row = result.addRow();
                    // Non-aggregate fields of a group's result row come from the last intermediate
                    // row added to that group, that is, its last matching source row; aggregate
                    // values computed over all of the group's rows then overwrite their own
                    // fields.
                    SqlTableUtil.copyRow(value.get(value.size() - 1),
                            result_row, tar, result);
                    Map<String, Object> map2 = parser.parseAggregateField(tar, value, this);
                    // Aggregate results for fields the result table lacks are dropped.
                    map2.forEach((fieldName,v)->{
                        if(result.isFieldExist(fieldName))
                            result.setValue(result_row, fieldName, v);
                    });
                }
            });

            return result;
        }

        @Override
        public Map<String, FieldType> getExtraFields() {
            return extraFields;
        }
    }

}
