package com.ixvero.android.ui.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.maps.model.LatLng;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.preloader.LoaderType;
import com.ixvero.android.lib.preloader.LoaderView;
import com.ixvero.android.managers.listing.HmFloorPlan;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmProperty;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.managers.login.HmUserManager;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.tooltip.Tooltip;
import com.ixvero.android.ui.home.HmHomeActivity;
import com.ixvero.android.ui.widgets.HmSmallImageViewWithPlaceholder;
import com.ixvero.android.utils.HmDispatcherActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import io.intercom.android.sdk.Intercom;
import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Static UI helpers shared by the screens: resources and metrics, keyboard, preloader and image
 * helpers, listing texts, and app actions (sign-out, restart, chat, directions, email, contacts).
 */
public class UiHelper {

    private static final String TAG = UiHelper.class.getSimpleName();

    /**
     * What an image pick produced: a file path, the content uri of a gallery pick, whether it came
     * from the camera and whether it must be streamed (Google Drive).
     */
    public static class ImageChooserData {
        public String path;
        public Uri contentUriPath;
        public boolean fromCamera;
        public boolean stream;

        public ImageChooserData(boolean fromCamera) {
            this.fromCamera = fromCamera;
        }
    }

    /**
     * Keeps letters, spaces, apostrophes, hyphens and periods of a typed or pasted name.
     */
    public static class AlphaNameInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (Character.isLetter(c) || c == ' ' || c == '\'' || c == '-' || c == '.') kept.append(c);
            }
            // null accepts the input unchanged
            return kept.length() == end - start ? null : kept;
        }
    }

    // region - resources and metrics

    public static int getColor(int colorRes) {
        return ContextCompat.getColor(HmApplication.getInstance(), colorRes);
    }

    /** The display density rounded to a whole factor (xhdpi gives 2). */
    public static int getDensity() {
        return Math.max(1, Math.round(HmApplication.getInstance().getResources().getDisplayMetrics().density));
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    private static final AtomicInteger sNextViewId = new AtomicInteger(1);

    /** A view id that aapt never assigns; View.generateViewId needs API 17, older ones count here. */
    public static int generateViewId() {
        if (android.os.Build.VERSION.SDK_INT >= 17) return View.generateViewId();
        while (true) {
            int id = sNextViewId.get();
            if (sNextViewId.compareAndSet(id, id >= 0x00FFFFFF ? 1 : id + 1)) return id;
        }
    }

    // endregion

    // region - keyboard and focus

    public static void hideKeyboard(View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        hideKeyboard(view != null ? view : activity.getWindow().getDecorView());
    }

    /** Hides the keyboard when the field loses focus. */
    public static View.OnFocusChangeListener getOnFocusChangeListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) hideKeyboard(v);
            }
        };
    }

    // endregion

    // region - drawables and images

    public static AnimationDrawable getPreloaderDrawable(Context context) {
        return getPreloaderDrawable(context, LoaderType.SPIN_AND_FADE);
    }

    /** A new, not yet started preloader animation, drawn the way LoaderView draws its own. */
    public static AnimationDrawable getPreloaderDrawable(Context context, LoaderType loaderType) {
        LoaderView loaderView = new LoaderView(context);
        loaderView.initWithLoader(context, loaderType == null ? LoaderType.SPIN_AND_FADE : loaderType);
        return (AnimationDrawable) loaderView.getBackground();
    }

    /**
     * The bitmap cropped to the largest centred circle and scaled to width x height, with a ring of
     * borderWidth pixels in borderColor (none for 0). Null if it cannot be drawn.
     */
    public static Bitmap createEncircledBitmap(Bitmap bitmap, int width, int height, int borderWidth, int borderColor) {
        if (bitmap == null || width <= 0 || height <= 0) return null;
        try {
            int side = Math.min(width, height);
            Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            int src = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int left = (bitmap.getWidth() - src) / 2, top = (bitmap.getHeight() - src) / 2;
            Bitmap square = Bitmap.createScaledBitmap(Bitmap.createBitmap(bitmap, left, top, src, src), side, side, true);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            float radius = side / 2f;
            canvas.drawCircle(radius, radius, radius - borderWidth, paint);
            if (borderWidth > 0) {
                Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
                ring.setStyle(Paint.Style.STROKE);
                ring.setStrokeWidth(borderWidth);
                ring.setColor(borderColor);
                canvas.drawCircle(radius, radius, radius - borderWidth / 2f, ring);
            }
            return output;
        } catch (Exception | OutOfMemoryError e) {
            HmLog.e(TAG, "createEncircledBitmap", e.toString());
            return null;
        }
    }

    /** The rotation in degrees that the file's EXIF orientation asks for (0 when none). */
    public static int getImageOrientation(File imageFile) {
        try {
            int orientation = new ExifInterface(imageFile.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) {
            HmLog.d(TAG, "getImageOrientation", "no exif: " + e.getMessage());
            return 0;
        }
    }

    /**
     * A chooser over the gallery (image/* content) with every camera app offered first; a camera
     * writes its photo to outputFileUri.
     */
    public static Intent getImageIntent(Activity activity, Uri outputFileUri) {
        List<Intent> cameraIntents = new ArrayList<>();
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        for (android.content.pm.ResolveInfo info : activity.getPackageManager().queryIntentActivities(capture, 0)) {
            Intent intent = new Intent(capture);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cameraIntents.add(intent);
        }
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        Intent chooser = Intent.createChooser(gallery, activity.getString(R.string.hm_choose_image));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Intent[cameraIntents.size()]));
        return chooser;
    }

    public static void setProfileImageView(Context context, HmSmallImageViewWithPlaceholder imageView, String url) {
        setProfileImageView(context, imageView, url, 0, 0);
    }

    /**
     * Loads url cropped to a circle into the widget; a ringWidthDp above 0 puts a ring of ringColor
     * around it.
     */
    public static void setProfileImageView(Context context, HmSmallImageViewWithPlaceholder imageView, String url, int ringWidthDp, int ringColor) {
        if (imageView == null || url == null) return;
        if (ringWidthDp > 0) {
            int width = ringWidthDp * getDensity();
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setColor(ringColor);
            imageView.setPadding(width, width, width, width);
            imageView.setBackground(ring);
        }
        Glide.with(context)
                .load(url)
                .bitmapTransform(new CropCircleTransformation(Glide.get(context).getBitmapPool()))
                .into(new ViewTarget<HmSmallImageViewWithPlaceholder, GlideDrawable>(imageView) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                        view.setImage(resource.getCurrent());
                    }
                });
    }

    // endregion

    // region - listing texts

    /** "Studio", "1 Bed", "2 Beds", "Studio - 2 Beds" or "1 - 3 Beds". */
    public static String getBedroomRangeText(HmListing listing) {
        int min = listing.getMinBedrooms(), max = listing.getMaxBedrooms();
        if (max <= min) return bedroomText(min);
        return (min == 0 ? getString(R.string.hm_studio) : Integer.toString(min)) + " - " + bedroomText(max);
    }

    /** "$1,200" or "$1,200 - $1,450". */
    public static String getRentRangeText(HmListing listing) {
        int min = listing.getMinRent(), max = listing.getMaxRent();
        if (min == 0 && max == 0) return getString(R.string.hm_na);
        String text = Helper.currencyFormatNoDecimal(min);
        return max > min ? text + " - " + Helper.currencyFormatNoDecimal(max) : text;
    }

    /** For example "2 Beds, 1 Bath"; a missing count is left out. */
    public static String getBedroomBathroomText(HmFloorPlan floorPlan, String separator) {
        String beds = floorPlan.getBedroom_count() == null ? null : bedroomText(floorPlan.getBedroom_count());
        String baths = floorPlan.getBathroom_count();
        if (Helper.hasData(baths)) {
            baths = baths + " " + getString(isOne(baths) ? R.string.hm_bath : R.string.hm_baths);
        } else {
            baths = null;
        }
        if (beds == null) return baths == null ? "" : baths;
        return baths == null ? beds : beds + separator + baths;
    }

    /**
     * The small badge for an approval status: approved, pending, rejected or requested. Any other
     * status (none yet) has no badge (0).
     */
    public static int getRenterStatusResource(String status) {
        if (status == null) return 0;
        switch (status) {
            case "approved": return R.drawable.hm_renter_small_approved;
            case "pending": return R.drawable.hm_renter_small_pending;
            case "rejected": return R.drawable.hm_renter_small_rejected;
            case "requested": return R.drawable.hm_renter_small_requested;
            default: return 0;
        }
    }

    public static String getRenterStatusToolTipText(String status) {
        int res = R.string.hm_renter_status_none_tip;
        if (status != null) {
            switch (status) {
                case "approved": res = R.string.hm_renter_status_approved_tip; break;
                case "pending": res = R.string.hm_renter_status_pending_tip; break;
                case "rejected": res = R.string.hm_renter_status_rejected_tip; break;
                case "requested": res = R.string.hm_renter_status_requested_tip; break;
            }
        }
        return getString(res);
    }

    private static String bedroomText(int count) {
        if (count == 0) return getString(R.string.hm_studio);
        return count + " " + getString(count == 1 ? R.string.hm_bed : R.string.hm_beds);
    }

    private static boolean isOne(String count) {
        try {
            return Double.parseDouble(count) <= 1;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String getString(int res) {
        return HmApplication.getInstance().getString(res);
    }

    // endregion

    // region - tooltips and text

    public static void showToolTip(Context context, View anchor, String text, Tooltip.Gravity gravity) {
        showToolTip(context, anchor, text, gravity, 0);
    }

    /** styleRes 0 keeps the tooltip's default style. */
    public static void showToolTip(Context context, View anchor, String text, Tooltip.Gravity gravity, int styleRes) {
        if (context == null || anchor == null || !Helper.hasData(text)) return;
        new Tooltip.Builder(context).anchor(anchor, gravity).text(text).withStyleId(styleRes).show();
    }

    public static void underlineText(TextView textView) {
        underlineText(textView, true);
    }

    public static void underlineText(TextView textView, boolean underline) {
        int flags = textView.getPaintFlags();
        textView.setPaintFlags(underline ? flags | Paint.UNDERLINE_TEXT_FLAG : flags & ~Paint.UNDERLINE_TEXT_FLAG);
    }

    /** A move-in style date, e.g. "January 5, 2018". */
    public static void displayDate(HmTextView textView, GregorianCalendar date) {
        if (date != null) textView.setText(new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(date.getTime()));
    }

    /** A form date, e.g. "01/05/1980", the form the hm_mask_date mask stands for. */
    public static void displayStandardDate(HmTextView textView, GregorianCalendar date) {
        if (date != null) textView.setText(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date.getTime()));
    }

    // endregion

    // region - lists

    /** Sizes a ListView inside a scrolling parent to the full height of its rows. */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        // A list just made visible has no width yet: measure at its parent's width, or unbounded.
        int width = listView.getWidth() > 0 ? listView.getWidth() : ((View) listView.getParent()).getWidth();
        int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /** True when the row view lies fully inside the list's visible area. */
    public static boolean isViewVisible(ListView listView, View view) {
        Rect bounds = new Rect();
        listView.getDrawingRect(bounds);
        float top = view.getY();
        return bounds.top <= top && bounds.bottom >= top + view.getHeight();
    }

    // endregion

    // region - app actions

    /** Signs the user out and returns to the home screen in a new task. */
    public static void clearLogin(Activity activity) {
        HmLog.d(TAG, "clearLogin", "signing out");
        HmUserManager.userLogout();
        Intent intent = HmHomeActivity.getIntent(activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** Starts the app again from its launcher activity in a new task. */
    public static void restart(Activity activity) {
        HmLog.d(TAG, "restart", "restarting");
        Intent intent = HmDispatcherActivity.getIntent(activity, false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** Opens the Intercom messenger; false when it could not be shown. */
    public static boolean launchIntercom() {
        try {
            Intercom.client().displayMessenger();
            return true;
        } catch (Exception e) {
            HmLog.e(TAG, "launchIntercom", e);
            return false;
        }
    }

    /** Opens driving directions to the property in a maps app or the browser. */
    public static void launchDrivingDirections(HmProperty property) {
        if (property == null) return;
        LatLng latLng = property.getLatLng();
        String destination = latLng != null ? latLng.latitude + "," + latLng.longitude : property.getFullAddress();
        if (destination == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?daddr=" + Uri.encode(destination)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            HmApplication.getInstance().getApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            HmLog.e(TAG, "launchDrivingDirections", e);
        }
    }

    /** Opens an email app with the message filled in; returns an error message when none can. */
    public static String sendEmail(Activity activity, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return activity.getString(R.string.hm_no_email_app);
        }
        activity.startActivity(intent);
        return null;
    }

    /**
     * Reads name, email and phone of the contact picked with ACTION_PICK into a new user. On
     * failure the user's error code is -2 (no READ_CONTACTS permission) or -1 (unreadable).
     */
    public static HmUser getContactInfoData(Activity activity, Intent data, String tag) {
        HmUser user = new HmUser();
        Uri contactUri = data == null ? null : data.getData();
        try {
            if (contactUri == null) throw new IllegalArgumentException("no contact picked");
            ContentResolver resolver = activity.getContentResolver();
            String id = null;
            String displayName = null;
            Cursor cursor = resolver.query(contactUri,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getString(0);
                    displayName = cursor.getString(1);
                }
                cursor.close();
            }
            if (id == null) throw new IllegalArgumentException("contact not found");
            user.setFirst_name(contactData(resolver, id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
            user.setLast_name(contactData(resolver, id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
            if (user.getFirst_name() == null && displayName != null) {
                // no structured name: split the display name at its last space
                int space = displayName.trim().lastIndexOf(' ');
                user.setFirst_name(space < 0 ? displayName.trim() : displayName.trim().substring(0, space));
                user.setLast_name(space < 0 ? null : displayName.trim().substring(space + 1));
            }
            user.setEmail(contactData(resolver, id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Email.ADDRESS));
            user.setPhone_number(contactData(resolver, id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Phone.NUMBER));
        } catch (SecurityException e) {
            HmLog.e(tag, "getContactInfoData", e);
            user.setErrorCode(-2);
        } catch (Exception e) {
            HmLog.e(tag, "getContactInfoData", e);
            user.setErrorCode(-1);
        }
        return user;
    }

    /** The first value of column in the contact's data rows of the given mimetype, or null. */
    private static String contactData(ContentResolver resolver, String contactId, String mimeType, String column) {
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{column},
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{contactId, mimeType}, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    // endregion
}
