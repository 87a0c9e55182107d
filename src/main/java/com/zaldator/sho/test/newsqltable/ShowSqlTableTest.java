/*
 * Fills a teacher table with eight typed columns and five rows, then prints a select-all copy of
 * it in four printTable forms. The rows test the printer with Chinese text, a very long word and
 * text that looks like escapes. Nothing is asserted, so the test shows only the printed output.
 */
package com.zaldator.sho.test.newsqltable;

import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.erp.sho.share.sqltable.SqlTableOpt;
import com.zaldator.erp.sho.share.sqltable.print.TableColumnRender;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShowSqlTableTest {

  /**
   * The field is recreated for each test, so the rows added in setUp never pile up across tests.
   */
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
    teacher.addField(new SqlTableField("rate", Integer.class));
    teacher.addField(new SqlTableField("brithDate", Date.class));
    teacher.addField(new SqlTableField("salary", Double.class));
    teacher.addField(new SqlTableField("bonus", Double.class));
    teacher.addField(new SqlTableField("desc", String.class));
    // Every value is passed as a string, whatever the declared field type, including the Date and
    // Double columns.
    teacher.addRow("1", "Anne", "25", "3", "1990-01-03", "100.03", "20", "我来试试如果包含有中文的话会怎么显示");
    teacher.addRow("2", "Lily", "35", "5", "1985-12-07", "15230.11", "30", "hello, hello, hello, it is 龙傲天");
    teacher.addRow("3", "Owen", "24", "2", "1991-08-08", "99.99", "10", "feafewerqr fehyuaereteref");
    teacher.addRow("4", "Lucy", "22", "2", "1993-04-15", "160", "20", "solooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooonnnnnnnnnnnnnnnng");
    // This row repeats id 4 and changes only desc. "/n/r/t" is plain slashes and letters, and
    // "\\n\\r\\t" is backslash-letter pairs, so neither contains control characters.
    teacher.addRow("4", "Lucy", "22", "2", "1993-04-15", "160", "20", "/n/r/t\\n\\r\\t");
    
  }

  @After
  public void tearDown() throws Exception {
  }

  @Test
  public void test() {
    SqlTableOpt hello = teacher.query().select("*").action();
    // The same five columns are passed first as a list, then as a comma-separated string. The last
    // two calls leave out the render function and the number.
    hello.printTable(Arrays.asList(new String[] {"brithDate", "desc", "year", "rate", "salary"}), TableColumnRender::defaultTransfer, 40);
    hello.printTable("brithDate, desc, year, rate, salary", TableColumnRender::defaultTransfer, 30);
    hello.printTable("brithDate, desc, year, rate, salary");
    hello.printTable();
  }

}
