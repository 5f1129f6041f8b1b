package com.ixvero.android.managers.listing;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A building of a property. The app reads none of its fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HmBuilding implements Serializable {

    static final long serialVersionUID = 502918374650192837L;
}
