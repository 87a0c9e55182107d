package com.zaldator.core.share.meta.search;

import java.util.List;

public class Format {

    public List<FormatSort> getSorts() {
        throw new UnsupportedOperationException();
    }

    public void setSorts(List<FormatSort> arg0) {
        throw new UnsupportedOperationException();
    }

    public List<FormatCol> getCols() {
        throw new UnsupportedOperationException();
    }
}
