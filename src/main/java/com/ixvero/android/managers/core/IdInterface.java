package com.ixvero.android.managers.core;

/**
 * Implemented by objects that carry a Long id.
 */
public interface IdInterface {

    /**
     * Ids are boxed Longs, so implementations can hold null.
     */
    Long getId();

    void setId(Long id);

}
