/*
 * Holds one event-name constant, projectSetting, for project cluster events.
 */
package com.zaldator.erp.pjm.share.server.cluster;

public class ProjectClusterEvent {
    public static final String PROJECTSETTING = "projectSetting";
}
