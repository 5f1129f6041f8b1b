/*
 * Five constants for listing sort choices: none, two dates and two price directions.
 */
package com.ixvero.android.ui.listings;

public enum HmSortEnum {

    HM_SORT_NONE_ENUM,
    HM_SORT_DATE_LISTED_ENUM,
    HM_SORT_DATE_AVAILABLE_ENUM,
    HM_SORT_LOWEST_PRICE_ENUM,
    HM_SORT_HIGHEST_PRICE_ENUM;

}
