/*
 * Pluggable string generator: originAccept says whether an implementation handles an origin, and
 * generate builds the value.
 */
package com.zaldator.erp.sho.share.interfaces;

import com.zaldator.core.share.data.SqlTable;

public interface GeneratedLOT {
	boolean originAccept( String _origin );
	String generate( String _origin,Long _legalEty,int digit, SqlTable _data,String[] global,String sep,String startWith);
}
