package com.zaldator.web;

import com.zaldator.UserDto;
import com.zaldator.bean.view.NamecardData;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.UserConfig;

import org.apache.http.HttpResponse;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

public class WebUtil {

    public static String getFacesId(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void showDialog(CawDialog arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isUseI18n(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static void update(UIComponent arg0) {
        throw new UnsupportedOperationException();
    }

    public static void setDisabled(boolean arg0, String arg1, String arg2, String arg3, String arg4) {
        throw new UnsupportedOperationException();
    }

    public static ViewController getViewController() {
        throw new UnsupportedOperationException();
    }

    public static CawPattern getPattern(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static void setDisabled(boolean arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static void setDisabled(boolean arg0, String arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public static CawPattern getPattern(String arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static void setDisabled(boolean arg0, Serializable arg1) {
        throw new UnsupportedOperationException();
    }

    public static Map<String,MyMessLang> getMessLang() {
        throw new UnsupportedOperationException();
    }

    public static void update(String arg0, UIComponent arg1) {
        throw new UnsupportedOperationException();
    }

    public static Object getSearchDataFormatVal(SqlTable arg0, String arg1, int arg2, Map<String,CawPattern> arg3, boolean arg4, boolean arg5) {
        throw new UnsupportedOperationException();
    }

    public static void update(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9, String arg10, String arg11, String arg12, String arg13, String arg14, String arg15, String arg16, String arg17, String arg18, String arg19) {
        throw new UnsupportedOperationException();
    }

    public static void update(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9, String arg10, String arg11, String arg12, String arg13, String arg14, String arg15, String arg16, String arg17, String arg18, String arg19, String arg20, String arg21, String arg22) {
        throw new UnsupportedOperationException();
    }

    public static void update(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9, String arg10, String arg11, String arg12, String arg13, String arg14, String arg15, String arg16, String arg17, String arg18, String arg19, String arg20, String arg21, String arg22, String arg23) {
        throw new UnsupportedOperationException();
    }

    public static NamecardData getViewData() {
        throw new UnsupportedOperationException();
    }

    public static UIComponent findComponent(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static UserConfig getUserConfig() {
        throw new UnsupportedOperationException();
    }

    public static UserDto getCurrentUserInfo() {
        throw new UnsupportedOperationException();
    }

    public static void setReadonly(boolean arg0, Serializable arg1) {
        throw new UnsupportedOperationException();
    }

    public static void update(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6) {
        throw new UnsupportedOperationException();
    }

    public static void update(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5) {
        throw new UnsupportedOperationException();
    }

    public static void update(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7) {
        throw new UnsupportedOperationException();
    }

    public static void setReadonly(boolean arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6) {
        throw new UnsupportedOperationException();
    }

    public static void setReadonly(boolean arg0, String arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public static void setReadonly(boolean arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static void setReadonly(boolean arg0, String arg1, String arg2, String arg3, String arg4, String arg5) {
        throw new UnsupportedOperationException();
    }

    public static void setReadonly(boolean arg0, String arg1, String arg2, String arg3, String arg4) {
        throw new UnsupportedOperationException();
    }

    public static void askif(String arg0, Object arg1, String arg2, String arg3, DialogCallback arg4) {
        throw new UnsupportedOperationException();
    }

    public static void askif(String arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static void askif(String arg0, Object arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public static void update(String arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static void update(String arg0, String arg1, String arg2, String arg3, String arg4) {
        throw new UnsupportedOperationException();
    }

    public static void update(String arg0, String arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public static Object getFrameHash(String arg0, Map<String,String> arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isDebug() {
        throw new UnsupportedOperationException();
    }

    public static Object encodeHtmlText(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void setRendered(boolean arg0, Serializable arg1) {
        throw new UnsupportedOperationException();
    }

    public static void setRendered(boolean arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static void setRendered(boolean arg0, String arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public static void setRendered(boolean arg0, String arg1, String arg2, String arg3, String arg4) {
        throw new UnsupportedOperationException();
    }

    public static CawPattern getSearchFieldPattern(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static void setRendered(boolean arg0, String arg1, String arg2, String arg3, String arg4, String arg5) {
        throw new UnsupportedOperationException();
    }

    public static void setRendered(boolean arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6) {
        throw new UnsupportedOperationException();
    }

    public static void setVisible(boolean arg0, String arg1, String arg2, String arg3, String arg4) {
        throw new UnsupportedOperationException();
    }

    public static void showMessageInfo(HttpResponse arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static void showMessageInfo(boolean arg0, List<CheckMsg> arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public static Object encodeJsText(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void showMessage(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static void showMessage(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static FrameRight getFrameRight(String arg0, long arg1) {
        throw new UnsupportedOperationException();
    }

    public static void update(String... arg0) {
        throw new UnsupportedOperationException();
    }

    public static String encodeMess(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static Object encodeMess(Serializable arg0) {
        throw new UnsupportedOperationException();
    }

    public static void openFrame(String arg0, Map<String,Object> arg1) {
        throw new UnsupportedOperationException();
    }

    public static void openFrame(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void update(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9, String arg10, String arg11) {
        throw new UnsupportedOperationException();
    }

    public static void update(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9, String arg10, String arg11, String arg12) {
        throw new UnsupportedOperationException();
    }

    public static void update(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9, String arg10, String arg11, String arg12, String arg13) {
        throw new UnsupportedOperationException();
    }

    public static void update(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9, String arg10, String arg11, String arg12, String arg13, String arg14) {
        throw new UnsupportedOperationException();
    }

    public static void focusComponent(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void update(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9, String arg10, String arg11, String arg12, String arg13, String arg14, String arg15, String arg16, String arg17, String arg18) {
        throw new UnsupportedOperationException();
    }
}
