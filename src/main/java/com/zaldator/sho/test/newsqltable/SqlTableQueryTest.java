/*
 * Runs the query chain of SqlTableOpt against a four-row teacher table and checks the results.
 * Each test builds a query with select, where and sometimes extra computed fields, then calls
 * action to get a separate result table and checks its size or values. Conditions and extra-field
 * expressions are strings in script syntax (===, ternaries, toFixed, new Date), so they are
 * evaluated by a script engine rather than compiled as Java. JUnit 4 makes a new instance for each
 * test, so the constructor and setUp give every test a freshly filled table.
 */
package com.zaldator.sho.test.newsqltable;

import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.sho.share.sqltable.SqlTableBase;
import com.zaldator.erp.sho.share.sqltable.SqlTableOpt;

import java.util.Date;
import java.util.Iterator;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SqlTableQueryTest {
	
	SqlTableOpt teacher;
	
	public SqlTableQueryTest() {
		teacher = new SqlTableOpt();
	}
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
		// addRow below takes string values in the order these fields are added, so for example the
		// first row maps "1" to id, "Anne" to name and "25" to year.
		teacher.addField(new SqlTableField("id", Long.class));
		teacher.addField(new SqlTableField("name", String.class));
		teacher.addField(new SqlTableField("year", Integer.class));		
		
		teacher.addField(new SqlTableField("rate", Double.class));		
		teacher.addField(new SqlTableField("cur", String.class));
		
		teacher.addField(new SqlTableField("brithDate", Date.class));
		teacher.addField(new SqlTableField("salary", Double.class));
		teacher.addField(new SqlTableField("bonus", Integer.class));
		
		// Dates are given as yyyy-MM-dd strings; only Owen (1991-08-08) and Lucy (1991-08-11) fall
		// on or after the 1991-08-08 cutoff used by later tests.
		teacher.addRow("1","Anne","25","3","U","1990-01-03","100","20");
		teacher.addRow("2","Lily","35","0.1","R","1985-12-07","150","30");
		teacher.addRow("3","Owen","24","2","U","1991-08-08","140","10");
		teacher.addRow("4","Lucy","22","2","U","1991-08-11","160","20");
	}
	
	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void test() {
		// Result rows are numbered from 1 within the result table, and only Lily has id 2, so row
		// 1 must hold id 2.
		SqlTableOpt hello = teacher.query().select("*").where("id == 2").action();
		assertTrueWithSuppiler( ()->{
			if( hello.getLong(1,"id") == 2l ){
				return true;
			}
			else {
				return false;
			}
			
		});
	}

	@Test
	public void test1() {
		SqlTableOpt hello = teacher.query().select("*").where("new Date(brithDate) >= new Date('1991-08-08')").action();
		assertTrueWithSuppiler( ()->{
			int rec;
			if( hello.size() != 2){
				return false;
			}
			// The iterator yields row numbers, which are cast to int and used to read each row;
			// before() fails only on dates strictly earlier than the cutoff, so Owen's equal date
			// passes.
			for( Iterator iterator = hello.iterator(); iterator.hasNext();) {
				rec = (int)iterator.next();
				if( hello.getDate( rec, "brithDate").before(DateLib.createDate("1991-08-08", ""))){
					return false;
				}
			}
			return true;
		});
	}

	@Test
	public void test5() {
		// The date column is compared with a plain string here; the result is only printed and
		// nothing is asserted.
		SqlTableOpt hello = teacher.query().select("*").where("brithDate >= '1991-08-08'").action();
		hello.printTable();
	}

	@Test
	public void test2() {
		// brithDate stays in the projection because the check below reads it; the date test keeps
		// Owen and Lucy, and the id test keeps both of them, so the size is 2.
		SqlTableOpt hello = teacher.query().select("name, id, year, brithDate").where("brithDate >= '1991-08-08' && salary > 0 && (id == 3 || id == 4)").action();
		hello.printTable();
		assertTrueWithSuppiler( ()->{
			int rec;
			if( hello.size() != 2){
				return false;
			}
			for( Iterator iterator = hello.iterator(); iterator.hasNext();) {
				rec = (int)iterator.next();
				if( hello.getDate( rec, "brithDate").before(DateLib.createDate("1991-08-08", ""))){
					return false;
				}
			}
			return true;
		});
	}
	
	@Test
	public void test3() {
		// Owen and Lucy match by date and Anne matches by id, giving 3 rows.
		SqlTableOpt hello = teacher.query().select("name, id, year").where("brithDate >= '1991-08-08' || id == 1").action();
		hello.printTable();
		assertTrueWithSuppiler( ()->{
			if( hello.size() != 3){
				return false;
			}			
			return true;
		});
	}
	
	@Test
	public void test4() {
		// For cur 'U' the multiplier is 1, otherwise rate: Lily gives 0.1 * (150 * 130 / 100) =
		// 19.5, Owen gives 154.0 and Lucy 192.0; id >= 2 keeps these 3 rows.
		SqlTableOpt hello = teacher.query().addExtraField(SqlTableBase.FieldType.Double, "total", "((cur === 'U' ? 1 : rate) * (salary * (100 + bonus)/100)).toFixed(1)")
                .where("id >= 2").action();
		hello.printTable();
		assertTrueWithSuppiler( ()->{
			if( hello.size() != 3){
				return false;
			}			
			return true;
		});
	}
	
	/**
	 * Lets a check be written as a lambda with early returns and then asserts its boolean result.
	 */
	private void assertTrueWithSuppiler(Supplier<Boolean> s) {
		
		boolean result = s.get();

		Assert.assertTrue(result);
		
	}

	@Test
	public void extraFieldNamedAsAColumn() {
		// The extra field shares the name of an existing column; Anne's rate 3 doubled is exactly
		// 6, so the assertion requires the computed value to replace the column in the result.
		SqlTableOpt hello = teacher.query().select("*").addExtraDoubleField("rate", "rate * 2").where("id == 1").action();
		Assert.assertEquals(6d, hello.getDouble(1, "rate"), 0);
	}
}
