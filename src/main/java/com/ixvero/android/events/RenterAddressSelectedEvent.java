/*
 * Wraps one HmAddress in a public field that the constructor sets.
 */
package com.ixvero.android.events;

import com.ixvero.android.managers.core.HmAddress;

public class RenterAddressSelectedEvent {

    public HmAddress address;


    public RenterAddressSelectedEvent(HmAddress address)
    {
        this.address = address;
    }
}
