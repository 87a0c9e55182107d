package com.zaldator.core.ejb.bean.query;

import com.zaldator.core.share.localinterface.query.CombSetLocal;

import javax.ejb.Local;
import javax.ejb.Stateless;

/** The bean behind CombSetLocal, which the stress test bean injects; the view has no operations. */
@Stateless(name = "CombSetEJB")
@Local(CombSetLocal.class)
public class CombSetEJB implements CombSetLocal {
}
