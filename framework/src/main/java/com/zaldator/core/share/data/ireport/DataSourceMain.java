package com.zaldator.core.share.data.ireport;

import com.zaldator.core.share.dto.FieldRight;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

/**
 * The data source a report runs over: the rows of the data set's main table (or the ones set by
 * setRows), a report field named "alias.field" read as CawReportDataSet.getValue finds it.
 */
public class DataSourceMain implements JRRewindableDataSource {

    public CawReportDataSet dataSet;

    protected final String progressKey;
    private List<Integer> rows;
    private int index = 0;

    public DataSourceMain(CawReportDataSet dataSet, String progressKey) {
        this.dataSet = dataSet;
        this.progressKey = progressKey;
    }

    /** Limits the report to these rows of the main table, in this order. */
    public void setRows(List<Integer> rows) {
        this.rows = rows;
        this.index = 0;
    }

    @Override
    public boolean next() throws JRException {
        int count = rows != null ? rows.size() : dataSet.getMainData() == null ? 0 : dataSet.getMainData().reccount();
        if (index < count) {
            index++;
            return true;
        }
        return false;
    }

    @Override
    public void moveFirst() throws JRException {
        index = 0;
    }

    @Override
    public Object getFieldValue(JRField jrf) throws JRException {
        int row = rows != null ? rows.get(index - 1) : index;
        return fieldValue(dataSet, dataSet.getMainQueryAlias(), row, jrf);
    }

    /**
     * A field's value for the report: null when the user may not see it, asterisks in a censored
     * text field, else the value in the class the report declares for the field.
     */
    static Object fieldValue(CawReportDataSet dataSet, String alias, int row, JRField jrf) throws JRException {
        FieldRight right = dataSet.getFieldRightMap().get(jrf.getName());
        if (FieldRight.hidden.equals(right)) {
            return null;
        }
        if (FieldRight.censored.equals(right)) {
            return String.class.equals(jrf.getValueClass()) ? "*****" : null;
        }
        return convert(dataSet.getValue(alias, row, jrf.getName()), jrf);
    }

    private static Object convert(Object value, JRField jrf) throws JRException {
        Class<?> cls = jrf.getValueClass();
        if (value == null || cls == null || cls.isInstance(value)) {
            return value;
        }
        if (String.class.equals(cls)) {
            return value.toString();
        }
        if (value instanceof Number || value instanceof String) {
            String text = value.toString().trim();
            try {
                if (BigDecimal.class.equals(cls)) {
                    return new BigDecimal(text);
                } else if (Double.class.equals(cls)) {
                    return Double.valueOf(text);
                } else if (Float.class.equals(cls)) {
                    return Float.valueOf(text);
                } else if (Long.class.equals(cls)) {
                    return new BigDecimal(text).longValue();
                } else if (Integer.class.equals(cls)) {
                    return new BigDecimal(text).intValue();
                } else if (Short.class.equals(cls)) {
                    return new BigDecimal(text).shortValue();
                } else if (BigInteger.class.equals(cls)) {
                    return new BigDecimal(text).toBigInteger();
                } else if (Boolean.class.equals(cls)) {
                    return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.valueOf(text);
                }
            } catch (NumberFormatException e) {
                throw new JRException("Field " + jrf.getName() + " holds \"" + text + "\", not a " + cls.getSimpleName(), e);
            }
        }
        throw new JRException("Field " + jrf.getName() + " holds a " + value.getClass().getName() + ", not a " + cls.getName());
    }
}
