/*
 * Contract for pluggable string generators, each declaring through originAccept which module it
 * handles.
 */
package com.zaldator.erp.trdg.interfaces;

import com.zaldator.core.share.data.SqlTable;

public interface GeneratedLOT {
    String generate(String module, Long beId, int seqLength, SqlTable table, String[] keys, String tDate, String prefix);

    boolean originAccept(String module);
}
