package com.zaldator.core.share.meta.search;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterGroupDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StLookupLib {

    public static SearchResult getStResult(StParameter arg0) {
        throw new UnsupportedOperationException();
    }

    public static SearchFormatSrc getFormatSrc(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static String getCacheLang() {
        throw new UnsupportedOperationException();
    }

    public static List<FormatCond> filter2Cond(FilterGroupDto arg0) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable createEmptyLookupTable() {
        throw new UnsupportedOperationException();
    }

    public static Map<Long,StLookupDto> getSearchDto(String arg0, List<FormatCond> arg1, long arg2, String arg3, boolean arg4) {
        throw new UnsupportedOperationException();
    }

    public static Format getSysFormat(StSearchInfo arg0, long arg1) {
        throw new UnsupportedOperationException();
    }

    public static void fillCacheDto(Map<String,Set<Long>> arg0) {
        throw new UnsupportedOperationException();
    }

    public static void fillCacheDto(String arg0, Collection<Long> arg1) {
        throw new UnsupportedOperationException();
    }

    public static StLookupDto getDto(String arg0, long arg1) {
        throw new UnsupportedOperationException();
    }

    public static void removeDto(String arg0, long arg1) {
        throw new UnsupportedOperationException();
    }

    public static List<SearchField> getFooterCondFields(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static int[] getStartEndRow(StParameter arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public static void cacheDto(String arg0, StLookupDto arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean containsDto(String arg0, long arg1) {
        throw new UnsupportedOperationException();
    }
}
