package com.zaldator.core.share.util.ireport;

import java.util.Set;

public class PdfEmailDto {

    public Set<String> getAddressSet() {
        throw new UnsupportedOperationException();
    }
}
