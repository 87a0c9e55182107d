/*
 * Builds one export table of string columns named FIELD_1, FIELD_2 and so on from three forms:
 * header, body and footer. init must run first. It builds the forms from their format tables, and
 * the data-source setters then feed them. getExpSqlTable turns each form into a table, splitting
 * it into lines at grids named addNewRow. It then joins header, body and footer either side by
 * side or stacked. The choice depends on a trailing addNewRow in the header and a leading one in
 * the footer, recorded in the hDownApp and fUpApp flags.
 */
package com.zaldator.erp.sggst.share.export;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ListLib;

import java.util.ArrayList;

public class IafExpPanel {

	protected IafExpForm headerForm, bodyForm, footerForm;
	protected SqlTable headerFormat, bodyFormat, footerFormat, headerDataSrc, bodyDataSrc;

	protected boolean hDownApp = false;//header是否向下追加行
	protected boolean shDownApp = false;//b 是否向下追加行
	protected boolean sfUpApp = false;//b 是否向上追加行
	protected boolean fUpApp = false;//footer是否向上追加行

	/**
	 * <p>
	 * IafExpPanel的面板物件
	 * </p>
	 * @param headerFormat
	 * @param bodyFormat
	 * @param footerFormat
	 */
	public IafExpPanel(SqlTable headerFormat, SqlTable bodyFormat, SqlTable footerFormat) {
		// Only stores the format tables, any of which may be null. The forms are not built until
		// init runs.
		this.headerFormat = headerFormat;
		this.bodyFormat = bodyFormat;
		this.footerFormat = footerFormat;
	}

	/**
	 * <p>
	 * 讀取格式資料表，初始化各個表格
	 * </p>
	 */
	public void init() {
	    // Each call replaces all three forms, so any data source set earlier is dropped; set data
	    // sources after init. Header and footer forms get the "hfField" name field, and only the
	    // body form is built with the true flag.
	    headerForm=new IafExpForm(); //h
	    headerForm.setNameField("hfField"); //h
		if (headerFormat != null) {
			for(int index:headerFormat) {
                headerForm.createExpGridForm(headerFormat, index, false); //h
			}
		}
	    bodyForm=new IafExpForm(); //b
		if (bodyFormat != null) {
		    for(int index:bodyFormat) {
		        bodyForm.createExpGridForm(bodyFormat, index, true); //b
		    }
		}
		footerForm=new IafExpForm(); //f
		footerForm.setNameField("hfField"); //f
		if (footerFormat != null) {
			for(int index:footerFormat) {
					footerForm.createExpGridForm(footerFormat, index, false); //f
			}
		}
	}

	/**
	 * 設置主檔資料源
	 * @param headerDataSrc
	 */
	public void setHeaderDataSrc(SqlTable headerDataSrc) {
		// The source goes to the form, not to the headerDataSrc field. Before init the form is
		// null and the call does nothing.
		if (headerForm != null)
			headerForm.setDataSrc(headerDataSrc);
	}

	/**
	 * 設置明細資料源
	 * @param bodyDataSrc
	 */
	public void setBodyDataSrc(SqlTable bodyDataSrc) {
		if (bodyForm != null)
			bodyForm.setDataSrc(bodyDataSrc);
	}

	/**
	 * 設置底稿資料源
	 * @param footerDataSrc
	 */
	public void setFooterDataSrc(SqlTable footerDataSrc) {
		if (footerForm != null)
			footerForm.setDataSrc(footerDataSrc);
	}

	public SqlTable getExpSqlTable() {

		// The flags are reset so a repeated call does not reuse the layout choice of an earlier
		// one. headerForm and footerForm are dereferenced below, so init must already have run.
		initApp();
        //h header
        SqlTable hTable = createHFTable(headerForm, 1);
        // An addNewRow as the last header grid stacks the header above the body instead of placing
        // it beside the body.
        if (headerForm.expGridContent != null && "addNewRow".equals(headerForm.expGridContent.get(headerForm.expGridContent.size() - 1).getGridName())) {
            hDownApp = true;
        }

         //b body
          SqlTable combTable = null;
          combTable = createBTable(bodyForm);

        //f 底稿
        SqlTable fTable = createHFTable(footerForm,3);
        // An addNewRow as the first footer grid stacks the footer below the table instead of
        // placing it beside the table.
        if (footerForm.expGridContent != null && "addNewRow".equals(footerForm.expGridContent.get(0).getGridName())) {
            fUpApp = true;
        }

        SqlTable table = null;
        if (!hDownApp) {
            // Side by side: header columns come first and body columns follow, with rows paired by
            // index.
            table = directJoinTable(hTable, combTable);
        } else {
            // Stacked: the width is the wider of the two tables. Header rows are appended, then
            // body rows, with values matched by their shared FIELD_n names.
            int maxFieldCnt = Math.max(hTable == null ? 0 : hTable.getFieldCount(), combTable == null ? 0 : combTable.getFieldCount());
            table = new SqlTable();
            //先加field
            for (int fieldIndex = 1; fieldIndex <= maxFieldCnt; fieldIndex++) {
                table.addField(new SqlTableField("FIELD_" + fieldIndex, String.class));
            }
            copyExpSqlTable(hTable, table);
            copyExpSqlTable(combTable, table);
        }

        if (!fUpApp) {
            table = directJoinTable(table, fTable);
        } else {
            // If the footer is wider, extra FIELD_n columns are added before its rows are
            // appended. Example: a 3-column table and a 5-column footer give FIELD_4 and FIELD_5
            // on every row.
            int maxFieldCnt = Math.max(table == null ? 0 : table.getFieldCount(), fTable == null ? 0 : fTable.getFieldCount());
            if (table == null) {
                table = new SqlTable();
            }
            if (table.getFieldCount() < maxFieldCnt) {
                int size = table.getFieldCount();
                //補field
                for (int fieldIndex = size + 1; fieldIndex <= maxFieldCnt; fieldIndex++) {
                    table.addField(new SqlTableField("FIELD_" + fieldIndex, String.class));
                }
            }
            copyExpSqlTable(fTable, table);
        }

        // With no header, body or footer content, the caller gets an empty table, not null.
        if (table == null) {
            table = new SqlTable();
        }

		return table;
	}

