/*
 * Serializable settings record with no behaviour of its own: seven strings and one boolean, each
 * read and written through a plain getter and setter pair. Nothing is checked or derived, so
 * whatever a setter receives, null or empty included, is handed back unchanged by the matching
 * getter.
 */
package com.zaldator.erp.core.share.meta.closedSetting;

import java.io.Serializable;

public class ClosedSetting implements Serializable {

  /**
   * A fixed serialVersionUID lets serialized copies be read back while the class stays compatible;
   * changing it makes previously serialized instances fail to deserialize.
   */
  private static final long serialVersionUID = -1821016872823879401L;
  private String module;
  private String ejbClass;
  private String ejbMethod1;
  private String ejbMethod2;
  private String filterSearch;
  private String jsfClass;
  private String jsfXhtml;
  private boolean auto;

  /**
   * Leaves every string null and auto false, so callers must fill the object through its setters.
   */
  public ClosedSetting() {
  }

  public String getModule() {
    return module;
  }

  public void setModule(String module) {
    this.module = module;
  }

  public String getEjbClass() {
    return ejbClass;
  }

  public void setEjbClass(String ejbClass) {
    this.ejbClass = ejbClass;
  }

  public String getEjbMethod1() {
    return ejbMethod1;
  }

  public void setEjbMethod1(String ejbMethod1) {
    this.ejbMethod1 = ejbMethod1;
  }

  public String getEjbMethod2() {
    return ejbMethod2;
  }

  public void setEjbMethod2(String ejbMethod2) {
    this.ejbMethod2 = ejbMethod2;
  }

  public String getFilterSearch() {
    return filterSearch;
  }

  public void setFilterSearch(String filterSearch) {
    this.filterSearch = filterSearch;
  }

  public String getJsfClass() {
    return jsfClass;
  }

  public void setJsfClass(String jsfClass) {
    this.jsfClass = jsfClass;
  }

  public String getJsfXhtml() {
    return jsfXhtml;
  }

  public void setJsfXhtml(String jsfXhtml) {
    this.jsfXhtml = jsfXhtml;
  }

  /**
   * Uses the is-prefix that JavaBean conventions expect for a primitive boolean property.
   */
  public boolean isAuto() {
    return auto;
  }

  public void setAuto(boolean auto) {
    this.auto = auto;
  }
}
