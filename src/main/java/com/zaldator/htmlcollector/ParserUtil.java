/*
 * Fills Parsable beans from jsoup documents according to annotations on fields and classes. parse
 * fills one bean, each field taking the first element matched by its own selector.
 * parseFooter_for_standard_table_element builds head and row selectors and passes the cells to
 * parseFooter, which maps cell positions to fields. Each value goes through assignFieldValue,
 * which reads it and converts it, and then through callSetMethod, which invokes the setter. Most
 * failures are printed and leave the field unset.
 */
package com.zaldator.htmlcollector;

import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.sho.share.DateUtil;
import com.zaldator.erp.sho.share.Parsable;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.htmlcollector.annotation.HCColumnInfo;
import com.zaldator.htmlcollector.annotation.HCConvertor;
import com.zaldator.htmlcollector.annotation.HCCssSelector;
import com.zaldator.htmlcollector.convert.Convert;
import com.zaldator.logging.CawLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.apache.commons.beanutils.ConvertUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ParserUtil {
  /**
   * Treats an element as hidden only when its inline style contains the exact text display:none,
   * so a spaced form such as display: none counts as visible.
   */
  private static boolean vaildElement(Element e) {
    if (e.hasAttr("style")) {
      String style = e.attr("style");
      if (style.contains("display:none")) return false;
    }
    return true;
  }

  /**
   * Returns null, not an empty list, when data is empty or a bean cannot be instantiated.
   * needHandle filters rows before a bean is made, and change runs after setDefaultValues.
   */
  public static List<Parsable> parseFooter(Class<? extends Parsable> clazz, Elements title, List<Elements> data, BiConsumer<Parsable, Elements> change, Predicate<Elements> needHandle) {
    List<Parsable> result = ListLib.newList();

    if (SHOUtil.noData(data)) return null;
    HCConvertor defct = null;
    // The first class-level HCConvertor is the default for fields without their own.
    if (SHOUtil.hasData(clazz.getAnnotationsByType(HCConvertor.class))) defct = clazz.getAnnotationsByType(HCConvertor.class)[0];
    Set<Field> fields = ClassLib.getAllFields(clazz);

    // map fields by declared column order and by header alias
    Map<Integer, Field> order_map = new HashMap<>();
    Map<String, Field> head_map = new HashMap<>();

    for (Field field : fields) {
      if (field.isAnnotationPresent(HCColumnInfo.class)) {
        HCColumnInfo ci = field.getAnnotation(HCColumnInfo.class);
        int order = ci.order();
        String col_name = ci.alias();

        // Fields with order 0 or less are reached only through their alias; aliases are
        // upper-cased so header matching ignores case.
        if (order > 0) order_map.put(order, field);
        if (!StringLib.isEmpty(col_name) ) {
          head_map.put(col_name.toUpperCase(), field);
        }
      }
    }

    // header text overrides the declared column order

    if (SHOUtil.hasData(title)) {

      // Only visible th cells take a position, and blank headers still take one. With headers Id,
      // blank and Name, where a field has alias NAME, position 3 maps to that field, replacing any
      // field declared with order 3 after a warning.
      int order = 0;

      for (Element element : title) {
        if (!vaildElement(element)) continue;

        order += 1;
        String column_name = element.text().trim();
        if (!column_name.equals("")) {
          if (head_map.containsKey(column_name.toUpperCase())) {

            order_map.compute(order, (k, v) -> {
              if (v != null) CawLog.warn(new StringBuilder().append("this field order will be overwrite; ").append(v.getName()).toString());
              return head_map.get(column_name.toUpperCase());
            });
          }
        }
      }
    }


    // Counts every entry of data, including null, empty and filtered rows, so vaild_row receives
    // the row's 1-based position in the list.
    int raw_row_num = 0;
    for (Elements cells : data) {
      raw_row_num += 1;
      if (cells == null) continue;
      if (cells.size() <= 0) continue;
      if (needHandle != null && !needHandle.test(cells)) continue;

      Parsable n = null;
      try {
        n = clazz.newInstance();
      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }

      // One failed instantiation abandons the whole parse, discarding rows already built.
      if (n == null) return null;

      if (!n.vaild_row(raw_row_num, cells)) continue;

      int order = 0;
      for (Element element : cells) {

        if (!vaildElement(element)) continue;

        if (!n.vaild_cell(element)) continue;

        // Incremented only after the checks, so skipped cells take no position: with cells A,
        // hidden B and C, cell C is read as position 2.
        order += 1;

        if (order_map.containsKey(order)) {
          Field field = order_map.get(order);

          assignFieldValue(field, element, defct, n);
        }

      }




      n.setDefaultValues();

      if (change != null) change.accept(n, cells);

      result.add(n);

    }

    if (CawLib.isApDebug() && SHOUtil.hasData(result)) {
      for (Parsable element : result) {
        CawLog.info(element.toString());
      }
    }
    

    return result;
  }

  /**
   * Returns null when the class lacks HCCssSelector, when both value and table_body are empty, or
   * when no body rows match.
   */
  public static List<Parsable> parseFooter_for_standard_table_element(Class<? extends Parsable> clazz , Document doc, BiConsumer<Parsable, Elements> change, Predicate<Elements> needHandle) {
    if (!clazz.isAnnotationPresent(HCCssSelector.class)) return null;

    if (SHOUtil.noData(clazz.getAnnotationsByType(HCCssSelector.class))) {
      CawLog.error("lack Annotation HCCssSelector");
      return null;
    }

    HCCssSelector cs = clazz.getAnnotationsByType(HCCssSelector.class)[0];

    String root = cs.value();
    String table_head = cs.table_head();
    String table_body = cs.table_body();

    if (root.equals("") && table_body.equals("")) {
      CawLog.error("value and table_body cannot be empty both");
      return null;
    }

    String rows_location = root;
    String head_location = root;


    // With value #t and neither table_body nor table_head set, rows come from "#t >tbody> tr" and
    // the head from "#t >thead> tr"; a given table_head is used as written, with no row step
    // appended.
    if (!table_body.equals("")) {
      rows_location += " " + table_body + "> tr";
    } else {
      rows_location += " >tbody> tr";
    }

    if (!table_head.equals("")) {
      head_location += " " + table_head;
    } else {
      head_location += " >thead> tr";
    }

    Elements heads = doc.select(head_location);

    // Only the first head row's direct th cells become titles; without a head, title stays null
    // and only declared orders apply.
    Elements title = null;
    if (SHOUtil.hasData(heads)) {
      Element head = heads.get(0);
      title = head.select(" > th");
    }

    List<Elements> data = ListLib.newList();
    Elements rows = doc.select(rows_location);


    if (SHOUtil.noData(rows)) {
      CawLog.error("cannot find element for table > tbody > tr " + rows_location);
      return null;
    }

    for (Element row : rows) {
      if (row.hasAttr("style")) {
        String style = row.attr("style");
        if (style.contains("display:none")) continue;
      }

      Elements cells = row.select(" > td");
      if (cells != null && cells.size() > 0 ) {
        data.add(cells);
      }
    }

    return parseFooter(clazz, title, data, change, needHandle);
  }

  /**
   * A field-level HCConvertor replaces the class default. The VALUE type reads the element's form
   * value, and any other setting reads its text. A non-empty dateFormat wins over a converter
   * class and is parsed with an English locale.
   */
  private static void assignFieldValue(Field field, Element element, HCConvertor defCt, Parsable n) {
    String rawVal = "";
    Object val = null;

    if (element != null && field != null) {

      HCConvertor ct = defCt;
      if (field.isAnnotationPresent(HCConvertor.class)) {
        ct = field.getAnnotation(HCConvertor.class);
      }

      if (ct != null && ct.type() != null && ct.type() == HCConvertor.ValueType.VALUE) {
        rawVal = element.val().trim();
      } else {
        rawVal = element.text().trim();
      }

      if (ct != null && !ct.dateFormat().equals("") && !rawVal.equals("")) {
        SimpleDateFormat sdf = DateUtil.getSimpleDateFormat(ct.dateFormat(), Locale.ENGLISH);
        try {
          val = sdf.parse(rawVal);
        } catch (ParseException e) {
          e.printStackTrace();
        }
      } else if (ct != null && ct.value() != null && ct.value() != void.class) {
        try {
          Convert<String> convert = (Convert<String>) ct.value().newInstance();
          if (convert != null) {
            val = convert.convert(n.getClass(), rawVal, element);
          }
        } catch (InstantiationException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      }


      // A failed date parse or converter leaves val null, so the trimmed raw string is passed on
      // instead.
      if (val == null) val = rawVal;
      if (val == null) val = rawVal;

      if (val != null) {

        callSetMethod(field, n, val);
      }

    } else if (field != null) {
      // record fields whose element is missing from the page
      n.getContext().computeIfPresent("NOT_EXISTED_IN_HTML", (k, v) -> {
        if (v instanceof List) ((List<Field>) v).add(field);
        return v;
      });
    }

  }


  /**
   * Returns null when the bean cannot be instantiated. A selector with no match reaches
   * assignFieldValue with a null element.
   */
  public static <T extends Parsable> T parse(Class<T> clazz, Document c) {
    Set<Field> fields = ClassLib.getAllFields(clazz);
    T n = null;

    try {
      n = clazz.newInstance();
    } catch (InstantiationException | IllegalAccessException e1) {
      e1.printStackTrace();
    }

    if (n == null) return null;


    HCConvertor defct = null;
    if (SHOUtil.hasData(clazz.getAnnotationsByType(HCConvertor.class))) defct = clazz.getAnnotationsByType(HCConvertor.class)[0];

    for (Field field : fields) {
      if (field.isAnnotationPresent(HCCssSelector.class)) {
        HCCssSelector cs = field.getAnnotation(HCCssSelector.class);

        assignFieldValue(field, c.select(cs.value()).first(), defct, n);


      }
    }

    n.setDefaultValues();

    if (CawLib.isApDebug()) CawLog.info(n.toString());

    return n;
  }


  /**
   * Nothing is written when there is no setter. An empty value for a Date field sets
   * DateLib.getEmptyTime(), and any other value is converted to the field type by ConvertUtils.
   * Reflection errors are logged with the field, class and value.
   */
  private static void callSetMethod(Field field, Object n, Object val) {
    Class<?> type = field.getType();

    try {
      Method method = ClassLib.getSetter(field);

      if (method == null) return;
      if (val == null) return;

      try {
        try {
          if (CawLib.isApDebug()) System.out.println(new StringBuilder().append("dptest ").append(val.toString()).append(" ").append(type.getName()).append(" ").append(field.getName()).toString());
          if (type.equals(Date.class) && val.toString().equals("")) {
            method.invoke(n, DateLib.getEmptyTime());
          } else {
            method.invoke(n, ConvertUtils.convert(val, type));
          }
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
          CawLog.error(String.format("field: %s, Object: %s, Value: %s", field.getName().toString(), n.getClass().getName().toString(), val.toString()));
        } catch (InvocationTargetException e) {
          e.printStackTrace();
          CawLog.error(String.format("field: %s, Object: %s, Value: %s", field.getName().toString(), n.getClass().getName().toString(), val.toString()));
        }
      } catch (IllegalAccessException e) {
        e.printStackTrace();
        CawLog.error(String.format("field: %s, Object: %s, Value: %s", field.getName().toString(), n.getClass().getName().toString(), val.toString()));
      }
    } catch (SecurityException e) {
      e.printStackTrace();
      CawLog.error(String.format("field: %s, Object: %s, Value: %s", field.getName().toString(), n.getClass().getName().toString(), val.toString()));
    }
  }


}
