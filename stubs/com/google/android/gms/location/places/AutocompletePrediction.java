/*
 * Stand-in for Play services' autocomplete prediction: one StandInPlaceList place; the texts mark
 * the part matching the typed text with the given style, as the Places service does.
 */
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.List;
import java.util.Locale;

public final class AutocompletePrediction {
    private final StandInPlaceList.Entry mEntry;
    private final String mQuery;

    AutocompletePrediction(StandInPlaceList.Entry entry, String query) {
        mEntry = entry;
        mQuery = query;
    }

    public String getPlaceId() {
        return mEntry.placeId;
    }

    public List<Integer> getPlaceTypes() {
        return Place.typesOf(mEntry);
    }

    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return styled(mEntry.getSecondaryText(), matchStyle);
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return styled(mEntry.getFullText(), matchStyle);
    }

    /**
     * Only the first case-insensitive occurrence of the whole query is styled, or nothing when
     * absent, whereas the Places service styles each matched substring it reports.
     */
    private CharSequence styled(String text, CharacterStyle style) {
        SpannableString result = new SpannableString(text);
        int at = text.toLowerCase(Locale.US).indexOf(mQuery.toLowerCase(Locale.US));
        if (style != null && at >= 0 && !mQuery.isEmpty()) {
            result.setSpan(CharacterStyle.wrap(style), at, at + mQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    @Override
    public String toString() {
        return mEntry.getFullText();
    }
}
