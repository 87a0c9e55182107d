/*
 * Wraps another CawReportDataSet and forwards the query, column, table, relation and accessor
 * calls shown here to it, so the wrapper can stand wherever a data set is expected.
 * assignSubReport has its own logic. It checks the source and target aliases and the link fields,
 * and records a SubReportStru under the target name. It then adds an "@sub@<target>" column to the
 * source table and fills each row with a NewDataSourceSub that holds the matching target rows. The
 * shorter assignSubReport forms pass into the five-argument one.
 */
package com.zaldator.erp.sho.ireport;

import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.data.ireport.CawReportTable;
import com.zaldator.core.share.data.ireport.DataSourceSub;
import com.zaldator.core.share.data.ireport.SubReportStru;
import com.zaldator.core.share.dto.FieldRight;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.logging.CawLog;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * <p>
 * Description: CawReportDataSetDelegate is used for CawReport to wrap a {@link CawReportDataSet} so that all relation
 * with the wrapped dataset can be access with other CawReport object
 * </p>
 *
 */
public class CawReportDataSetDelegate extends CawReportDataSet {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The wrapped data set that each forwarding method calls. The constructor stores it without a
	 * null check, so a null here fails on the first forwarded call.
	 */
	private CawReportDataSet dataSet;
	
	/**
	 * Builds a report data set using Delegate pattern.
	 * 
	 * @param dataSet
	 *            A data set is to be wrapped
	 */
	public CawReportDataSetDelegate(CawReportDataSet dataSet) {
		this.dataSet = dataSet;
	}

    @Override
    public int hashCode() {
        // Forwarded so the hash agrees with equals, which also compares through the wrapped set.
        return dataSet.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Another delegate is unwrapped first. Two wrappers are then equal when their wrapped sets
        // are equal, and a wrapper equals any plain object its wrapped set equals.
        if (obj instanceof CawReportDataSetDelegate) {
            obj = ((CawReportDataSetDelegate) obj).dataSet;
        }
        return dataSet.equals(obj);
    }

	public boolean setQuery(int queryInd) {
		return dataSet.setQuery(queryInd);
	}

	public String getTableAlias(int queryInd) {
		return dataSet.getTableAlias(queryInd);
	}

	public boolean setQuery(String inTableAlias) {
		return dataSet.setQuery(inTableAlias);
	}

	public void setColumnDesc(String tableAlias, String[] colName, String[] inColDescMess) {
		dataSet.setColumnDesc(tableAlias, colName, inColDescMess);
	}

	public void setColumnDesc(int queryInd, String[] colName, String[] inColDescMess) {
		dataSet.setColumnDesc(queryInd, colName, inColDescMess);
	}

	public void setColumnDesc(int queryInd, String colName, String inColDescMess) {
		dataSet.setColumnDesc(queryInd, colName, inColDescMess);
	}

	public void setColumnDesc(String tableAlias, String colName, String inColDescMess) {
		dataSet.setColumnDesc(tableAlias, colName, inColDescMess);
	}

	public void setColumnPattern(String tableAlias, String colName, CawPattern inColPattern, boolean overWrite) {
		dataSet.setColumnPattern(tableAlias, colName, inColPattern, overWrite);
	}

	public void setColumnPattern(String tableAlias, String colName, CawPattern inColPattern) {
		dataSet.setColumnPattern(tableAlias, colName, inColPattern);
	}

	public DdColumn getDdCol(String tableAlias, String colName) {
		return dataSet.getDdCol(tableAlias, colName);
	}

	public CawPattern getColumPattern(String tableAlias, String colName) {
		return dataSet.getColumPattern(tableAlias, colName);
	}

	public String getColumnDesc(String langCode, String tableAlias, String colName) {
		return dataSet.getColumnDesc(langCode, tableAlias, colName);
	}

	public void setAlias(int i, String alias) {
		dataSet.setAlias(i, alias);
	}

	public void setAlias(int i, String alias, String tableName) {
		dataSet.setAlias(i, alias, tableName);
	}

	public void removeTable(int queryInd) {
		dataSet.removeTable(queryInd);
	}

	public void removeTable(String inQueryAlias) {
		dataSet.removeTable(inQueryAlias);
	}

    @Override
    public String toString() {
        return dataSet.toString();
    }

    public int addTable(String alias, CawReportSqlTable sqlResult) {
        return dataSet.addTable(alias, sqlResult);
    }

    public CawReportSqlTable getSqlResult(int queryInd) {
        return dataSet.getSqlResult(queryInd);
    }

    public CawReportSqlTable getSqlResult(String inTableAlias) {
        return dataSet.getSqlResult(inTableAlias);
    }

