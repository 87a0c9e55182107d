/*
 * Turns a quantity cell's text into a Double, but only for SampleSQFooterBean rows; any other bean
 * type gets 0.0. The scan keeps the digits, skips spaces and stops at the first other character.
 */
package com.zaldator.sho.test.htmlcollector;

import com.zaldator.erp.sho.share.Parsable;
import com.zaldator.htmlcollector.convert.Convert;

import org.jsoup.nodes.Element;

public class QtyConvertor implements Convert<Double> {

  @Override
  public Double convert(Class<? extends Parsable> type, String rawData, Element element) {
    if (type.equals(SampleSQFooterBean.class)) {
      StringBuffer data = new StringBuffer();
      for (char c : rawData.toCharArray()) {
        if (c == ' ' || Character.isDigit(c)) {
          if (Character.isDigit(c)) {
            data.append(c);
          }
          continue;
        } else {
          break;
        }
      }
      // For example, "1 2 pcs" keeps "12" and gives 12.0, and "3.5" stops at the dot and gives
      // 3.0. If the text starts with any other character, data stays empty and parseDouble throws
      // NumberFormatException.
      return Double.parseDouble(data.toString());
    } else {
      return 0.0d;
    }
  }

}
