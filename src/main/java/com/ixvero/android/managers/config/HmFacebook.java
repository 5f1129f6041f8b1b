/*
 * Jackson-mapped Facebook settings: an app id read from app_id and a list of permission names from
 * extended_permissions. Both stay null when their keys are absent, and any other key is accepted
 * and dropped by handleUnknown.
 */
package com.ixvero.android.managers.config;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HmFacebook implements Serializable {


    // Fields
    static final long serialVersionUID = 291814556255632272L;

    /**
     * A boxed Long, so a missing app_id reads as null rather than 0.
     */
    private Long appId;
    private List<String> extendedPermissions;

    @JsonProperty("app_id")
    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }


    @JsonProperty("extended_permissions")
    public List<String> getExtendedPermissions() {
        return extendedPermissions;
    }

    public void setExtendedPermissions(List<String> extendedPermissions) {
        this.extendedPermissions = extendedPermissions;
    }


    @JsonAnySetter
    public void handleUnknown(String key, Object value) {}
}
