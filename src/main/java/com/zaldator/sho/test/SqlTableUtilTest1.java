/*
 * Fixture for the SqlTableUtil field-creation helpers: setUp declares two string, two long and one
 * integer field, adds one row and sets three of its values by field name. The test method asserts
 * nothing.
 */
package com.zaldator.sho.test;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.sho.share.SqlTableUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SqlTableUtilTest1 {
	SqlTable table=null;
	@Before
	public void setUp() {
		table=new SqlTable();
		SqlTableUtil.createStringFields(table,"teacherName","studentName");
		SqlTableUtil.createLongFields(table,"teacherId","studentId");
		SqlTableUtil.createIntegerFields(table,"score");
		int row=table.addRow();
		table.setString(row, "teacherName", "Lily");
		table.setString(row, "studentName", "Bob");
		table.setString(row, "teacherId", "Bob");
	}

	@After
	public void tearDown() {
	}

	@Test
	public void testSomeBehavior() {

	}

}
