/*
 * Parses saved sample quotation pages from the classpath with jsoup, then prints a raw header
 * selection, the parsed header bean and the parsed footer rows. The footer processor splits the
 * second cell of each row into item, maker and model using two regexes, tried in order. If neither
 * matches, it falls back to the trimmed text. test2 repeats the same steps on a page with several
 * rows. Nothing is asserted, so both tests pass unless parsing throws.
 */
package com.zaldator.sho.test.htmlcollector;

import com.zaldator.erp.sho.share.Parsable;
import com.zaldator.htmlcollector.ParserUtil;

import java.io.IOException;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.junit.Test;

public class Test1 {

  @Test
  public void test() throws IOException {
    // The page is read from META-INF on the classpath as UTF-8. The third argument is the base URI
    // that jsoup uses to resolve relative links.
    Document doc = Jsoup.parse(Test1.class.getClassLoader().getResourceAsStream("META-INF/paris.fleetship.com.sample.htm"), "UTF-8", "http://paris.fleetship.com");
    Elements headerElements = doc.select("#quotForm > table > tbody > tr:nth-child(3) > td:nth-child(2) > table > tbody > tr > td > table > tbody > tr:nth-child(1) > td > table > tbody > tr:nth-child(1) > td:nth-child(2)");
    System.out.println(headerElements);
    SampleSQHeaderBean sampleSQHeaderBean = ParserUtil.parse(SampleSQHeaderBean.class, doc);
    // The processor ignores beans that are not footer rows and rows with fewer than two cells,
    // because it reads elements.get(1).
    BiConsumer<Parsable, Elements> processor = (obj, elements) -> {
        if(obj==null || !(obj instanceof SampleSQFooterBean)) return;
        if(elements.size()<2) return;
        String rawData = elements.get(1).text();
        // The greedy groups split at the last " Maker: " and " Model: ". For example, "Bolt M6
        // Maker: K Model: X1" gives item "Bolt M6", maker "K" and model "X1".
        Pattern p = Pattern.compile("(.*) Maker: (.*) Model: ((.*))");
        Matcher m = p.matcher(rawData);
        if (m.find()) {
          // The body does not use i, so the result equals a single pass of the setters.
          for (int i = 0; i < m.groupCount(); ++i) {
            ((SampleSQFooterBean) obj).setItem(m.group(1));
            ((SampleSQFooterBean) obj).setMakerCode(m.group(2));
            ((SampleSQFooterBean) obj).setModel(m.group(3));
          }
          return;
        }
        // This pattern is tried only when the text has no " Model: " part after " Maker: ". Group
        // 2 then takes everything after the marker.
        p = Pattern.compile("(.*) Maker: ((.*))");
        m = p.matcher(rawData);
        if (m.find()) {
          for (int i = 0; i < m.groupCount(); ++i) {
            ((SampleSQFooterBean) obj).setItem(m.group(1));
            ((SampleSQFooterBean) obj).setMakerCode(m.group(2));
          }
          return;
        }
        ((SampleSQFooterBean) obj).setItem(rawData.trim());
    };
    // The last lambda returns true for every element it gets.
    List<Parsable> footerList = ParserUtil.parseFooter_for_standard_table_element(SampleSQFooterBean.class, doc, processor, e ->{return true;});
    System.out.println(sampleSQHeaderBean);
    System.out.println(footerList);
  }

  @Test
  public void test2() throws IOException {
    // The steps are the same as in test, with the multi-row sample page.
    Document doc = Jsoup.parse(Test1.class.getClassLoader().getResourceAsStream("META-INF/paris.fleetship.com.sample_multi_rows.htm"), "UTF-8", "http://paris.fleetship.com");
    Elements headerElements = doc.select("#quotForm > table > tbody > tr:nth-child(3) > td:nth-child(2) > table > tbody > tr > td > table > tbody > tr:nth-child(1) > td > table > tbody > tr:nth-child(1) > td:nth-child(2)");
    System.out.println(headerElements);
    SampleSQHeaderBean sampleSQHeaderBean = ParserUtil.parse(SampleSQHeaderBean.class, doc);
    BiConsumer<Parsable, Elements> processor = (obj, elements) -> {
      if(obj==null || !(obj instanceof SampleSQFooterBean)) return;
      if(elements.size()<2) return;
      String rawData = elements.get(1).text();
      Pattern p = Pattern.compile("(.*) Maker: (.*) Model: ((.*))");
      Matcher m = p.matcher(rawData);
      if (m.find()) {
        for (int i = 0; i < m.groupCount(); ++i) {
          ((SampleSQFooterBean) obj).setItem(m.group(1));
          ((SampleSQFooterBean) obj).setMakerCode(m.group(2));
          ((SampleSQFooterBean) obj).setModel(m.group(3));
        }
        return;
      }
      p = Pattern.compile("(.*) Maker: ((.*))");
      m = p.matcher(rawData);
      if (m.find()) {
        for (int i = 0; i < m.groupCount(); ++i) {
          ((SampleSQFooterBean) obj).setItem(m.group(1));
          ((SampleSQFooterBean) obj).setMakerCode(m.group(2));
        }
        return;
      }
      ((SampleSQFooterBean) obj).setItem(rawData.trim());
    };
    List<Parsable> footerList = ParserUtil.parseFooter_for_standard_table_element(SampleSQFooterBean.class, doc, processor, e ->{return true;});
    System.out.println(sampleSQHeaderBean);
    System.out.println(footerList);
  }
}
