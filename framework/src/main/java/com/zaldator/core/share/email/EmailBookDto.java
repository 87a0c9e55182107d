/*
 * A serializable bean pairing a display name with an email address, both starting as empty
 * strings.
 */
package com.zaldator.core.share.email;

import java.io.Serializable;

/** An address of a user's email book. */
public class EmailBookDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name = "";
    private String email = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
