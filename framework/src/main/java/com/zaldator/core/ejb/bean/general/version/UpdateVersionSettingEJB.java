package com.zaldator.core.ejb.bean.general.version;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.VersionType;
import com.zaldator.core.share.localinterface.general.UpdateVersionSettingLocal;

import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * How the modules number the revisions of their records, per business entity (versionsetting:
 * moduleType, beId, manualUpdate, sequenceType).
 */
@Stateless(name = "UpdateVersionSettingEJB")
@Local(UpdateVersionSettingLocal.class)
public class UpdateVersionSettingEJB implements UpdateVersionSettingLocal {

    public static final String MANUAL_UPDATE = "ManualUpdate";
    public static final String AUTO_UPDATE = "AutoUpdate";
    public static final String NUM_SEQUENCE = "NumSequence";

    /**
     * The module's setting in the business entity: ManualUpdate when users raise the revision
     * themselves, else AutoUpdate; with no setting the program raises it, in numbers.
     */
    @Override
    public VersionType getModuleSetting(long beId, String moduleName) {
        MacQuery query = new MacQuery("select manualUpdate, sequenceType from versionsetting"
                + " where beId = :beId and moduleType = :moduleType");
        query.addParam("beId", beId);
        query.addParam("moduleType", moduleName);
        SqlTable table = CawDs.getSqlResult(query);
        if (table == null || table.size() == 0) {
            return new VersionType(AUTO_UPDATE, NUM_SEQUENCE);
        }
        String sequenceType = table.getString(1, "sequenceType");
        return new VersionType(table.getBoolean(1, "manualUpdate") ? MANUAL_UPDATE : AUTO_UPDATE,
                sequenceType == null || sequenceType.isEmpty() ? NUM_SEQUENCE : sequenceType);
    }
}