    public void initApp() {
        hDownApp = false;
        shDownApp = false;
        sfUpApp = false;
        fUpApp = false;
    }

    /**
     * The width is the largest gap in list positions from the previous addNewRow, or from the list
     * start, to a later grid. Example: [A, B, addNewRow, C] gives 2 columns.
     */
    public SqlTable createHFTable(IafExpForm form, int type) {
        ArrayList<IafExpGrid> expGrids = form.expGridContent;
        if (ListLib.isEmpty(expGrids)) {
            return null;
        }
        // Only row 1 of the form's value table is read, and grid i takes column FIELD_(i+1), so
        // marker positions still count in the column numbering.
        SqlTable valueTable = form.getExpSqlTable();

        int start = 0;
        int maxSize = 0;
        int rowCount = 0;
        for (int i = 0; i < expGrids.size(); i++) {
            IafExpGrid grid = expGrids.get(i);
            if (grid.getGridName().equals("addNewRow")) {
                if (maxSize < (i - start)) {
                    maxSize = i - start;
                }
                start = i;
                rowCount++;
            } else {
                if (maxSize < (i - start)) {
                    maxSize = i - start;
                }
            }
        }
    
        // Without markers the loop above reaches only size minus one, so the width is set to the
        // full grid count. Example: [A, B, C] gives 2 in the loop, corrected to 3.
        if (rowCount == 0) {
            maxSize = expGrids.size();
        }

        SqlTable table = new SqlTable();
        //先加field
        for (int fieldIndex = 1; fieldIndex <= maxSize; fieldIndex++) {
            table.addField(new SqlTableField("FIELD_" + fieldIndex, String.class));
        }
        int fieldCount = 1;
        int rec = table.addRow();
        for (int i = 0; i < expGrids.size(); i++) {
            if ("addNewRow".equals(expGrids.get(i).getGridName())) {
                // For the header (type 1), a trailing marker opens no empty line; for the footer
                // (type 3), a leading marker opens none. Those edge markers only set the stacking
                // flags. Any other type never adds lines.
                if (i != expGrids.size() - 1 && type == 1) {
                    rec = table.addRow();
                }
                if (i != 0 && type == 3) {
                    rec = table.addRow();
                }
                fieldCount = 1;
                continue;
            }
            table.setString(rec, "FIELD_" + fieldCount, valueTable.getString(1, "FIELD_" + (i + 1)));
            fieldCount++;
        }


        return table;
    }

