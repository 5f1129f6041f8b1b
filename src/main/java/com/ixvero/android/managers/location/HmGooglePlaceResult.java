/*
 * Holds the address components of a place result and converts them into an HmAddress. getAddress
 * reads every component, maps its types onto street number, street name, city, state and zip, and
 * then joins the number and name into one street line.
 */
package com.ixvero.android.managers.location;

import com.ixvero.android.managers.core.HmAddress;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HmGooglePlaceResult implements Serializable {
    static final long serialVersionUID = 292464256432631972L;

    private List<HmGoogleAddressComponent>  address_components;

    @JsonProperty("address_components")
    public List<HmGoogleAddressComponent> getAddress_components() {
        return address_components;
    }

    public void setAddress_components(List<HmGoogleAddressComponent> address_components) {
        this.address_components = address_components;
    }

    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        ;
    }

    public HmAddress getAddress() {

        HmAddress address = new HmAddress();

        // Each part starts as an empty string, so a part missing from the response is set on the
        // address as an empty string, not null.
        String streetNumber = "";
        String streetName   = "";
        String city         = "";
        String state        = "";
        String zip          = "";

        // A component with several types is matched once per type, and a later component of the
        // same type overwrites an earlier value.
        for(HmGoogleAddressComponent addressComponent : this.address_components) {
            for(String type : addressComponent.getTypes())
                switch(type) {
                    case "street_number":
                        streetNumber = addressComponent.getShort_name();
                        break;
                    case "route":
                        streetName = addressComponent.getShort_name();
                        break;
                    case "locality":
                        city = addressComponent.getShort_name();
                        break;
                    // Order matters here. If the county comes first it fills city and a later
                    // locality overwrites it, while a county after a locality is ignored.
                    case "administrative_area_level_2":
                        // Fall back to the county only when no locality was seen
                        if(city.equals(""))
                            city = addressComponent.getShort_name();
                        break;
                    case "administrative_area_level_1":
                        state = addressComponent.getShort_name();
                        break;
                    case "postal_code":
                        zip = addressComponent.getShort_name();
                        break;
                }
        }

        String temp = streetNumber;
        if(!streetName.equals(""))
            temp += " " + streetName;
        address.setStreet_address(temp);

        address.setCity(city);
        address.setZipcode(zip);
        address.setState(state);

        return address;
    }
}
