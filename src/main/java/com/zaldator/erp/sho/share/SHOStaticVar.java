/*
 * Holds the application's shared constants: its name, used as the prefix for the EJB JNDI names, a
 * log prefix, a cache key, REST paths and a marker string. It also defines the Period choices,
 * parsed from text into an Optional.
 */
package com.zaldator.erp.sho.share;

import java.util.Optional;

public class SHOStaticVar {
  public static final String appName = "ce01_xsho";
  public static final String errorLogHeader = "sho app:";

  public static enum Period {
    month, weekStartWithSunday, weekStartWithMonday;
    /**
     * Trims the text and then matches it exactly and case-sensitively. For example, " month "
     * gives Optional.of(month), while "Month" or any other value gives Optional.empty(). A null
     * argument throws NullPointerException at trim.
     */
    public static Optional<Period> getPeriod(String period) {
      if (period.trim().equals("month")) {
        return Optional.of(Period.month);
      } else if (period.trim().equals("weekStartWithSunday")) {
        return Optional.of(Period.weekStartWithSunday);
      } else if (period.trim().equals("weekStartWithMonday")) {
        return Optional.of(Period.weekStartWithMonday);
      } else {
        return Optional.empty();
      }
    }
  };

  public static class SHOEJB {
    /**
     * Both names are the application name followed by a slash, so "ce01_xsho/SHOBaseEJB" and
     * "ce01_xsho/SHOSearchEJB".
     */
    public static final String SHOBaseEJB = appName + "/SHOBaseEJB";
    public static final String SHOSearchEJB = appName + "/SHOSearchEJB";
  }

  public static class CACHE_KEYS {
    public static final String ISMODIFIED = "xsho:isModified";

  }

  public static class SHORESTFUL {
    public static final String rootPath = "sho";
    /**
     * Nests under rootPath, giving "sho/sho".
     */
    public static final String debugPath = rootPath + "/sho";
  }

  public static final String FIELDS_NOT_EXISTED_IN_HTML = "NOT_EXISTED_IN_HTML";
}
