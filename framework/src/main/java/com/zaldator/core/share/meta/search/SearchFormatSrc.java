package com.zaldator.core.share.meta.search;

import java.util.List;

public class SearchFormatSrc {

    public List<SearchField> getCondFields() {
        throw new UnsupportedOperationException();
    }
}
