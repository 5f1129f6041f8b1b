/*
 * Binds a list of HmNote entries to rows that show the note text, its title and a short month
 * date, inside an HmEntityListFragment. The fragment and the HmEntityViewHolder are held only
 * through weak references, so each row bind first checks that the fragment is still there. Each
 * row is registered for the fragment's context menu. A tap stores the entity view holder reference
 * on the fragment, then posts a "GetNoteText" event carrying that row's note on the default
 * EventBus.
 */
package com.ixvero.android.ui.common.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.managers.likes.HmNote;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.common.HmEntityViewHolder;
import com.ixvero.android.ui.common.fragments.HmEntityListFragment;
import com.ixvero.android.ui.controls.HmTextView;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HmNoteAdapter extends ArrayAdapter<HmNote> {
    /**
     * Refers to the same list object given to the constructor and to ArrayAdapter, so changes made
     * through either one are seen by both.
     */
    protected List<HmNote> noteArrayList = null;
    private WeakReference<HmEntityViewHolder> wViewHolder;
    private WeakReference<HmEntityListFragment> wFragment;

    /**
     * The fragment must already be attached, because its activity is used as the adapter's Context
     * for inflating rows.
     */
    public HmNoteAdapter(HmEntityListFragment fragment, List<HmNote> objects, HmEntityViewHolder viewHolder) {
        super(fragment.getActivity(), 0, objects);
        wViewHolder = new WeakReference<>(viewHolder);
        wFragment = new WeakReference<>(fragment);
        this.noteArrayList = objects;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final HmNote currentNote = getItem(position);
        final HmEntityListFragment fragment = wFragment.get();
        // Returns no view once the fragment has been collected, because rows are only built while
        // it is alive.
        if (fragment == null) {
            return null;
        }
        Activity activity = fragment.getActivity();
        // While the activity is destroyed or finishing, the incoming view is handed back unbound.
        // When nothing is being recycled, a new row is built below instead.
        if (view != null && (activity == null || activity.isDestroyed() || activity.isFinishing())) {
            return view;
        }

        ViewHolder viewHolder;
        //if there's no view being recycled, create a new one
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_note, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            //otherwise, reuse the recycled view
            viewHolder = (ViewHolder) view.getTag();
        }
        // A null note blanks all three fields rather than keeping the text from the row this view
        // showed before.
        viewHolder.mNoteText.setText(currentNote != null ? currentNote.noteText : "");
        viewHolder.mTitleText.setText(currentNote != null ? currentNote.titleText : "");
        final String noteDate = (currentNote != null && currentNote.noteDate != null ? Helper.formatShortMonthDate(currentNote.noteDate.getTime()) : "");
        viewHolder.mDateText.setText(noteDate);
        viewHolder.note = getItem(position);
        // Puts the weak reference to the entity view holder on the note text view, so code that
        // holds only the view can reach it.
        viewHolder.mNoteText.setTag(wViewHolder);
        // Context-menu registration needs an added fragment, so it is skipped otherwise.
        if (fragment != null && fragment.isAdded()) {
            fragment.registerForContextMenu(view);
        }
        // A new listener is set on each bind so that it carries this row's note, replacing the one
        // from any earlier bind of a recycled view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragment != null && fragment.isAdded()) {
                    fragment.wCurrentViewHolder = wViewHolder;
                }
                EventBus.getDefault().post(new GenericEvent("GetNoteText", currentNote));
            }
        });
        return view;
    }

    /**
     * Used to keep references to the views for each item in the list for quicker "recall"
     */
    public class ViewHolder {
        public HmNote note;
        public HmTextView mNoteText;
        private final HmTextView mTitleText;
        private final HmTextView mDateText;

        public ViewHolder(View currentViewObj) {
            mNoteText = (HmTextView) currentViewObj.findViewById(R.id.hm_item_note_text_view);
            mTitleText = (HmTextView) currentViewObj.findViewById(R.id.hm_item_note_title_view);
            mDateText = (HmTextView) currentViewObj.findViewById(R.id.hm_item_note_date_view);
        }
    }
}
