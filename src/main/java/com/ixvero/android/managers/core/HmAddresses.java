/*
 * Holds a JSON-mapped list of HmAddress entries and answers lookups over it: the entries flagged
 * current or not, whether a given address equals the final entry, and the first entry whose own
 * between or overlaps check accepts a date or address. Each lookup scans the list in stored order,
 * so list order decides which match wins.
 */
package com.ixvero.android.managers.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HmAddresses implements Serializable {

    static final long serialVersionUID = 729822428874321232L;

    private List<HmAddress> addresses = new ArrayList<>();

    public HmAddresses() {
    }

    @JsonProperty("addresses")
    public List<HmAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<HmAddress> addresses) {
        this.addresses = addresses;
    }

    /**
     * With ignoreUnknown on the class, this catch-all setter discards any JSON key other than
     * addresses, so reading such a key does not fail.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        // unknown JSON properties are ignored
    }

    public List<HmAddress> getPriorAddresses () {
        List<HmAddress> priorList = new ArrayList<>();

        for (HmAddress address : addresses) {
            if (!address.getCurrent()) {
                priorList.add(address);
            }
        }

        return priorList;
    }

    public HmAddress getCurrentAddress() {
        for (HmAddress address : addresses) {
            if (address.getCurrent()) {
                return address;
            }
        }
        return null;
    }

    /**
     * Only the final list element is compared, using HmAddress.equals; a null argument, a null
     * list or an empty list yields false.
     */
    public boolean matchesLastAddress(HmAddress checkAddress) {

        if (checkAddress != null && addresses != null && addresses.size() != 0) {
            HmAddress lastAddress = addresses.get(addresses.size() - 1);

            return checkAddress.equals(lastAddress);
        }

        return false;
    }

    /**
     * Returns the first address whose between accepts the date, or null when none does or when the
     * input or list is null or empty.
     */
    public HmAddress dateOverlaps(HmDate checkDate) {

        if (checkDate != null && addresses != null && addresses.size() != 0) {
            for (HmAddress candidate : addresses) {
                if (candidate.between(checkDate)) {
                    return candidate;
                }
            }

        }

        return null;

    }

    public HmAddress addressOverlaps(HmAddress checkAddress) {

        if (checkAddress != null && addresses != null && addresses.size() != 0) {
            for (HmAddress candidate : addresses) {
                if (candidate.overlaps(checkAddress)) {
                    return candidate;
                }
            }
            return null;
        }

        return null;

    }

}