    public CawReportTable getMacReportTable(int queryInd) {
        return dataSet.getMacReportTable(queryInd);
    }

    public CawReportTable getMacReportTable(String inTableAlias) {
        return dataSet.getMacReportTable(inTableAlias);
    }

    public void setTableName(String tableAlias, String tableName) {
        dataSet.setTableName(tableAlias, tableName);
    }

    public String getTableName(String tableAlias) {
        return dataSet.getTableName(tableAlias);
    }

    public void setTableName(String[] tableAlias, String[] tableNames) {
        dataSet.setTableName(tableAlias, tableNames);
    }

    public int addResultSet(CawReportSqlTable sqlResult) {
        return dataSet.addResultSet(sqlResult);
    }

    public int addResultSet(CawReportSqlTable sqlResult, String alias) {
        return dataSet.addResultSet(sqlResult, alias);
    }

    public void setRelationTo(String fromQuery, String field, String toQuery) {
        dataSet.setRelationTo(fromQuery, field, toQuery);
    }

    public void setRelationTo(String fromQuery, String fromField, String toField, String toQuery) {
        dataSet.setRelationTo(fromQuery, fromField, toField, toQuery);
    }

    public void setRelationTo(String fromQuery, String[] fromFields, String[] toFields, String toQuery) {
        dataSet.setRelationTo(fromQuery, fromFields, toFields, toQuery);
    }

    @Override
    public void setRelTables(CawReportTable src, Set<String> relTables, int loop) {
        dataSet.setRelTables(src, relTables, loop);
    }

    /**
     * assign one dataset to another
     * 
     * @param srcName
     *            source of dataset
     * @param tarName
     *            target of dataset
     * @param field
     *            source relation field
     */
    public void assignSubReport(String srcName, String tarName, String[] tables, String field) {
        // The single field name serves as both the source and the target link field.
        assignSubReport(srcName, tarName, tables, new String[] { field }, new String[] { field });
    }

    /**
     * assign one dataset to another: use multi fields as the sub report link field, and the field in src & dataset
     * should be identical.
     * 
     * @param srcName
     *            source of dataset
     * @param tarName
     *            target of dataset
     * @param fields
     *            source relation fields
     * 
     */
    public void assignSubReport(String srcName, String tarName, String[] tables, String[] fields) {
        // The same field list links both sides, so each name must exist in both the source and the
        // target table.
        assignSubReport(srcName, tarName, tables, fields, fields);
    }

	@Override
	public int reccount(String inAlias) {
		return dataSet.reccount(inAlias);
	}
	