    /**
     * Lays out every record of the body form's value table. Markers split a record across lines or
     * separate one record from the next.
     */
    public SqlTable createBTable(IafExpForm form) {
        ArrayList<IafExpGrid> expGrids = form.expGridContent;
        if (ListLib.isEmpty(expGrids)) {
            return null;
        }
        SqlTable valueTable = form.getExpSqlTable();

        boolean addRow = false;
        //查看是否存在addNewRow
        for (IafExpGrid grid : expGrids) {
            if ("addNewRow".equals(grid.getGridName())) {
                addRow = true;
                break;
            }
        }

        int maxSize = 0;
        //不存在addRow的时候，按照value的field 和 row size 计算size
        if (!addRow) {
            // With no marker, all records are chained onto one line. Example: 2 value fields and 3
            // records give one line of 6 fields.
            maxSize = valueTable.getFieldCount() * valueTable.size();
        } else {
            //存在就按照addRow的行数计算size
            int start = 0;
            for (int i = 0; i < expGrids.size(); i++) {
                IafExpGrid grid = expGrids.get(i);
                if ("addNewRow".equals(grid.getGridName())) {
                    if (maxSize < (i - start)) {
                        maxSize = i - start;
                    }
                    start = i;
                } else {
                    if (maxSize < (i - start)) {
                        maxSize = i - start;
                    }
                }
            }
        }
        SqlTable table = new SqlTable();
        //先加field
        for (int fieldIndex = 1; fieldIndex <= maxSize; fieldIndex++) {
            table.addField(new SqlTableField("FIELD_" + fieldIndex, String.class));
        }

        int sIndex = 0;
        int eIndex = 0;
        // sIndex can only change when i is 0, so it stays 0; eIndex ends as the position of the
        // last non-marker grid.
        for (int i = 0; i < expGrids.size(); i++) {
            IafExpGrid grid = expGrids.get(i);
            if (!"addNewRow".equals(grid.getGridName())) {
                if (sIndex >= i) {
                    sIndex = i;
                }
                if (eIndex < i) {
                    eIndex = i;
                }
            }
        }

        // split is true when a marker sits between position 0 and the last real grid, meaning it
        // breaks a record across lines.
        boolean split = false;
        for (int i = 0; i < expGrids.size(); i++) {
            IafExpGrid grid = expGrids.get(i);
            if ("addNewRow".equals(grid.getGridName())) {
                if (i > sIndex && i < eIndex) {
                    split = true;
                    break;
                }
            }
        }

        int fieldCount = 1;
        int rec = table.addRow();
        for (int row:valueTable) {
            // Each record after the first starts a fresh line when the layout splits records and
            // does not already end in a marker that opens one.
            if (split && row != 1 && !"addNewRow".equals(expGrids.get(expGrids.size() - 1).getGridName())) {
                rec = table.addRow();
                fieldCount = 1;
            }
            for (int j = 0; j < expGrids.size(); j++) {
                IafExpGrid grid = expGrids.get(j);
                if ("addNewRow".equals(grid.getGridName())) {
                    // A marker opens a new line, except for the last grid of the last record.
                    // Trace of [A, B, addNewRow, C] with 2 records: rows "A1 B1", "C1", "A2 B2",
                    // "C2".
                    if (!(row == valueTable.size() && j == expGrids.size() - 1) ) {
                        rec = table.addRow();
                        fieldCount = 1;
                    }
                    continue;
                }
                // Values are read by grid position, FIELD_(j+1), and written at the running column
                // of the current line.
                table.setString(rec, "FIELD_" + fieldCount, valueTable.getString(row, "FIELD_" + (j + 1)));
                fieldCount++;
            }
        }

        return table;
    }

    /**
	 * 定向连接表格
	 * 按table1，table2的顺序添加field和row
	 * @param table1
	 * @param table2
	 * @return
	 */
	public static SqlTable directJoinTable(SqlTable table1, SqlTable table2) {
		// When one side is null, the other table is returned as the same object, not a copy.
		if (table1 == null && table2 == null) {
			return null;
		}
		if (table1 == null && table2 != null) {
			return table2;
		}
		if (table1 != null && table2 == null) {
			return table1;
		}

		// Example: a table of 2 fields and 3 rows joined with one of 3 fields and 1 row gives 5
		// fields and 3 rows. Columns FIELD_3 to FIELD_5 are set only on row 1.
		int fieldCnt = table1.getFieldCount() + table2.getFieldCount();
		SqlTable table = new SqlTable();
		//先加field
		for (int fieldIndex = 1; fieldIndex <= fieldCnt; fieldIndex++) {
			table.addField(new SqlTableField("FIELD_" + fieldIndex, String.class));
		}
		int recCnt = 0;
		//复制第一个表
		for (int i = 1; i <= table1.size(); i++) {
			table.addRow();
			recCnt++;
			for (int j = 0; j < table1.getFieldCount(); j++) {
				table.setValue(recCnt, table.getFields().get(j).getName(), table1.getValue(i, table1.getFields().get(j).getName()));
			}
		}
		//复制第二个表
		recCnt = 0;
		// Values of the second table are written starting after the first table's columns, and
		// rows are added only when the second table is taller.
		int cnt1 = table1.getFieldCount();
		for (int i = 1; i <= table2.size(); i++) {
			recCnt++;
			if (table.size() < recCnt) {
				table.addRow();
			}
			for (int j = 0; j < table2.getFieldCount(); j++) {
				table.setValue(recCnt, table.getFields().get(j + cnt1).getName(), table2.getValue(i, table2.getFields().get(j).getName()));
			}
		}
		return table;
	}

	/**
	 * 复制ExpSqlTable
	 * @param srcTable
	 * @param tarTable
	 */
	protected void copyExpSqlTable(SqlTable srcTable,SqlTable tarTable) {
		// Appends one target row per source row and copies values by column name.
		if(srcTable==null) {
			return;
		}
		// Both field counts must be non-zero, or nothing is appended.
		if(srcTable.getFieldCount()*tarTable.getFieldCount()>0) {
			for (int row:srcTable) {
				int rec=tarTable.addRow();
				// Only the first target-field-count source columns are tried, and a column is
				// copied only when the target has a field of the same name.
				for(int fieldIndex=0;fieldIndex<srcTable.getFieldCount()&&fieldIndex+1<=tarTable.getFieldCount();fieldIndex++) {
					if(tarTable.isFieldExist(srcTable.getFields().get(fieldIndex).getName())) {
						tarTable.setString(rec, srcTable.getFields().get(fieldIndex).getName(), srcTable.getString(row, srcTable.getFields().get(fieldIndex).getName()));
					}
				}
			}
		}
	}

}
