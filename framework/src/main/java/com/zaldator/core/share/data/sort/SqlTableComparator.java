package com.zaldator.core.share.data.sort;

import com.zaldator.core.share.data.SqlTable;

import java.util.Comparator;
import java.util.List;

public class SqlTableComparator implements Comparator<Integer> {

    public SqlTableComparator(List<? extends IsortField> arg0, SqlTable arg1) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int compare(Integer arg0, Integer arg1) {
        throw new UnsupportedOperationException();
    }
}
