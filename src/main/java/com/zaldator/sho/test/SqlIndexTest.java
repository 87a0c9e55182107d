/*
 * Tests SqlIndex lookups over a five-row table that is rebuilt before each test. Each test builds
 * an index in one of three ways: from field names, from a key function, or through SqlIndexBuilder
 * options. It then checks that seek gives the first matching row number and seekAll gives all
 * matching row numbers in order. It also checks the sizes of the two result maps, which hold one
 * entry per distinct key.
 */
package com.zaldator.sho.test;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.sho.share.DateUtil;
import com.zaldator.erp.sho.share.ListUtil;
import com.zaldator.erp.sho.share.SqlIndex;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.erp.sho.share.builder.SqlIndexBuilder;
import com.zaldator.erp.sho.share.sqltable.SqlTableOpt;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SqlIndexTest {
	/**
	 * Shared fixture, replaced in setUp before every test.
	 */
	SqlTable table=null;
	@Before
	public void setUp() {
		SqlTableOpt teacher=new SqlTableOpt();
		teacher.addField(new SqlTableField("id",Long.class));
		teacher.addField(new SqlTableField("name",String.class));
		teacher.addField(new SqlTableField("year",Integer.class));
		teacher.addField(new SqlTableField("rate",Double.class));
		teacher.addField(new SqlTableField("cur",String.class));
		teacher.addField(new SqlTableField("brithDate",Date.class));
		teacher.addField(new SqlTableField("salary",Double.class));
		teacher.addField(new SqlTableField("bonus",Integer.class));
		// Values are passed as strings. Row numbers start at 1, as the asserts show with id 5
		// landing on row 5. Rows 1 and 5 share a name, and rows 4 and 5 share a birth date; these
		// duplicates are what test3 and test4 rely on.
		teacher.addRow("1","Anne","25","3","U","1990-01-03","100","20");
		teacher.addRow("2","Lily","35","0.1","R","1985-12-07","150","30");
		teacher.addRow("3","Owen","24","2","U","1991-08-08","140","10");
		teacher.addRow("4","Lucy","22","2","U","1991-08-11","160","20");
		teacher.addRow("5","Anne","24","2","U","1991-08-11","100","20");
		table=teacher.getTable();
	}

	@Test
	public void test1() {
		// The key combines id and name. All five pairs are distinct, so both result maps get five
		// entries and every key maps to exactly one row.
		SqlIndex index =SqlTableUtil.generateIndex(this.table,Arrays.asList("id","name"));
		Assert.assertTrue(index.seek(StrUtil.contact("5","Anne"))==5);
		Assert.assertTrue(ListUtil.isEqualList(index.seekAll(StrUtil.contact("5","Anne")),Arrays.asList(5)));
		SqlIndex.ResultMap<String,Integer> map=index.getSeekResult();
		SqlIndex.ResultMap<String,List<Integer>> mapall=index.getSeekAllResult();
		Assert.assertTrue((map.size()==5)&&(mapall.size()==5)&&(mapall.get(StrUtil.contact("5","Anne")).size()==1));
	}
	@Test
	public void test2() {
		// The key function sorts rows into two groups. Rows 2, 3 and 4 (salaries 150, 140 and 160)
		// fall under ">= 140", and rows 1 and 5 (100 each) fall under "< 140", so each map has two
		// keys.
		SqlIndex index =SqlTableUtil.generateIndex(this.table,rec->{
			if(this.table.getDouble(rec,"salary")>=140) {
				return "salary >= 140";
			}else {
				return "salary < 140";
			}
		});
		// seek returns the first row of the group, 2, while seekAll returns all three rows.
		Assert.assertTrue(index.seek("salary >= 140")==2);
		Assert.assertTrue(ListUtil.isEqualList(index.seekAll("salary >= 140"), Arrays.asList(2,3,4)));
		SqlIndex.ResultMap<String,Integer> map=index.getSeekResult();
		SqlIndex.ResultMap<String,List<Integer>> mapall=index.getSeekAllResult();
		Assert.assertTrue(map.size()==2);
		Assert.assertTrue(mapall.size()==2);
		Assert.assertTrue(mapall.get("salary >= 140").size()==3);
	}
	@Test
	public void test3() {
		// Index on the date field: the five rows have four distinct dates, and rows 4 and 5 share
		// one.
		SqlIndex index =SqlTableUtil.generateIndex(this.table,Arrays.asList("brithDate"));
		// seek is given a Date object, but the test reads the result map with ConvertLib.toString
		// of that Date, expecting keys to be held in that string form.
		Assert.assertTrue(index.seek(DateUtil.str2Date("1991-08-11"))==4);
		Assert.assertTrue(ListUtil.isEqualList(index.seekAll(DateUtil.str2Date("1991-08-11")), Arrays.asList(4,5)));
		SqlIndex.ResultMap<String,Integer> map=index.getSeekResult();
		SqlIndex.ResultMap<String,List<Integer>> mapall=index.getSeekAllResult();
		Assert.assertTrue(map.size()==4);
		Assert.assertTrue(mapall.size()==4);
		Assert.assertTrue(mapall.get(ConvertLib.toString(DateUtil.str2Date("1991-08-11"))).size()==2);
	}
	@Test
	public void test4() {
		// There are four distinct names among five rows; the name shared by rows 1 and 5 gives
		// seek 1 and seekAll [1, 5].
		SqlIndex index =SqlTableUtil.generateIndex(this.table,Arrays.asList("name"));
		Assert.assertTrue(index.seek("Anne")==1);
		Assert.assertTrue(ListUtil.isEqualList(index.seekAll("Anne"), Arrays.asList(1,5)));
		SqlIndex.ResultMap<String,Integer> map=index.getSeekResult();
		SqlIndex.ResultMap<String,List<Integer>> mapall=index.getSeekAllResult();
		Assert.assertTrue((map.size()==4)&&(mapall.size()==4)&&(mapall.get("Anne").size()==2));
	}
	@Test
	public void test5() {
		// nonCaseSensitive lets an upper-cased name still find row 5, and the test expects the
		// result map to answer the upper-cased key as well.
		SqlIndex index =SqlIndexBuilder.createSqlIndexBuilder(this.table).seekFields("id","name").nonCaseSensitive().build();
		Assert.assertTrue(index.seek(StrUtil.contact("5","ANNE"))==5);
		Assert.assertTrue(ListUtil.isEqualList(index.seekAll(StrUtil.contact("5","ANNE")),Arrays.asList(5)));
		SqlIndex.ResultMap<String,Integer> map=index.getSeekResult();
		SqlIndex.ResultMap<String,List<Integer>> mapall=index.getSeekAllResult();
		Assert.assertTrue((map.size()==5)&&(mapall.size()==5)&&(mapall.get(StrUtil.contact("5","ANNE")).size()==1));
	}
	@Test
	public void test6() {
		// needTrim is added on top of case folding, so trailing spaces after the name still find
		// row 5. Mixed-case and upper-case lookups both resolve to the same single row.
		SqlIndex index =SqlIndexBuilder.createSqlIndexBuilder(this.table).seekFields("id","name").nonCaseSensitive().needTrim().build();
		Assert.assertTrue(index.seek(StrUtil.contact("5","ANNE   "))==5);
		Assert.assertTrue(ListUtil.isEqualList(index.seekAll(StrUtil.contact("5","Anne")),Arrays.asList(5)));
		SqlIndex.ResultMap<String,Integer> map=index.getSeekResult();
		SqlIndex.ResultMap<String,List<Integer>> mapall=index.getSeekAllResult();
		Assert.assertTrue((map.size()==5)&&(mapall.size()==5)&&(mapall.get(StrUtil.contact("5","ANNE")).size()==1));
	}

}
