/*
 * Two demonstration methods that have no @Test annotation, so JUnit does not run them and nothing
 * is asserted. Each builds a two-column student table by hand with four rows. testDelete shows
 * SqlTableUtil.deleteByCond and testApend shows SqlTableUtil.appendByCond, and both print the
 * tables through printStudent.
 */
package com.zaldator.sho.test.newsqltable;

import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.erp.sho.share.SqlTableUtil;

public class SqlTableUtilTest {
	/**
	 * Delete rows of a table by condition
	 */
	public void testDelete() {
		
		SqlTable student = new SqlTable();
		// Each field is filled through setters with its class type, name, class name and Java
		// class before it is added to the table.
		SqlTableField name = new SqlTableField();
		name.setClassType(SqlClassType.Str);
		name.setName("name");
		name.setFieldClassName("String");
		name.setFieldClass(String.class );
		student.addField(name);

		SqlTableField age = new SqlTableField();
		age.setClassType(SqlClassType.Num);
		age.setName("age");
		age.setFieldClassName("Integer");
		// Ages are written with setDouble and read with getDouble throughout.
		age.setFieldClass(Double.class );
		student.addField(age);
		
		// addRow returns the new row's number, which the setters that follow use to fill that row.
		int rec = student.addRow();
		student.setString(rec, "name", "lily");
		student.setDouble(rec, "age", 18);
		
		rec = student.addRow();
		student.setString(rec, "name", "bob");
		student.setDouble(rec, "age", 22);
		
		rec = student.addRow();
		student.setString(rec, "name", "andy");
		student.setDouble(rec, "age", 25);

		rec = student.addRow();
		student.setString(rec, "name", "isaac");
		student.setDouble(rec, "age", 35);
		
		printStudent( student, "All data");
		// The predicate receives a row number; ages 25 and 35 match, so andy and isaac are
		// removed, leaving lily and bob.
		SqlTableUtil.deleteByCond(student, cur->student.getDouble(cur, "age")>=25);		
		printStudent( student, "Only keep records that age < 25");
		// Only bob matches now, so lily is the one row left.
		SqlTableUtil.deleteByCond(student, a-> student.getString( a, "name").equals("bob"));
		printStudent( student, "Only keep record for lily");
		
	}

	/**
	 *  Copy record to other table by cond
	 */
	public void testApend() {
		
		SqlTable student = new SqlTable();
		SqlTableField name = new SqlTableField();
		name.setClassType(SqlClassType.Str);
		name.setFieldClassName("String");
		name.setFieldClass(String.class );
		name.setName("name");
		student.addField(name);

		SqlTableField age = new SqlTableField();
		age.setClassType(SqlClassType.Num);
		age.setFieldClassName("Integer");
		age.setFieldClass(Double.class );
		age.setName("age");
		student.addField(age);
		
		int rec = student.addRow();
		student.setString(rec, "name", "lily");
		student.setDouble(rec, "age", 18);
		
		rec = student.addRow();
		student.setString(rec, "name", "bob");
		student.setDouble(rec, "age", 22);
		
		rec = student.addRow();
		student.setString(rec, "name", "andy");
		student.setDouble(rec, "age", 25);

		rec = student.addRow();
		student.setString(rec, "name", "isaac");
		student.setDouble(rec, "age", 35);
		
		// The empty copy has student's fields. appendByCond takes the target first and the source
		// second and tests each source row, so the predicate reads from student. Here lily and
		// andy are copied.
		SqlTable temp = student.genEmptyTable();
		SqlTableUtil.appendByCond( temp, student, tarRow-> student.getString(tarRow, "name").equals("lily") || student.getString(tarRow, "name").equals("andy") );
		printStudent( temp,"Only copy records for andy & lily to new table;");
	}

	private void printStudent(SqlTable temp, String description) {
		if( description != null ){
			System.out.println(description);
		}
		
		System.out.println("--------------------START---------------------");
		// Rows are numbered from 1 to size().
		for( int rec = 1; rec <= temp.size(); rec++ ){
			System.out.println(temp.getString(rec, "name") + " age: " + temp.getDouble(rec, "age"));
		}
		System.out.println("--------------------END---------------------");
	}

}
