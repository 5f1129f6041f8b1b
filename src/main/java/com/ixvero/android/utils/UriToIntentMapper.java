/*
 * Maps the deep link URI string held by an HmInvoke to a local intent, plus an optional dialog
 * title and button labels. getUriParts splits the URI into pieces and removes the scheme and host
 * pieces. getInvokeFromUri switches on the first remaining piece and fills the invoke in place
 * from IntentHelper and string resources. It returns the same invoke for a known route and null
 * otherwise, which the dispatcher treats as a reason to go home.
 */
package com.ixvero.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.launch.HmInvoke;
import com.ixvero.android.managers.utils.Helper;

import java.util.ArrayList;
import java.util.List;

public class UriToIntentMapper {

    // The Intent Helper class from which to get the local intents
    private IntentHelper mIntents;

    // The Context from which to get Resources from.
    private Context mContext;

    // Log Tag
    private static String TAG = UriToIntentMapper.class.getSimpleName();

    public UriToIntentMapper(Context context, IntentHelper intents) {
        mContext = context;
        mIntents = intents;
    }

    public static List<String> getUriParts(String uriString) {
        ArrayList<String> uriParts = new ArrayList<>();

        String[] parts = uriString.split("/|\\?");

        for (String part : parts) {
            if (!part.startsWith("www.app.example") && !part.startsWith("app.example") &&
                    !part.equals("homeme:") && !part.equals("http:") && !part.equals("https:") &&
                    !Helper.isNullorEmpty(part)
                    ) {
                uriParts.add(part);
            }
        }
        return uriParts;
    }

    @Nullable
    public HmInvoke getInvokeFromUri(HmInvoke invoke) {

        if (invoke == null) {
            invoke = null;
        } else if (!Helper.isNullorEmpty(invoke.mUri)) {
            List<String> uriParts = getUriParts(invoke.mUri);

            Resources res = HmApplication.getInstance().getResources();

            if (uriParts == null || uriParts.size() < 1) {
                invoke.mIntent = mIntents.getDispatchIntent();
            } else {
                String uriPart = uriParts.get(0);

                // based upon the first uri part let's see if we need to make a route or just launch the app.
                switch (uriPart) {
                    case "": // set the intent to the dispatch screen
                        invoke.mIntent = mIntents.getDispatchIntent();
                        break;
                    case "renter_card":
                        invoke.mIntent = mIntents.newApprovalIntent(mContext);
                        break;
                    case "search":
                        invoke.mIntent = mIntents.newSearchIntent(mContext);
                        break;
                    case "tours":
                        invoke.mTitle = res.getString(R.string.hm_upcoming_tours).toUpperCase();
                        invoke.mIntent = mIntents.newAppointmentsIntent(mContext);
                        break;
                    // Needs the status at index 1 and the tour id at index 2. Example: tour,
                    // cancelled, 42 opens tour 42 with the cancelled title and details/close
                    // buttons, while tour, 42 returns null.
                    case "tour":
                        if (uriParts.size() >= 3) {
                            invoke.mIntent = mIntents.newAppointmentsIntent(mContext, uriParts.get(2));
                            invoke.postiveButtonText = mContext.getString(R.string.hm_details);
                            invoke.negativeButtonText = mContext.getString(R.string.hm_close);
                            switch (uriParts.get(1)) {
                                case "upcoming":
                                    invoke.mTitle = res.getString(R.string.hm_tour_upcoming).toUpperCase();
                                    break;
                                case "cancelled":
                                    invoke.mTitle = res.getString(R.string.hm_tour_cancelled).toUpperCase();
                                    break;
                                case "accepted":
                                    invoke.mTitle = res.getString(R.string.hm_tour_confirmed).toUpperCase();
                                    break;
                                default:
                                    // just to be safe...
                                    invoke.mTitle = "";
                                    break;
                            }
                        } else {
                            invoke = null;
                        }
                        break;
                    // Opens dashboard tab 0 through newToursIntent, titled with the book-now
                    // string.
                    case "likes":
                        invoke.mTitle = res.getString(R.string.hm_book_now).toUpperCase();
                        invoke.mIntent = mIntents.newToursIntent(mContext);
                        break;
                    case "more_menu":
                        invoke.mTitle = res.getString(R.string.hm_more_menu).toUpperCase();
                        invoke.mIntent = mIntents.newMoreIntent(mContext);
                        break;
                    case "messages":
                        invoke.mTitle = res.getString(R.string.hm_homeme_chat).toUpperCase();
                        invoke.mIntent = mIntents.newMessagesIntent(mContext);
                        break;
                    case "property":
                        // The property id is piece 1; any later pieces, including query text, are
                        // ignored.
                        if (uriParts.size() >= 2) {
                            invoke.mIntent = mIntents.newPropertyIntent(mContext, uriParts.get(1));
                        } else {
                            invoke = null;
                        }
                        break;
                    default:
                        invoke = null;
                        break;
                }
            }
        }
        return(invoke);
    }
}
