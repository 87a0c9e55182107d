/*
 * Configures and creates a SqlIndex over a SqlTable, keyed either by a list of field names or by a
 * seek function from Integer to String. The trim and case flags are passed through unchanged.
 * build requires a table and exactly one of the two key sources.
 */
package com.zaldator.erp.sho.share.builder;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.sho.share.SqlIndex;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public class SqlIndexBuilder {
	protected SqlTable tar;
	protected Function<Integer, String> sqlseek = null;
	protected List<String> fields;
	protected boolean caseSenstive = true; //default case-senstive
	protected boolean needTrim = false; //default not need trim


	public SqlIndexBuilder(SqlTable table) {
		tar = table;
	}

	public static SqlIndexBuilder createSqlIndexBuilder(SqlTable table) {
		return new SqlIndexBuilder(table);
	}

	/**
	 * Arrays.asList gives a fixed-size list backed by the arguments; each seek call replaces the
	 * earlier fields rather than adding to them.
	 */
	public SqlIndexBuilder seekFields(String... fields) {
		this.fields = Arrays.asList(fields);
		return this;
	}

	public SqlIndexBuilder seekFields(List<String> fields) {
		this.fields = fields;
		return this;
	}

	public SqlIndexBuilder seekField(String field) {
		this.fields = Arrays.asList(field);
		return this;
	}

	public SqlIndexBuilder seekOpt(Function<Integer, String> sqlSeek) {
		this.sqlseek = sqlSeek;
		return this;
	}

	public SqlIndexBuilder needTrim() {
		this.needTrim = true;
		return this;
	}

	public SqlIndexBuilder nonCaseSensitive() {
		this.caseSenstive = false;
		return this;
	}

	public SqlIndex build() {
		// A missing table, or neither fields nor a seek function, is rejected here.
		if ((tar == null) || (this.fields == null && this.sqlseek == null)) {
			throw new UnsupportedOperationException("parameters are not correct, cannot create tar object");
		}
		// Setting both fields and a seek function is also rejected, so exactly one key source
		// reaches the SqlIndex constructor.
		if (this.fields != null && this.sqlseek != null) {
			throw new UnsupportedOperationException("parameters are not correct, cannot create tar object");
		} else if (this.sqlseek != null) {
			return new SqlIndex(tar, sqlseek, needTrim, caseSenstive);
		} else if (this.fields != null) {
			return new SqlIndex(tar, fields, needTrim, caseSenstive);
		} else {
			throw new UnsupportedOperationException("parameters are not correct, cannot create tar object");
		}
	}
}
