/*
 * Serializable settings for keeping one kind of record in step with team membership. It holds the
 * sync type, an account id, an invitation mail setting, two switches and the lists of invitation
 * and removal rules. Both lists start empty rather than null, so callers can append to them unless
 * a setter has replaced them. Both switches start as false.
 */
package com.zaldator.cordchat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How the records of a kind (customers, vendors) are kept in step with Cordchat: the invitations
 * and removals, and the invitation mail.
 */
public class SyncConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String syncType;
    private String cordchatId;
    private String inviteEmail;
    private boolean sendInvite;
    private boolean kickTeam;
    private List<InviteConfig> invites = new ArrayList<>();
    private List<KickConfig> kicks = new ArrayList<>();

    /**
     * Leaves every field at its default, with syncType null.
     */
    public SyncConfig() {
    }

    /**
     * Sets only syncType; all other fields keep their defaults.
     */
    public SyncConfig(String syncType) {
        this.syncType = syncType;
    }

    public String getSyncType() {
        return syncType;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    public String getCordchatId() {
        return cordchatId;
    }

    public void setCordchatId(String cordchatId) {
        this.cordchatId = cordchatId;
    }

    public String getInviteEmail() {
        return inviteEmail;
    }

    public void setInviteEmail(String inviteEmail) {
        this.inviteEmail = inviteEmail;
    }

    public boolean isSendInvite() {
        return sendInvite;
    }

    public void setSendInvite(boolean sendInvite) {
        this.sendInvite = sendInvite;
    }

    public boolean isKickTeam() {
        return kickTeam;
    }

    public void setKickTeam(boolean kickTeam) {
        this.kickTeam = kickTeam;
    }

    public List<InviteConfig> getInvites() {
        return invites;
    }

    public void setInvites(List<InviteConfig> invites) {
        // Keeps the caller's list itself, so later changes to that list show here too.
        this.invites = invites;
    }

    public List<KickConfig> getKicks() {
        return kicks;
    }

    public void setKicks(List<KickConfig> kicks) {
        this.kicks = kicks;
    }
}
