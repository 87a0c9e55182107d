/*
 * Checks StrUtil's SQL and message builders. genSqlStrObjects fills each ? with its argument
 * written as a SQL literal, and forIn and forInWithParenthses join values for an in clause.
 * genSqlStr pastes raw text, contact matches SqlTableUtil.getKey, and replaceStrWith$ fills $
 * placeholders.
 */
package com.zaldator.erp.sho.share;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateFormatLib;

import java.util.Arrays;

import org.junit.Test;

public class StrUtilSqlTest {

    @Test
    public void sqlTemplatesTakeLiteralsInTurn() {
        // The placeholders are filled in order: the long prints bare, the date and the string are
        // quoted, the forIn text goes in as it is, and true becomes 1.
        String sql = StrUtil.genSqlStrObjects("select id from mainvo where pjId = ? and tDate <= ? and tranType = ? and id in (?) and ok = ?",
                12L, DateFormatLib.createDate("2024-02-29"), "vo", StrUtil.forIn(Arrays.asList(1L, 2L, 3L)), true);
        assertEquals("select id from mainvo where pjId = 12 and tDate <= '2024-02-29' and tranType = 'vo' and id in ('1','2','3') and ok = 1", sql);
        // The quote in O'Neil is doubled, and items are joined by ',' so the outer quotes added
        // here close the first and last items.
        assertEquals("'O''Neil','x'", "'" + StrUtil.forIn(new String[] {"O'Neil", "x"}) + "'");
        assertEquals("(4,5)", StrUtil.forInWithParenthses(new long[] {4, 5}));
        // genSqlStr inserts its texts unquoted, so the empty third text leaves two spaces before
        // the semicolon.
        assertEquals("select a,b from t where id != 0  ;", StrUtil.genSqlStr("select ? from ? where id != 0 ? ;", new String[] {"a,b", "t", ""}));
    }

    @Test
    public void contactGivesTheKeyOfGetKey() {
        SqlTable table = new SqlTable();
        SqlTableUtil.createStringFields(table, "code");
        SqlTableUtil.createLongFields(table, "id");
        int rec = table.addRow();
        table.setValue(rec, "code", "Anne");
        table.setValue(rec, "id", 5);
        assertEquals(SqlTableUtil.getKey(table, rec, "id", "code"), StrUtil.contact(5L, "Anne"));
        assertEquals("a','b", StrUtil.contact(new String[] {"a", "b"}, "','"));
    }

    @Test
    public void messagesTakeTheirValues() {
        // Numbered $1 and $2 take the array's values by index.
        assertEquals("PJ-1 has AR", StrUtil.replaceStrWith$("$1 has $2", new Object[] {"PJ-1", "AR"}));
        // Bare $ signs take the values in turn.
        assertEquals("x and y", StrUtil.replaceStrWith$("$ and $", "x", "y"));
    }
}
