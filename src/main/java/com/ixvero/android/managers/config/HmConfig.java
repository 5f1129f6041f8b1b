/*
 * Top of the parsed configuration. It holds one environment object from the "environment" JSON key
 * and answers credit-bureau questions by delegating to that object.
 */
package com.ixvero.android.managers.config;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HmConfig implements Serializable {

    // Fields
    static final long serialVersionUID = 894834247253632721L;

    private HmConfigEnvironment environment;

    @JsonProperty("environment")
    public HmConfigEnvironment getEnvironment() {
        return environment;
    }

    public void setSettings(HmConfigEnvironment environment) {
        this.environment = environment;
    }


    private boolean isBureauAvailable()
    {
        // Without an environment the answer is false.
        return getEnvironment() != null ? getEnvironment().isCreditBureauAvailable() : false;
    }


    public HmCreditBureauHourDayRange getCreditBureauDayRange (int day){
        // Without an environment this is null; with one, it is whatever the environment's day map
        // holds, which is also null for a day that has no window.
        return getEnvironment() != null ? getEnvironment().getCreditBureauDayRange(day) : null ;

    }
    /**
     * Accepts and discards any key that no other property takes.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {

    }

}