    /**
     * assign one dataset to another: use multi fields as the sub report link field, srcFields[i] of the source
     * is linked to tarFields[i] of the target.
     * 
     * @param srcName
     *            source of dataset
     * @param tarName
     *            target of dataset
     * @param srcFields
     *            source relation fields
     * @param tarFields
     *            target relation fields
     * 
     */
    public void assignSubReport(String srcName, String tarName, String[] tables, String[] srcFields, String[] tarFields) {

        // All inputs are read from the wrapped set. The sub-report entry made later is put into
        // the map returned here.
        Hashtable<String, CawReportTable> allData = dataSet.getAllData();
        String mainQueryAlias = dataSet.getMainQueryAlias();
        Map<String, SubReportStru> subReports = dataSet.getSubReports();

        CawReportTable mainRepTable = allData.get(srcName);
        CawReportTable tarRepTable = allData.get(tarName);
        // This check and the field checks below log and return before subReports or the source
        // table is touched, so a failed call changes neither.
        if (mainRepTable == null || tarRepTable == null) {
            CawLog.error("assignSubReport miss table Info!");
            return;// do nothing
        }
        CawReportSqlTable srcData = mainRepTable.getData();
        CawReportSqlTable tarData = tarRepTable.getData();

        if (srcFields.length != tarFields.length) {
            CawLog.error("assignSubReport miss field Info!");
            return;// do nothing
        }
        // Two empty arrays pass the length check above, so zero fields is rejected separately
        // here.
        if (srcFields.length == 0) {
            CawLog.error("assignSubReport miss field.size is empty!");
            return;// do nothing
        }
        // Fields are checked in pairs: srcFields[i] must exist in the source data and tarFields[i]
        // in the target data. The logged row is the pair index, so a missing tarFields[1] logs row
        // = 1.
        for (int i = 0; i < srcFields.length; i++) {
            if (!srcData.isFieldExist(srcFields[i])) {
                CawLog.error("assignSubReport miss field Info! int row = " + i);
                return;// do nothing
            }
            if (!tarData.isFieldExist(tarFields[i])) {
                CawLog.error("assignSubReport miss field Info! int row = " + i);
                return;// do nothing
            }
        }
        SubReportStru subStru = new SubReportStru();
        subStru.setSrcName(srcName);
        subStru.setTarName(tarName);
        // A null tables array is allowed and adds no extra table names.
        if (tables != null) {
            for (String oTable : tables) {
                subStru.getTables().add(oTable);
            }
        }

        // At this point the set holds only the caller's tables. The call goes to the overridden
        // setRelTables and so to the wrapped set.
        setRelTables(tarRepTable, subStru.getTables(), 5);

        // Once setRelTables returns, the set is completed with the main query alias and the source
        // name. The paired link fields are then stored as given.
        subStru.getTables().add(mainQueryAlias);
        subStru.getTables().add(srcName);
        subStru.setSrcFields(srcFields);
        subStru.setTarFields(tarFields);

        // 在src table中新增加一个存储 dataset object的 field.
        String subRepName = "@sub@" + tarName;
        // A second assignment to the same target on this source is refused, because the column
        // already exists. setRelTables has already run by then, but subStru is dropped and neither
        // subReports nor srcData changes.
        if (srcData.isFieldExist(subRepName)) {
            CawLog.error("assignSubReport subRep is exist = " + subRepName);
            return;// do nothing
        }

        // Registered under the target name, which replaces any earlier entry for that target. The
        // new column is typed Object so that each row can hold a data source object.
        subReports.put(tarName, subStru);
        SqlTableField field = new SqlTableField(subRepName, Object.class);
        // The column is added only after every check has passed, so a failed call leaves srcData's
        // fields as they were.
        srcData.addField(field);

        // 将 target table数据进行 索引
        Map<String, List<Integer>> seekInds = SqlTableLib.genSeekIndex(tarData, tarFields);

        // 将srcTable 指向其 对应的子 table对应的index
        for (Iterator iterator = srcData.iterator(); iterator.hasNext();) {
            // The source iterator yields row indices as Integer objects; each is unboxed here to
            // address its row.
            int rowInd = (Integer) iterator.next();
            // The key comes from this row's srcFields values and is looked up in the index over
            // tarFields, so srcFields[i] is matched against tarFields[i]. For example, with
            // srcFields {a,b} and tarFields {x,y}, a row with a=1, b=2 finds the target rows whose
            // x=1 and y=2.
            String key = SqlTableLib.createSeekKey(srcData, rowInd, srcFields);
            List<Integer> seeks = seekInds.get(key);
            // A missing key and an empty index list are both treated as no match.
            if (seeks != null && !seeks.isEmpty()) {
                // Each matching row gets its own data source holding the matched target row
                // indices. It is built on this wrapper rather than on the wrapped set, with the
                // target name as the sub-report name.
                DataSourceSub ds = new NewDataSourceSub(this, tarName);
                ds.setSubRepIndexs(seeks);
                srcData.setValue(rowInd, field.getName(), ds);
            } else {
                // Rows with no match are set to null, so every source row has a value in the new
                // column.
                srcData.setValue(rowInd, field.getName(), null);
            }
        }
    }

	@Override
	public boolean resetToFirst() {
		return dataSet.resetToFirst();
	}

    public void subAddReportData(String alias, CawReportTable reportData) {
        dataSet.subAddReportData(alias, reportData);
    }

    public void subAddAlias(String alias) {
        dataSet.subAddAlias(alias);
    }

    public void subAddColDesc(String alias, Hashtable<String, String> cols) {
        dataSet.subAddColDesc(alias, cols);
    }

	@Override
	public CawReportTable getMainData() {
		return dataSet.getMainData();
	}

	@Override
	public Hashtable<String, CawReportTable> getAllData() {
		return dataSet.getAllData();
	}

	@Override
	public String getMainQueryAlias() {
		return dataSet.getMainQueryAlias();
	}

	@Override
	public Vector<String> getQueryAlias() {
		return dataSet.getQueryAlias();
	}

	@Override
	public Hashtable<String, String> getTableNames() {
		return dataSet.getTableNames();
	}

	@Override
	public CheckMsg getMessage() {
		return dataSet.getMessage();
	}

	@Override
	public void setMessage(CheckMsg message) {
		dataSet.setMessage(message);
	}

	@Override
	public Map<String, FieldRight> getFieldRightMap() {
		return dataSet.getFieldRightMap();
	}

	@Override
	public Map<String, SubReportStru> getSubReports() {
		return dataSet.getSubReports();
	}
}
