package com.zaldator.core.ejb.bean.general.mess;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.localinterface.general.MessLocal;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.restful.MessRestful;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * The users' own message texts (mymess: a code and its text in each language, one column a
 * language). They are laid over the texts that ship with the program (MessLib), so a code a user
 * renamed reads as the user wrote it. The rows of codes are served at the REST root (MessRestful).
 */
@Stateless(name = "MessEJB")
@Local({MessLocal.class, MessRestful.class})
public class MessEJB implements MessLocal, MessRestful {

    /** Lays every row of mymess over the texts. */
    @Override
    public void updateMess() {
        putMess(CawDs.getSqlResult("select * from mymess"));
    }

    /** Lays the rows of mymess of the codes (separated by ';') over the texts. */
    @Override
    public void renewalMess(String codes) {
        Set<String> codeSet = split(codes);
        if (!codeSet.isEmpty()) {
            putMess(readMess(codeSet));
        }
    }

    /**
     * The mymess rows of the codes (separated by ';'); a code that has no row comes as a new row
     * (id 0) holding the texts that ship with the program, "" where a language has none.
     */
    @Override
    public SqlTable getMessData(String codes) {
        Set<String> codeSet = split(codes);
        SqlTable table = codeSet.isEmpty() ? CawDs.getSqlResult("select * from mymess where 1 = 0") : readMess(codeSet);
        if (table == null) {
            return null;
        }
        Set<String> found = new LinkedHashSet<>();
        for (int row = 1; row <= table.size(); row++) {
            found.add(table.getString(row, "code"));
        }
        for (String code : codeSet) {
            if (found.contains(code)) {
                continue;
            }
            int row = table.addRow();
            table.setValue(row, "id", 0L);
            table.setValue(row, "code", code);
            for (MyMessLang lang : MessLib.getMessInfo().getLangs().values()) {
                if (table.isFieldExist(lang.getKey())) {
                    String text = MessLib.getMess(lang.getKey(), code);
                    table.setValue(row, lang.getKey(), code.equals(text) ? "" : text);
                }
            }
        }
        return table;
    }

    /** The table of getMessData. */
    @Override
    public Response wsGetMessInfo(String messCode) {
        return CheckMsgLib.getSqlTableRespBuilder(getMessData(messCode)).build();
    }

    private static SqlTable readMess(Set<String> codes) {
        StringBuilder sql = new StringBuilder("select * from mymess where code in (");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < codes.size(); i++) {
            names.add(":c" + i);
        }
        sql.append(String.join(", ", names)).append(")");
        MacQuery query = new MacQuery(sql.toString());
        int i = 0;
        for (String code : codes) {
            query.addParam("c" + i++, code);
        }
        return CawDs.getSqlResult(query);
    }

    private static void putMess(SqlTable mess) {
        if (mess == null) {
            return;
        }
        for (int row = 1; row <= mess.size(); row++) {
            String code = mess.getString(row, "code");
            if (code == null || code.isEmpty()) {
                continue;
            }
            for (MyMessLang lang : MessLib.getMessInfo().getLangs().values()) {
                if (!mess.isFieldExist(lang.getKey())) {
                    continue;
                }
                String text = mess.getString(row, lang.getKey());
                if (text != null && !text.isEmpty()) {
                    MessLib.putMess(lang.getKey(), code, text);
                }
            }
        }
    }

    private static Set<String> split(String codes) {
        Set<String> set = new LinkedHashSet<>();
        if (codes != null) {
            for (String code : codes.split(";")) {
                if (!code.trim().isEmpty()) {
                    set.add(code.trim());
                }
            }
        }
        return set;
    }
}
