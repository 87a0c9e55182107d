/*
 * Registers the view-scoped managed bean trdgProductDisassembly, with all behaviour inherited
 * unchanged from PapdBase.
 */
package com.zaldator.erp.trdg.bean.view.module;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgProductDisassembly")
@ViewScoped
public class ProductDisassemblyBean extends PapdBase {

  private static final long serialVersionUID = -4074085198590910760L;

}
