/*
 * Fills a table with 9,999 rows and does the same work in two ways. The "new" tests go through the
 * script-based query and operation chains, and the "old" tests loop directly over the table API.
 * newDelete and oldDelete apply one delete condition. oldTest, oldTest1 and newTest build the same
 * derived total and year columns for rows with id above 40. Every test reads the shared teacher
 * table that setUp fills, and the delete tests also change it.
 */
package com.zaldator.sho.test.newsqltable;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.factory.ScriptEngineFactory;
import com.zaldator.erp.sho.share.sqltable.SqlTableBase;
import com.zaldator.erp.sho.share.sqltable.SqlTableOpt;
import com.zaldator.sho.test.TestUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SqlTableStressTest {
	SqlTableOpt teacher;
	public SqlTableStressTest() {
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
		teacher.addField(new SqlTableField("id", Long.class));
		teacher.addField(new SqlTableField("id1", Integer.class));
		teacher.addField(new SqlTableField("id2", Long.class));
		teacher.addField(new SqlTableField("name", String.class));
		teacher.addField(new SqlTableField("duration", Integer.class));
		
		teacher.addField(new SqlTableField("rate", Double.class));		
		teacher.addField(new SqlTableField("cur", String.class));
		
		teacher.addField(new SqlTableField("brithDate", Date.class));
		teacher.addField(new SqlTableField("salary", Double.class));
		teacher.addField(new SqlTableField("bonus", Integer.class));
		
		teacher.addRow("1","1","1","Anne","25","3","U","1990-01-03","100","20");
		teacher.addRow("2","2","2","Lily","35","0.1","R","1985-12-07","150","30");
		teacher.addRow("3","3","3","Owen","24","2","U","1991-08-08","140","10");
		teacher.addRow("4","4","4","Lucy","22","2","U","1991-08-11","160","20");

		// range(5, 10000) runs 9,995 times. a % 4 cycles through the four seed rows: a = 5 gives
		// row 1 and a = 8 gives 0, which is mapped to row 4.
		IntStream.range( 5, 10000).forEach( a->{
			int src_rec = a % 4;
			if( src_rec == 0 ){
				src_rec = 4;
			}
			// The copied field list leaves out id, id1 and id2, which are set from size() after
			// the new row is added. Row 5 therefore gets ids 5 and rate 9994, which overwrites the
			// copied rate.
			int tarRec = teacher.addRow();
			SqlTableUtil.copyRowByFields(src_rec, tarRec,
					new String[]{"name", "duration", "rate", "cur", "brithDate", "salary","bonus"},
					teacher, teacher );
			teacher.setLong(tarRec, "id", teacher.size());
			teacher.setDouble(tarRec, "rate", 9999 - teacher.size());
			teacher.setInteger(tarRec, "id1", teacher.size() );
			teacher.setLong( tarRec, "id2", teacher.size());
		});

		// An empty query and an empty operation are each run once with no select, where or delete.
		teacher.query().action();
		teacher.operation().action();
		// the first call loads the js engine, so warm it up before the tests
		ScriptEngineFactory.getEngine();
	}

	@Test
	public void newDelete(){
		// id > 2 removes every cloned row and rows 3 and 4. Anne's 1990-01-03 is later than
		// 1985-12-07, so she goes too. Lily's date equals the bound and is not greater, so only
		// she is left.
		teacher.operation().delete("id > 2 || (brithDate > '1985-12-07')").action();
		Assert.assertTrue( teacher.size() == 1 );
	}

	@Test
	public void oldDelete(){
		// Matching rows are collected first and deleted after the loop, so the table is not
		// changed while it is being iterated.
		List<Integer> deleteRows = new ArrayList<>();
		for( Integer rec : teacher ){
			// after() is strict, like > in newDelete, so both tests keep the same single row.
			if( teacher.getLong(rec,"id") > 2 || ((Date) teacher.getValue(rec, "brithDate")).after(DateFormatLib.createDate("1985-12-07"))){
				deleteRows.add(rec);
			}
		}
		teacher.deleteRows(deleteRows);
		Assert.assertTrue( teacher.size() == 1 );
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void oldTest() {
		// The copy receives the teacher's fields and then two derived columns that are filled per
		// row below.
		SqlTable hello = teacher.genEmptyTable();

		hello.addField(new SqlTableField("total", Double.class));
		hello.addField( new SqlTableField("year", Integer.class));

		for( Iterator iterator = teacher.iterator(); iterator.hasNext();  ){
			int rec_teacher = (int)iterator.next();
			// Skips ids up to 40, the Java form of where("id > 40") in newTest; this leaves 9,959
			// rows.
			if( teacher.getLong(rec_teacher, "id" ) <= 40 ){
				continue;
			}
			int rec = hello.addRow();
			SqlTableUtil.copyRowByFields(rec_teacher, rec, new String[]{"name","duration","rate","cur","brithDate","salary","bonus","id"}, teacher , hello );
			Date date = (Date) teacher.getObject(rec_teacher, "brithDate" );

			// getYear counts from 1900, so adding 1900 gives the calendar year, for example 1990
			// for Anne.
			hello.setInteger( rec, "year", date.getYear() + 1900);
			if( hello.getString(rec, "cur") == "U"){
				// The formula matches the script expression in newTest. Rounding to 1 decimal
				// mirrors toFixed(1); for example, salary 100 with bonus 20 gives 120.0.
				hello.setDouble(rec, "total", MathLib.round(hello.getDouble(rec, "salary") * (100 + hello.getInteger(rec, "bonus"))/100d ,1));
			}else {
				hello.setDouble(rec, "total", MathLib.round(hello.getDouble( rec,"rate") * ( hello.getDouble(rec,"salary") * (100 + hello.getInteger(rec, "bonus"))/100d ), 1));
			}
		}
		// The filled table is wrapped in a SqlTableOpt, which gives the same kind of object that
		// the new tests get from action.
		new SqlTableOpt( hello );
	}

	@Test
	public void oldTest1() {
		SqlTable hello = teacher.genEmptyTable();

		hello.addField(new SqlTableField("total", Double.class));
		hello.addField( new SqlTableField("year", Integer.class));

		for( Iterator iterator = teacher.iterator(); iterator.hasNext();  ){
			int rec_teacher = (int)iterator.next();
			if( teacher.getLong(rec_teacher, "id" ) <= 40 ){
				continue;
			}
			int rec = hello.addRow();
			SqlTableUtil.copyRowByFields(rec_teacher, rec, new String[]{"name","duration","rate","cur","brithDate","salary","bonus","id"}, teacher , hello );
			Date date = (Date) teacher.getObject(rec_teacher, "brithDate" );

			hello.setInteger( rec, "year", date.getYear() + 1900);
			if( hello.getString(rec, "cur") == "U"){
				hello.setDouble(rec, "total", MathLib.round(hello.getDouble(rec, "salary") * (100 + hello.getInteger(rec, "bonus"))/100d ,1));
			}else {
				hello.setDouble(rec, "total", MathLib.round(hello.getDouble( rec,"rate") * ( hello.getDouble(rec,"salary") * (100 + hello.getInteger(rec, "bonus"))/100d ), 1));
			}
		}
		new SqlTableOpt( hello );
	}

	@Test
	public void newTest() {
		// getFullYear on the parsed birth date gives the same year that oldTest derives with
		// getYear() + 1900.
		teacher.query().addExtraField(SqlTableBase.FieldType.Double, "total", "((cur === 'U' ? 1 : rate) * (salary * (100 + bonus)/100)).toFixed(1)")
				.addExtraIntField("year", "new Date(brithDate).getFullYear()").where("id > 40").action();
	}

	@Test
	public void newTest1() {
		SqlTable hello = teacher.query().addExtraField(SqlTableBase.FieldType.Double, "total", "((cur === 'U' ? 1 : rate) * (salary * (100 + bonus)/100)).toFixed(1)")
				.addExtraIntField("year", "new Date(brithDate).getFullYear()").where("id > 40").action();
		TestUtil.assertTrueWithSuppiler(()->{
			// 9,959 rows have id above 40, so the size check passes with room to spare.
			if( hello.size() > 999 ){
				return true;
			}
			return false;
		});
	}
}
