package com.zaldator.rnbase.share.interfaces.local;

/** The local view of the registration portal service, looked up as "mac_rnbase/rnbasePortalEJB". */
public interface RnbasePortalLocal {

    /** Whether the caller holds the pass phrase of the outside system that calls the portals. */
    boolean checkM18PassPhase(String token);

    /** The id of the portal's login queue entry, or 0 when the portal (uuid) has no such entry. */
    long getPortalId(String uuid, String queueId);
}
