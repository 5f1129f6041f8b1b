/*
 * Built around one shared list, mRequests, which load() refills from the renter status manager and
 * the adapter shows; a tap on a row comes back through onSelectRoommateTapped, which stores
 * mSelected and opens the panel, and onClick takes mSelected, sends the chosen action and reloads
 * through ActionListener when it succeeds. Loads are serialized by mLoading and mReload, so at
 * most one getRoommatesAndUser call is pending from this object and later requests collapse into
 * one follow-up load. Network callbacks reach the screen only through weak references and stop
 * when it is gone or finishing.
 */
package com.ixvero.android.ui.common;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.managers.renter_status.HmRenterStatusManager;
import com.ixvero.android.managers.renter_status.HmRoommateAndUserData;
import com.ixvero.android.managers.renter_status.HmRoommateRequest;
import com.ixvero.android.managers.renter_status.HmRoommateResponse;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.common.adapters.HmRoommatesAdapter;
import com.ixvero.android.ui.controls.HmEditText;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.renter_status.HmProfileActivity;
import com.ixvero.android.ui.util.UiHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the roommate requests of a screen: lists the requests the user sent and those sent to
 * the user (HmRenterStatusManager.getRoommatesAndUser), invites a roommate by name and email or
 * from a picked contact, and answers a tapped request in the message panel: accept or reject an
 * incoming one, remind or delete a sent one. A screen without roommate views passes a null
 * container; the category (null: the renter status manager's prefix) names the tracking events.
 */
public class HmUiRoommateManager implements HmRoommatesAdapter.SelectRoommateTappedListener {
    /**
     * Also passed as the request tag of the list load.
     */
    private static final String TAG = HmUiRoommateManager.class.getSimpleName();
    /** The request code the profile screen reads a picked contact under. */
    private static final int CONTACT_PICK_REQUEST_CODE = 55;

    /**
     * Held weakly, so a pending request does not keep the screen alive; callbacks that touch the
     * UI read it and do nothing when it is gone or finishing.
     */
    private final WeakReference<HmBaseActivity> wActivity;
    private final String mCategory;
    private final HmRenterStatusManager manager = HmApplication.getInstance().getRenterStatusManager();
    /**
     * Filled in place rather than replaced, because it is the list the adapter was built with;
     * notifyDataSetChanged then shows the new contents.
     */
    private final List<HmRoommateRequest> mRequests = new ArrayList<>();
    /**
     * The adapter and these views stay null when the constructor got no container; load checks
     * mListView and onSelectRoommateTapped checks mMessagePanel for that case.
     */
    private HmRoommatesAdapter mAdapter;
    private ListView mListView;
    private HmTextView mEmptyText;
    private HmEditText mNameEdit;
    private HmEditText mEmailEdit;
    private View mMessagePanel;
    private HmTextView mMessageText;
    private TextView mAcceptButton;
    private TextView mDeleteButton;
    /**
     * The request the panel currently shows; onClick reads it and hidePanel clears it, so a second
     * click on the panel finds null and does nothing.
     */
    private HmRoommateRequest mSelected;
    /** The request id (from a notification) to show, and the one already shown. */
    private long mRequestId = -1;
    /**
     * Example: load(42) sets mRequestId to 42 and the first successful load opens request 42 and
     * stores 42 here; later load(-1) calls keep mRequestId at 42, but since it equals this value
     * the panel is not opened again.
     */
    private long mShownRequestId = -1;
    /** The renter status manager keeps one load's state at a time: a load asked for meanwhile waits. */
    private boolean mLoading;
    private boolean mReload;

    /**
     * Without a container only tracking, addRoommate and pickContact are usable; with one, the
     * views are found and the invite and contact buttons are wired to this object.
     */
    public HmUiRoommateManager(HmBaseActivity activity, View container, String category) {
        wActivity = new WeakReference<>(activity);
        mCategory = category;
        if (container != null) {
            mListView = (ListView) container.findViewById(R.id.hm_renter_roommates_list);
            mEmptyText = (HmTextView) container.findViewById(R.id.hm_renter_roommates_empty);
            mNameEdit = (HmEditText) container.findViewById(R.id.hm_renter_roommate_name);
            mEmailEdit = (HmEditText) container.findViewById(R.id.hm_renter_roommate_email);
            mMessagePanel = container.findViewById(R.id.hm_renter_message_panel);
            mMessageText = (HmTextView) container.findViewById(R.id.hm_renter_roommate_message);
            mAcceptButton = (TextView) container.findViewById(R.id.hm_renter_accept_roommate);
            mDeleteButton = (TextView) container.findViewById(R.id.hm_renter_delete_reject_roommate);
            mAdapter = new HmRoommatesAdapter(activity, R.layout.item_listview_invite, mRequests);
            mAdapter.setSelectRoommateTappedListener(this);
            mListView.setAdapter(mAdapter);
            container.findViewById(R.id.hm_renter_roommate_invite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    invite();
                }
            });
            container.findViewById(R.id.hm_renter_roommate_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickContact();
                }
            });
        }
    }

    /**
     * Loads the sent and incoming requests into the list. A request id other than -1 (the screen
     * was opened for that incoming request) opens its message panel once.
     */
    public void load(long requestId) {
        // A screen without the list has nothing to show, so no request is made.
        if (mListView == null) {
            return;
        }
        HmLog.d(TAG, "load", "requestId = " + requestId);
        // -1 keeps any id asked for earlier, so a reload after an action still opens a request
        // that was not found yet.
        if (requestId != -1) {
            mRequestId = requestId;
        }
        // A load asked for while one runs only sets the flag; loaded() starts a single follow-up,
        // so three calls during one load give one extra load, not three.
        if (mLoading) {
            mReload = true;
            return;
        }
        mLoading = true;
        manager.getRoommatesAndUser(new HmHttpManager.Listener<HmRoommateAndUserData>() {
            @Override
            public void onSuccess(HmRoommateAndUserData result, String tag, int maxAge) {
                HmBaseActivity activity = wActivity.get();
                // When the screen is still up, loaded() ends this load; if it has just started a
                // queued one, this result is dropped and the newer one fills the list.
                if (activity == null || activity.isFinishing() || loaded()) {
                    return;
                }
                mRequests.clear();
                // With no roommate set the list stays empty and the empty text is shown.
                if (result.roommateSet != null) {
                    mRequests.addAll(result.roommateSet.getRoommate_requests());
                }
                mAdapter.notifyDataSetChanged();
                UiHelper.setListViewHeightBasedOnChildren(mListView);
                mEmptyText.setVisibility(mRequests.isEmpty() ? View.VISIBLE : View.GONE);
                // The id is looked up only among incoming requests, so a sent request with that id
                // is not opened; the id is marked shown even when no request matches.
                if (mRequestId != -1 && mRequestId != mShownRequestId && result.roommateSet != null) {
                    mShownRequestId = mRequestId;
                    HmRoommateRequest request = result.roommateSet.getIncomingRequestById(mRequestId);
                    if (request != null) {
                        onSelectRoommateTapped(request);
                    }
                }
            }

            @Override
            public void onNotModified() {
                // Nothing changed, so the list stays as it is; this only ends the load and may
                // start a queued one.
                loaded();
            }

            @Override
            public void onFailure(HmException ex) {
                HmLog.d(TAG, "load", "onFailure");
                HmBaseActivity activity = wActivity.get();
                // An error is not reported when a newer load has already started in its place.
                if (activity != null && !activity.isFinishing() && !loaded()) {
                    activity.handleException(ex);
                }
            }
        }, TAG);
    }

    /**
     * Ends a load; true when another was asked for meanwhile and has started instead.
     */
    private boolean loaded() {
        // Cleared before load(-1) is called, otherwise that call would see a running load and only
        // set mReload again.
        mLoading = false;
        if (mReload) {
            mReload = false;
            load(-1);
            return true;
        }
        return false;
    }

    /**
     * Shows the message panel for a tapped request, with the answers that fit it.
     */
    @Override
    public void onSelectRoommateTapped(HmRoommateRequest request) {
        HmBaseActivity activity = wActivity.get();
        if (activity == null || mMessagePanel == null) {
            return;
        }
        mSelected = request;
        track("ALERT_VIEWED");
        // The name falls back from the user's full name to the request's name, and to the email
        // when that is empty.
        String name = request.getUser() != null ? request.getUser().getFullName().trim() : request.getName();
        if (Helper.isNullorEmpty(name)) {
            name = request.getEmail();
        }
        int message;
        if (request.isIncoming()) {
            message = request.isPending() ? R.string.hm_roommate_incoming_pending
                    : R.string.hm_roommate_incoming_accepted;
        } else {
            // Example: a sent request that is neither pending nor complete gets
            // hm_roommate_sent_rejected.
            message = request.isPending() ? R.string.hm_roommate_sent_pending : request.isComplete()
                    ? R.string.hm_roommate_sent_accepted : R.string.hm_roommate_sent_rejected;
        }
        // The chosen name fills the string's format argument.
        mMessageText.setText(activity.getString(message, name));
        // An open request can be accepted (incoming) or reminded (sent); any request can be
        // rejected (incoming, open) or deleted.
        mAcceptButton.setVisibility(request.isPending() ? View.VISIBLE : View.GONE);
        mAcceptButton.setText(request.isIncoming() ? R.string.hm_roommate_accept : R.string.hm_roommate_remind);
        mDeleteButton.setText(request.isIncoming() && request.isPending() ? R.string.hm_roommate_reject
                : R.string.hm_roommate_delete);
        mMessagePanel.setVisibility(View.VISIBLE);
    }

    /**
     * Clicks of the message panel's buttons, handed on by the screen.
     */
    public void onClick(View view) {
        // Copied first, because hidePanel clears mSelected.
        final HmRoommateRequest request = mSelected;
        hidePanel();
        if (request == null) {
            return;
        }
        long id = request.getId();
        // Any other view id, such as the panel's cancel button, only closes the panel and tracks
        // the cancel.
        switch (view.getId()) {
            case R.id.hm_renter_accept_roommate:
                if (request.isIncoming()) {
                    track("ALERT_APPROVE_CLICKED");
                    start(R.string.hm_roommate_accepting);
                    // A done message of 0 shows no dialog; only the reminder below reports its
                    // success in a dialog.
                    manager.acceptRoommate(id, new ActionListener(this, 0));
                } else {
                    track("ALERT_REMIND_CLICKED");
                    start(R.string.hm_roommate_reminding);
                    manager.remindRoommate(id, new ActionListener(this, R.string.hm_roommate_reminded));
                }
                break;
            case R.id.hm_renter_delete_reject_roommate:
                // Same test as the delete button's label in onSelectRoommateTapped, so the action
                // sent matches the label the user saw.
                if (request.isIncoming() && request.isPending()) {
                    track("ALERT_DECLINE_CLICKED");
                    start(R.string.hm_roommate_rejecting);
                    manager.rejectRoommate(id, new ActionListener(this, 0));
                } else {
                    track("ALERT_REMOVE_CLICKED");
                    start(R.string.hm_roommate_deleting);
                    manager.deleteRoommate(id, new ActionListener(this, 0));
                }
                break;
            default:
                track("ALERT_CANCEL_CLICKED");
                break;
        }
    }

    /**
     * Invites the name and email typed in the invite fields, after checking them.
     */
    public void invite() {
        HmBaseActivity activity = wActivity.get();
        // Stops when the network check returns true, before anything is tracked or sent.
        if (activity == null || activity.checkNetworkAndShowError()) {
            return;
        }
        track("ADD_NEWCONTACT_CLICKED");
        HmUser user = new HmUser();
        user.setFirst_name(mNameEdit.getText().toString().trim());
        user.setEmail(mEmailEdit.getText().toString().trim());
        // A non-empty result names the invalid fields and is formatted into the alert's message;
        // nothing is sent then.
        String fields = Helper.getInviteeInvalidFields(user);
        if (Helper.hasData(fields)) {
            activity.showAlertDialog(activity.getString(R.string.hm_were_sorry),
                    String.format(activity.getString(R.string.hm_invitee_is_missing), fields),
                    activity.getString(R.string.hm_ok));
            return;
        }
        UiHelper.hideKeyboard(mEmailEdit);
        // This progress is cleared by addRoommate's success or failure callback.
        start(R.string.hm_updating_information);
        addRoommate(user);
    }

    /**
     * Picks the invitee from the contacts (request 55), asking for READ_CONTACTS first. The screen
     * reads the contact and hands it to addRoommate.
     */
    public void pickContact() {
        HmBaseActivity activity = wActivity.get();
        if (activity == null || activity.checkNetworkAndShowError()) {
            return;
        }
        track("ADD_EXISTINGCONTACT_CLICKED");
        // Without permission only the permission request is made, under the profile screen's
        // request code; the contact picker is not started here.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                    CONTACT_PICK_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS},
                    HmProfileActivity.CONTACTS_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Sends the invite of a checked invitee; the caller shows the progress, cleared here.
     */
    public void addRoommate(HmUser user) {
        HmLog.d(TAG, "addRoommate", "inviting " + user.getEmail());
        // Volley refuses null form values: a missing email or phone goes as empty.
        manager.addRoommate(user.getFullName().trim(), user.getEmail() == null ? "" : user.getEmail(),
                user.getPhone_number() == null ? "" : user.getPhone_number(),
                new HmHttpManager.Listener<HmRoommateResponse>() {
                    @Override
                    public void onSuccess(HmRoommateResponse result, String tag, int maxAge) {
                        HmBaseActivity activity = wActivity.get();
                        if (activity != null && !activity.isFinishing()) {
                            // The invite fields are emptied only when this manager has them, that
                            // is when it was built with a container.
                            activity.clearProcessing();
                            if (mNameEdit != null) {
                                mNameEdit.setText("");
                                mEmailEdit.setText("");
                            }
                            // Reloads with -1, keeping any pending request id; if a load is
                            // running it is queued.
                            load(-1);
                        }
                    }

                    @Override
                    public void onNotModified() {
                    }

                    @Override
                    public void onFailure(HmException ex) {
                        HmBaseActivity activity = wActivity.get();
                        if (activity != null && !activity.isFinishing()) {
                            activity.clearProcessing();
                            activity.handleException(ex);
                        }
                    }
                });
    }

    /**
     * Closes the panel and forgets the selection, so a later click without a new tap sends
     * nothing.
     */
    private void hidePanel() {
        mSelected = null;
        if (mMessagePanel != null) {
            mMessagePanel.setVisibility(View.GONE);
        }
    }

    private void start(int message) {
        HmBaseActivity activity = wActivity.get();
        if (activity != null) {
            activity.startProcessing(activity.getString(message));
        }
    }

    private void track(String action) {
        // With no category given, events fall under the renter status manager's prefix.
        String category = mCategory != null ? mCategory : manager.prefix;
        HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder(action, category, "ROOMMATES").build());
    }

    /**
     * Answers accept, reject, remind and delete: clears the progress, tells of a sent reminder
     * and reloads the list.
     */
    private static class ActionListener implements HmHttpManager.Listener<HmNull> {
        /**
         * A static nested class holds no outer reference, and the weak one lets neither this
         * manager nor the screen be kept by the pending request.
         */
        private final WeakReference<HmUiRoommateManager> wManager;
        /**
         * A string resource shown in a dialog on success; 0 means no dialog.
         */
        private final int mDoneMessage;

        ActionListener(HmUiRoommateManager manager, int doneMessage) {
            wManager = new WeakReference<>(manager);
            mDoneMessage = doneMessage;
        }

        @Override
        public void onSuccess(HmNull result, String tag, int maxAge) {
            HmUiRoommateManager manager = wManager.get();
            // Null when either the manager or the screen is no longer reachable; nothing is shown
            // then.
            HmBaseActivity activity = manager == null ? null : manager.wActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.clearProcessing();
                if (mDoneMessage != 0) {
                    activity.showAlertDialog(activity.getString(R.string.hm_roommates_title),
                            activity.getString(mDoneMessage), activity.getString(R.string.hm_ok));
                }
                // Reloads so the list shows the new state of the request; a running load makes
                // this one wait.
                manager.load(-1);
            }
        }

        @Override
        public void onNotModified() {
        }

        @Override
        public void onFailure(HmException ex) {
            // Failures clear the progress and go to the screen's own handler, with no reload.
            HmUiRoommateManager manager = wManager.get();
            HmBaseActivity activity = manager == null ? null : manager.wActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.clearProcessing();
                activity.handleException(ex);
            }
        }
    }
}
