/*
 * Applies a JSON SyncConfig to a SqlEntity, either removing its user from a chat team or inviting
 * it to one. Both handlers return silently unless the global option holds a token and a server and
 * the config's kick or invite flag is set with a non-empty list. The user is resolved from entity
 * fields read through getValue. getCordchatId prefers the user-name field and falls back to email,
 * while getEmail prefers the email field and falls back to the user record found by name. In each
 * list, only the first entry that has a team and passes its condition is acted on.
 */
package com.zaldator.erp.core.share.lib;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.cordchat.InviteConfig;
import com.zaldator.cordchat.KickConfig;
import com.zaldator.cordchat.SyncConfig;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.EntityCalcLib;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.CordchatLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.BpmShareUtil;

public class  CE01CordchatLib extends CordchatLib{


   public static void  handleKickOff (SqlEntity ose, String syncConfig)
    {
        String token =  CawGlobal.getGlobalOption().getCordchatToken();
        String server =  CawGlobal.getGlobalOption().getCordchatServer();

        if (StringLib.isEmpty(token) || StringLib.isEmpty(server))
        {
            return;
        }

        if (StringLib.isEmpty(syncConfig))
        {
            return;
        }

        SyncConfig syncConf = JSON.parseObject(syncConfig,SyncConfig.class);
        // Nothing to do unless kicking is switched on and at least one KickConfig is listed.
        if (!syncConf.isKickTeam()||syncConf.getKicks() == null||syncConf.getKicks().size() == 0)
        {
            return;
        }

        // Without a resolvable account id there is no one to remove, so all kick entries are
        // skipped.
        String cordchatId = getCordchatId(syncConf,ose);
        if (StringLib.isEmpty(cordchatId))
        {
            return;
        }

        for (KickConfig kickConf:syncConf.getKicks())
        {
            // An entry with an empty team name is skipped rather than ending the loop.
            if (kickConf.getTeam().isEmpty())
                continue;

            // A null condition means the entry always applies. Otherwise the entry applies only
            // when EntityCalcLib.isConditionPass returns true for this entity with the entry's
            // condition and footer condition.
            if (kickConf.getCond()!=null)
            {
                if (!EntityCalcLib.isConditionPass(ose,kickConf.getCond(),kickConf.getFooterCond()))
                {
                    continue;
                }
            }
            CordchatLib.removeUserFromCordchatTeam(kickConf.getTeam(),cordchatId);
            // Returning here limits each call to at most one team removal, taken from the first
            // matching entry.
            return;
        }
    }

   /**
    * Example: if the user-name field is configured as "login" and the main row holds "u01", the id
    * property of getCordchatUserByName("u01") is used. If that yields nothing, the same is done
    * with the value of the email field. Returns an empty string when neither lookup finds a user.
    */
   public static String getCordchatId(SyncConfig syncConfig,SqlEntity ose)
    {
        String userName = "";
        String cordchatId = "";
        if (!StringLib.isEmpty(syncConfig.getCordchatId()))
        {
            userName = getValue(ose,syncConfig.getCordchatId());
        }

        if (!StringLib.isEmpty(userName))
        {
            String resultStr = CordchatLib.getCordchatUserByName(userName);
            if (!StringLib.isEmpty(resultStr))
            {
                JSONObject resultJson = JSON.parseObject(resultStr);
                if (resultJson!=null)
                {
                    cordchatId = resultJson.getString("id");
                }
            }
        }

        // The email fallback runs only when the name lookup produced nothing, which includes the
        // case where no user-name field is configured.
        if (StringLib.isEmpty(cordchatId))
        {
            if(!StringLib.isEmpty(syncConfig.getInviteEmail()))
            {
                String email = getValue(ose, syncConfig.getInviteEmail());
                if (!StringLib.isEmpty(email))
                {
                    String resultStr = CordchatLib.getCordchatUserByEmail(email);
                    if (StringLib.isEmpty(resultStr))
                    {
                        return "";
                    }
                    JSONObject resultJson = JSON.parseObject(resultStr);
                    if (resultJson == null)
                    {
                        return "";
                    }
                    cordchatId = resultJson.getString("id");
                }
            }

        }

        return cordchatId;
    }

