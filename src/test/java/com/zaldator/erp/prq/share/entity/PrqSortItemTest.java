/*
 * Builds a one-item sort list for table pot, field etd, descending, and converts it to JSON and
 * back with MacJSONUtil; the assertions need exactly one item whose key and sort type match.
 */
package com.zaldator.erp.prq.share.entity;

import static org.junit.Assert.assertEquals;

import com.zaldator.erp.core.share.util.MacJSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PrqSortItemTest {

    /** A priority's sort fields are saved as JSON and read back as "table.field" sort keys. */
    @Test
    public void sortFieldsSurviveTheSavedJsonAsTableFieldKeys() {
        List<PrqSortItem> sortList = new ArrayList<>();
        PrqSortItem item = new PrqSortItem();
        item.setTableName("pot");
        item.setFieldName("etd");
        item.setSortType("desc");
        sortList.add(item);

        String prioritySort = MacJSONUtil.objectToJson(sortList);
        // jsonToList is given the element class to build.
        List<PrqSortItem> read = MacJSONUtil.jsonToList(prioritySort, PrqSortItem.class);

        assertEquals(1, read.size());
        assertEquals("pot.etd", read.get(0).getKey());
        assertEquals("desc", read.get(0).getSortType());
    }
}
