package com.zaldator.core.share.util;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.core.share.util.ireport.ReportBaseDto;

/** The print settings of a report: an object of the report's settings class (its reportDto). */
public class PrintUtil {

    /**
     * The settings the screen chose (reportDto) as an object of the report's settings class, for
     * the report code given (kept when empty); the screen's own object when it is of that class
     * already or the report names none.
     */
    public static IreportParam initReportDtoBySettingInfoJSON(String reportDtoName, ReportBaseDto reportDto, String reportCode) {
        IreportParam param = reportDto;
        if (reportDtoName != null && !reportDtoName.isEmpty() && (reportDto == null || !reportDto.getClass().getName().equals(reportDtoName))) {
            param = reportDto == null ? initReportDtoByName(reportDtoName)
                    : (IreportParam) JSON.parseObject(JSON.toJSONString(reportDto), settingsClass(reportDtoName));
        }
        if (param != null && reportCode != null && !reportCode.isEmpty()) {
            param.setReportCode(reportCode);
        }
        return param;
    }

    /** A new object of the settings class named (ReportBaseDto when none is named). */
    public static IreportParam initReportDtoByName(String reportDtoName) {
        if (reportDtoName == null || reportDtoName.isEmpty()) {
            return new ReportBaseDto();
        }
        try {
            return (IreportParam) settingsClass(reportDtoName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("report settings class " + reportDtoName, e);
        }
    }

    private static Class<?> settingsClass(String name) {
        try {
            return Class.forName(name, true, PrintUtil.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("report settings class " + name, e);
        }
    }
}
