/*
 * Exercises SqlTableUtil.splitTableBasicOnPeriod by printing what its callback receives rather
 * than asserting. setUp creates a table with two string fields. The test fills two rows and
 * derives a target table from genEmptyTable plus an integer period field. It then splits the rows
 * over weeks starting on Monday across a one-year range.
 */
package com.zaldator.sho.test;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.sho.share.DateUtil;
import com.zaldator.erp.sho.share.SHOStaticVar;
import com.zaldator.erp.sho.share.SqlTableUtil;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SqlTableUtilTest2 {
	SqlTable table=null;
	@Before
	public void setUp() {
		table=new SqlTable();
		SqlTableUtil.createStringFields(table,"teacher","student");
	}

	@After
	public void tearDown() {
	}

	@Test
	public void testSplitTableBasicOnPeriod() {
		// addRow hands the new row to the lambda, which fills it; both rows share the same teacher
		// value and differ only in student.
		SqlTableUtil.addRow(table,rec->{
			table.setString(rec, "teacher", "Mrs Huang");
			table.setString(rec, "student", "xiao ming");
		});
		SqlTableUtil.addRow(table,rec->{
			table.setString(rec, "teacher", "Mrs Huang");
			table.setString(rec, "student", "xiao fei");
		});
		SqlTable tar=table.genEmptyTable();
		SqlTableUtil.createIntegerFields(tar, "period");
		// The callback receives the source row, the target row and a period object exposing year,
		// month and week. The last two arguments name the target fields that are read back below
		// as start and end dates.
		SqlTableUtil.splitTableBasicOnPeriod(SHOStaticVar.Period.weekStartWithMonday,this.table,tar,DateUtil.localDateToUdate(LocalDate.of(2021, 1, 1)),DateUtil.localDateToUdate(LocalDate.of(2022, 1, 1)),(src_rec,tar_rec,dto)->{
			// Begins each callback's output on a fresh line, because the fields that follow are
			// written with print.
			System.out.println("");
			
			System.out.print(new StringBuilder("Start Date is ").append(DateUtil.dateToString(tar.getObject(tar_rec, "start"))).toString());
			System.out.print(" ; ");
			System.out.print(new StringBuilder("End Date is ").append(DateUtil.dateToString(tar.getObject(tar_rec, "end"))).toString());
			System.out.print(" ; ");
			System.out.print(new StringBuilder("teacher ").append(tar.getString(tar_rec, "teacher")).toString());
			System.out.print(" ; ");
			System.out.print(new StringBuilder("student ").append(tar.getString(tar_rec, "student")).toString());
			System.out.print(" ; ");
			System.out.print(new StringBuilder("period").append(dto.getYear()).append("-").append(dto.getMonth()).append("-").append(dto.getweek()).toString());
			

		},"start","end");
		
	}

}
