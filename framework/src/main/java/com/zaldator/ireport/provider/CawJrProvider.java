package com.zaldator.ireport.provider;

import com.zaldator.UserDto;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataSourceProvider;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;

/**
 * Gives a report its data: made for the user who prints with the options of reportDto, it
 * generates the data set (genData) and the data source the report runs over (create); the
 * parameters it adds go to the report as its parameters.
 */
public abstract class CawJrProvider implements JRDataSourceProvider {

    private UserDto user;
    private IreportParam reportDto;
    private final Map<String, Object> paraMap = new HashMap<>();

    public abstract CawReportDataSet genData();

    public UserDto getUser() {
        return user;
    }

    public void setUser(UserDto user) {
        this.user = user;
    }

    public IreportParam getReportDto() {
        return reportDto;
    }

    public void setReportDto(IreportParam reportDto) {
        this.reportDto = reportDto;
    }

    public Map<String, Object> getParaMap() {
        return paraMap;
    }

    public void addParam(String name, Object value) {
        paraMap.put(name, value);
    }

    @Override
    public boolean supportsGetFieldsOperation() {
        return false;
    }

    @Override
    public JRField[] getFields(JasperReport report) throws JRException {
        throw new JRException("The fields of " + getClass().getName() + " come from its report data");
    }

    @Override
    public void dispose(JRDataSource dataSource) throws JRException {
    }
}
