/*
 * Groups the teacher rows by cur and dump. For each group it sums salary × rate, joins the names
 * and takes the latest birth date, then asserts the group count and the contents of record 2.
 * Since every dump value is 1, the groups split by cur alone into U and R.
 */
package com.zaldator.sho.test.newsqltable;

import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.erp.sho.share.DateUtil;
import com.zaldator.erp.sho.share.sqltable.SqlTableOpt;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SqlTableAggregateTest2 {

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
    // rate is a Double, so Lily's 0.1 is kept exactly in the product computed later.
    teacher.addField(new SqlTableField("rate", Double.class));
    teacher.addField(new SqlTableField("cur", String.class));
    teacher.addField(new SqlTableField("brithDate", Date.class));
    teacher.addField(new SqlTableField("salary", Double.class));
    teacher.addField(new SqlTableField("bonus", Integer.class));
    teacher.addField(new SqlTableField("dump", Integer.class));
    teacher.addRow("1", "Anne", "25", "3", "U", "1990-01-03", "100", "20", "1");
    teacher.addRow("2", "Lily", "35", "0.1", "R", "1985-12-07", "150", "30", "1");
    teacher.addRow("3", "Owen", "24", "2", "U", "1991-08-08", "140", "10", "1");
    teacher.addRow("4", "Lucy", "22", "2", "U", "1991-08-11", "160", "20", "1");
    
  }

  @After
  public void tearDown() throws Exception {
  }

  @Test
  public void test() {
    teacher.printTable();
    // Worked totals: group U gives 100×3 + 140×2 + 160×2 = 900, and group R gives 150×0.1 = 15.
    // The sums are printed but not asserted.
    SqlTableOpt hello = teacher.aggregate()
        .select("cur")
        .addExtraDoubleField("total", "salary * rate")
        .addExtraStrField("names", "name")
        .addExtraDateField("maxBrithDate", "brithDate")
      .sum("total")
      .contact("names")
      .max("maxBrithDate")
      .groupBy("cur, dump")
      .action();
    
    hello.printTable();
    
    // Two groups result, U with three rows and R with one.
    Assert.assertTrue(hello.size() == 2);
    // Record 2 is expected to be the U group, whose latest birth date is Lucy's.
    Assert.assertTrue(hello.getDate(2, "maxBrithDate")
        .equals(DateUtil.str2Date("1991-08-11")));
    // The names are expected in row order and joined with " , ", giving "Anne , Owen , Lucy".
    Assert.assertTrue(hello.getString(2, "names")
        .equals(Arrays.asList(new String[] {"Anne", "Owen", "Lucy"})
            .stream().collect(Collectors.joining(" , "))));
  }

}
