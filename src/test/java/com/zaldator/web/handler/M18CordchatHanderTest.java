/*
 * Round-trips the handler's configuration: a JSON SyncConfig is loaded into the invite and kick
 * SqlTables, rows are edited there, and storeCordchatCfg rebuilds a config that is serialized and
 * parsed again. The assertions fix how teams map to a cell: the single team reads as Sales, and
 * the cell text "Sales, Support" is stored as two names without the space.
 */
package com.zaldator.web.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.zaldator.cordchat.SyncConfig;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;

import java.util.Arrays;

import org.junit.Test;

/** The Cordchat rows that the global setting's grids edit are what its configuration stores. */
public class M18CordchatHanderTest {

    @Test
    public void theGridRowsAreStoredAsTheInvitationsAndRemovals() {
        M18CordchatHander handler = new M18CordchatHander();
        // The invite carries a condition, a filter group with one criteria, which must survive the
        // round trip unchanged.
        handler.initCordchatCfg(JSON.parseObject("{\"sendInvite\":true,\"invites\":[{\"team\":[\"Sales\"],\"role\":\"Member\","
                + "\"cond\":{\"mode\":\"and\",\"criterias\":[{\"field\":\"cus.code\",\"operator\":\"EQUAL\",\"value\":\"C1\"}]}}]}",
                SyncConfig.class));
        SqlTable invites = handler.getInviteTable();
        assertEquals(1, invites.size());
        assertEquals("Sales", invites.getValueStr(1, "team"));
        invites.setValue(1, "team", "Sales, Support");
        SqlTable kicks = handler.getKickTable();
        kicks.setValue(kicks.addRow(), "team", "Sales");
        // Serializing and reparsing checks what the stored object gives as JSON, not only its
        // in-memory form.
        SyncConfig stored = JSON.parseObject(JSON.toJSONString(handler.storeCordchatCfg()), SyncConfig.class);
        assertEquals(Arrays.asList("Sales", "Support"), stored.getInvites().get(0).getTeam());
        assertEquals("Member", stored.getInvites().get(0).getRole());
        assertEquals("C1", ((FilterCriteriaDto) JSON.parseObject(JSON.toJSONString(stored.getInvites().get(0).getCond()),
                FilterGroupDto.class).getCriterias().get(0)).getValue());
        assertEquals(Arrays.asList("Sales"), stored.getKicks().get(0).getTeam());
        // A kick row added in the grid has no condition, and it is stored as null.
        assertNull(stored.getKicks().get(0).getCond());
    }
}
