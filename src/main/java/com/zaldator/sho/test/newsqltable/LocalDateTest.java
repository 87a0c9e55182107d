/*
 * Calls a series of java.time methods, such as building dates, shifting them, formatting with
 * ISO_DATE and measuring a Period, and prints the formatted date of today and the period in years,
 * months and days. Most results are discarded, and nothing is asserted.
 */
package com.zaldator.sho.test.newsqltable;

import com.zaldator.core.share.lib.DateFormatLib;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

public class LocalDateTest extends DateFormatLib{

  @Test
  public void createDate() {
    LocalDate date = LocalDate
        .of(2019, 10, 4);
    
    date = LocalDate.now();
    
    date = LocalDate.now().plusYears(12).minusMonths(10).plusWeeks(3);
    // with(DayOfWeek.SATURDAY) moves to the Saturday of the same Monday-based week, which can be
    // earlier or later than today.
    date = LocalDate.now().with(DayOfWeek.SATURDAY);
    
    date.getMonth();
    
    DateTimeFormatter f = DateTimeFormatter.ISO_DATE;
    String dataStr = f.format(LocalDate.now());
    
    System.out.println(dataStr);
    
    
    // The Period comes out negative once today is past the end date.
    Period p = Period.between(LocalDate.now(), LocalDate.of(2022, 3, 3));
    p.toTotalMonths();
    System.out.println("该期间一共包含" + p.getYears() + "年" + p.getMonths() + "月" + p.getDays() + "天");
    
    LocalDate.now().isEqual(LocalDate.now());
    
  }
}
