package com.zaldator.core.share.util.ireport;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/** The addresses a printed PDF is mailed to; the handlers of the modules add theirs. */
public class PdfEmailDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> addressSet = new LinkedHashSet<>();

    public Set<String> getAddressSet() {
        return addressSet;
    }

    public void setAddressSet(Set<String> addressSet) {
        this.addressSet = addressSet;
    }
}
