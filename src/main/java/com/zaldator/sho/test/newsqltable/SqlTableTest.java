/*
 * Tests operations that change the teacher table itself, unlike query, which returns a separate
 * result. setUp refills the table with four rows on each fresh test instance.
 */
package com.zaldator.sho.test.newsqltable;

import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.erp.sho.share.sqltable.SqlTableOpt;
import com.zaldator.sho.test.TestUtil;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SqlTableTest {
	
	SqlTableOpt teacher = new SqlTableOpt();

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
		teacher.addField(new SqlTableField("id", Long.class));
		teacher.addField(new SqlTableField("name", String.class));
		teacher.addField(new SqlTableField("year", Integer.class));		
		
		teacher.addField(new SqlTableField("rate", Double.class));		
		teacher.addField(new SqlTableField("cur", String.class));
		
		teacher.addField(new SqlTableField("brithDate", Date.class));
		teacher.addField(new SqlTableField("salary", Double.class));
		teacher.addField(new SqlTableField("bonus", Integer.class));
		
		teacher.addRow("1","Anne","25","3","U","1990-01-03","100","20");
		teacher.addRow("2","Lily","35","0.1","R","1985-12-07","150","30");
		teacher.addRow("3","Owen","24","2","U","1991-08-08","140","10");
		teacher.addRow("4","Lucy","22","2","U","1991-08-11","160","20");
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void update(){
		// update adds the 'pre' prefix to names, where restricts to id > 2 (Owen and Lucy), and
		// delete removes id 3. The assertion expects a single row, row 1, holding "preLucy", so
		// rows 1 and 2 must also be gone.
		teacher.operation().update("name","'pre' + name").where("id > 2").delete("id == 3").action();
		teacher.printTable();
		TestUtil.assertTrueWithSuppiler(()->{
			if( teacher.getString(1, "name").equals("preLucy") && (teacher.size()==1) ){
				return true;
			}
			return false;
		});
	}

	@Test
	public void delete(){
		// Anne and every row with id above 2 match, but Lily's date is equal and not greater, so
		// one row remains.
		teacher.operation().delete("id > 2 || (brithDate > '1985-12-07')").action();
		teacher.printTable();
		TestUtil.assertTrueWithSuppiler(()->{return teacher.size()==1;});
	}

	@Test
	public void deleteRowsAroundTheCurrentRow(){
		// With Owen's row 3 as the current row, row 1 before it and row 4 after it are deleted.
		// The assertion requires getRow to still point at Owen even though his position shifts to
		// 2.
		teacher.setRow(3);
		teacher.deleteRows(Arrays.asList(1, 4));
		Assert.assertEquals("Owen", teacher.getString(teacher.getRow(), "name"));
	}
}