  public static void handleSendInvite (SqlEntity ose, String syncConfig)
    {
        String token = CawGlobal.getGlobalOption().getCordchatToken();
        String server = CawGlobal.getGlobalOption().getCordchatServer();

        if (StringLib.isEmpty(token) || StringLib.isEmpty(server))
        {
            return;
        }

        if (StringLib.isEmpty(syncConfig))
        {
            return;
        }

        SyncConfig syncConf = JSON.parseObject(syncConfig,SyncConfig.class);
        if (!syncConf.isSendInvite() || syncConf.getInvites() == null || syncConf.getInvites().size() == 0)
        {
            return;
        }

        // When the entity has no email value, getEmail may query the server by user name.
        String email = getEmail(syncConf,ose);

        if (StringLib.isEmpty(email))
        {
            return;
        }

        //send invite
        for (InviteConfig inviteConf:syncConf.getInvites())
        {
            if (inviteConf.getTeam().isEmpty())
            {
                continue;
            }

            if (inviteConf.getCond()!=null)
            {
                if (!EntityCalcLib.isConditionPass(ose,inviteConf.getCond(),inviteConf.getFooterCond()))
                {
                    continue;
                }
            }

            // Roles are compared with BpmShareUtil.CordchatRole names. Guest invites with the flag
            // true and Member with false.
            if (inviteConf.getRole().equals(BpmShareUtil.CordchatRole.Guest.getName()))
            {
                CordchatLib.inviteToCordchatTeamByEmail(inviteConf.getTeam(),email,true);
                return;
            }

            if (inviteConf.getRole().equals(BpmShareUtil.CordchatRole.Member.getName()))
            {
                CordchatLib.inviteToCordchatTeamByEmail(inviteConf.getTeam(),email,false);

            }

            // Any other role also ends the loop here, so if the first matching entry has an
            // unrecognised role, no invite is sent.
            return;
        }
    }

    /**
     * Mirror of getCordchatId. It reads the email from the configured field, and if that is empty
     * it looks the user up by the configured user-name field and returns the reply's email
     * property. It returns an empty string as soon as any step yields nothing.
     */
    public static String getEmail(SyncConfig syncConfig,SqlEntity ose)
    {
        String email = "";
        if (!StringLib.isEmpty(syncConfig.getInviteEmail()))
        {
            email = getValue(ose,syncConfig.getInviteEmail());
        }
        if (email.isEmpty())
        {
            if (StringLib.isEmpty(syncConfig.getCordchatId()))
            {
                return "";
            }
            String userName = getValue(ose,syncConfig.getCordchatId());
            if (StringLib.isEmpty(userName))
            {
                return "";
            }
            String resultStr = CordchatLib.getCordchatUserByName(userName);
            if (StringLib.isEmpty(resultStr))
            {
                return "";
            }
            JSONObject resultJson = JSON.parseObject(resultStr);
            if (resultJson == null)
            {
                return  "";
            }
            email = resultJson.getString("email");
        }

        return email;
    }


    // "table.field" reads the first row of a detail table, a plain name reads the main table
    public static String getValue(SqlEntity ose, String fieldName)
    {
        String valueStr = "";
        // The name is split on literal dots. For "lines.qty", tables is ["lines","qty"], so column
        // qty is read from detail table lines, and any segments after the second are ignored.
        String[]tables = fieldName.split("\\.");
        if (tables.length == 1)
        {
            valueStr = ose.getMainData().getString(1,tables[0]);
        }
        else if (tables.length >= 2)
        {
            SqlTable myTable = ose.getData(tables[0]);
            // A missing or empty detail table leaves the result as the empty string.
            if (myTable != null && myTable.size() > 0)
            {
                valueStr = myTable.getString(1,tables[1]);
            }
        }
        return valueStr;
    }
}
