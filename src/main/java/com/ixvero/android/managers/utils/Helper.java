package com.ixvero.android.managers.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.crashlytics.android.Crashlytics;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppsFlyer;
import com.ixvero.android.managers.config.HmConfig;
import com.ixvero.android.managers.error.HmErrorType;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.managers.login.HmUserManager;
import com.ixvero.android.ui.common.HmGlobals;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.utils.HmIntercomHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers: text checks, date patterns and formatting, device state, files and images, and
 * the tasks that follow a login.
 */
public class Helper {

    private static final String TAG = Helper.class.getSimpleName();

    // Server date-times: "2026-12-17T15:30:00.000Z" (noTzPattern, read as UTC) and
    // "2026-12-17T15:30:00.000-06:00" or "...+0000" (pattern; it reads whole-hour offsets only,
    // which is what US zones have).
    public static final String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSX";
    public static final String noTzPattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String longPattern = "MMMM d, yyyy h:mm a";
    public static final String dateOnlyPattern = "yyyy-MM-dd";
    public static final String simpleYyyyMmDdpattern = "yyyy-MM-dd";
    // Move-in dates are stored as text in this form ("Dec 17, 2026") and read back with it.
    public static final String simpleMmmDdYyyypattern = "MMM d, yyyy";
    // What formatStandardDate sends: like pattern, with the offset as "-06:00".
    private static final String standardOutPattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    private static final String sqlPattern = "yyyy-MM-dd HH:mm:ss";

    public static final Double METERS_TO_MILES = 0.000621371192;

    /**
     * A device calendar: its id and display name.
     */
    public static class CalendarEntry {
        public Long mId;
        public String mName;

        public CalendarEntry(Long id, String name) {
            mId = id;
            mName = name;
        }
    }

    // ---------------------------------------------------------------- text checks

    public static boolean hasData(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean isNullorEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullorEmptyTrimmed(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isFalseorEmpty(Boolean b) {
        return b == null || !b;
    }

    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isLong(String s) {
        try {
            Long.parseLong(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isValidEmail(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A US number: ten digits (any formatting around them), area code and exchange not starting
     * with 0 or 1.
     */
    public static boolean isValidPhoneNumber(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return digits.matches("[2-9][0-9]{2}[2-9][0-9]{6}");
    }

    /**
     * Only that the text holds ten digits.
     */
    public static boolean isValidPhoneNumberLength(String phone) {
        return phone != null && phone.replaceAll("[^0-9]", "").length() == 10;
    }

    /**
     * Nine digits, dashes allowed, in a range the SSA issues: area not 000, 666 or 9xx, group not
     * 00, serial not 0000.
     */
    public static boolean isValidSsn(String ssn) {
        String digits = ssn == null ? "" : ssn.replace("-", "");
        return digits.matches("(?!000|666|9)[0-9]{3}(?!00)[0-9]{2}(?!0000)[0-9]{4}");
    }

    public static boolean isValidZip(String zip) {
        return zip != null && zip.matches("[0-9]{5}(-[0-9]{4})?");
    }

    public static boolean startsWithAlpha(String s) {
        return hasData(s) && Character.isLetter(s.charAt(0));
    }

    // ---------------------------------------------------------------- dates

    public static String formatShortMonthDate(Date date) {
        return format(simpleMmmDdYyyypattern, date, null);
    }

    /**
     * Local time as SQLite keeps it in the alerts table: "2026-12-17 15:30:00".
     */
    public static String formatSqlDate(GregorianCalendar calendar) {
        return calendar == null ? null : format(sqlPattern, calendar.getTime(), null);
    }

    /**
     * The date-time the server takes, in this device's zone: "2026-12-17T15:30:00.000-06:00".
     */
    public static String formatStandardDate(Date date) {
        return format(standardOutPattern, date, null);
    }

    public static String formatStandardDate(Date date, TimeZone timeZone) {
        return format(standardOutPattern, date, timeZone);
    }

    private static String format(String formatPattern, Date date, TimeZone timeZone) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(formatPattern, Locale.US);
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.format(date);
    }

    /**
     * A copy at midnight of the same day, in the same zone.
     */
    public static GregorianCalendar getDateNoTime(GregorianCalendar calendar) {
        if (calendar == null) {
            return null;
        }
        GregorianCalendar day = (GregorianCalendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /** "Mon". */
    public static String getDayOfWeek(GregorianCalendar calendar) {
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
    }

    /** "Monday". */
    public static String getLongDayOfWeek(GregorianCalendar calendar) {
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    /** "Dec". */
    public static String getShortMonthDisplayName(GregorianCalendar calendar) {
        return calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
    }

    /**
     * Whole minutes from now until the target; negative once it has passed.
     */
    public static long getMinutesDifferenceFromTargetTime(GregorianCalendar target) {
        return (target.getTimeInMillis() - System.currentTimeMillis()) / 60000L;
    }

    /**
     * The same calendar day, each read in its own zone.
     */
    public static boolean isSameDay(GregorianCalendar a, GregorianCalendar b) {
        return a != null && b != null && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(GregorianCalendar calendar) {
        return calendar != null
                && isSameDay(calendar, (GregorianCalendar) Calendar.getInstance(calendar.getTimeZone()));
    }

    /**
     * The same instant to the minute; seconds and milliseconds are ignored.
     */
    public static boolean equalDatesWithoutSeconds(GregorianCalendar a, GregorianCalendar b) {
        return a != null && b != null && a.getTimeInMillis() / 60000L == b.getTimeInMillis() / 60000L;
    }

    // ---------------------------------------------------------------- formatting

    /** "$1,500". */
    public static String currencyFormatNoDecimal(long amount) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setMaximumFractionDigits(0);
        return format.format(amount);
    }

    /**
     * Undoes %-escapes; a '+' stays a '+'. Null stays null.
     */
    public static String decodeUri(String s) {
        return s == null ? null : Uri.decode(s);
    }

    /**
     * The first letters of the first and last words, upper case: "Ann Marie Lee" gives "AL".
     */
    public static String getInitials(String name) {
        if (isNullorEmptyTrimmed(name)) {
            return "";
        }
        String[] words = name.trim().split("\\s+");
        String initials = words[0].substring(0, 1);
        if (words.length > 1) {
            initials += words[words.length - 1].substring(0, 1);
        }
        return initials.toUpperCase(Locale.getDefault());
    }

    public static String getSmilingIcon() {
        return new String(Character.toChars(0x1F60A));
    }

    /**
     * The app's version code, or null if the package cannot be read.
     */
    public static String getVersionCode() {
        try {
            Context context = HmApplication.getContext();
            return Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The invitee fields still missing, e.g. "name, email or phone number"; "" when complete.
     */
    public static String getInviteeInvalidFields(HmUser user) {
        Context context = HmApplication.getContext();
        List<String> missing = new ArrayList<>();
        if (user == null || isNullorEmptyTrimmed(user.getFullName())) {
            missing.add(context.getString(R.string.hm_invitee_field_name));
        }
        if (user == null || (!isValidEmail(user.getEmail()) && !isValidPhoneNumber(user.getPhone_number()))) {
            missing.add(context.getString(R.string.hm_invitee_field_contact));
        }
        return TextUtils.join(", ", missing);
    }

    // ---------------------------------------------------------------- app, system and network

    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) HmApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean areLocationServicesEnabled() {
        LocationManager manager = (LocationManager) HmApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) HmApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The login is no longer accepted (HTTP 401/403, or the server said not authorized or
     * invalid credentials): retrying cannot help, the user must sign in again.
     */
    public static boolean isUnrecoverable(HmException ex) {
        if (ex == null) {
            return false;
        }
        int code = ex.getCode();
        return code == 401 || code == 403 || code == HmErrorType.NotAuthorized.getCode()
                || code == HmErrorType.InvalidCredentials.getCode();
    }

    /**
     * What follows knowing who the user is: the crash reporter's user, the chat registration,
     * the push profile and the install attribution.
     */
    public static void executeLoginTasks(HmUser user, Activity activity) {
        if (user == null) {
            return;
        }
        HmLog.d(TAG, "executeLoginTasks", "user id: " + user.getId());
        HmApplication.getInstance().getUserManager().setCrashLyticsUserInfo(user);
        HmIntercomHelper.registerIntercom(user);
        HmUserManager.setAppBoyData(activity, user);
        if (user.getId() != null) {
            HmAppsFlyer.updateAppsFlyer(user.getEmail(), user.getId());
        }
    }

    public static void trackLead() {
        HmAppsFlyer.trackEvent(HmGlobals.HM_APPSFLYER_TRACKER_LEAD);
    }

    /**
     * The link shared with others: the config's share link, else the store page.
     */
    public static String getApplicationLink(Activity activity) {
        HmConfig config = HmApplication.getConfig();
        if (config != null && config.getEnvironment() != null && hasData(config.getEnvironment().getShare_link())) {
            return config.getEnvironment().getShare_link();
        }
        return "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
    }

    public static Uri getApplicationUri(Activity activity) {
        return Uri.parse(getApplicationLink(activity));
    }

    /**
     * Where "rate us" goes: the config's store link, else the store app's page.
     */
    public static String getRateLink(Activity activity) {
        HmConfig config = HmApplication.getConfig();
        if (config != null && config.getEnvironment() != null && hasData(config.getEnvironment().getStore_link())) {
            return config.getEnvironment().getStore_link();
        }
        return "market://details?id=" + activity.getPackageName();
    }

    public static List<CalendarEntry> getCalendars(ContentResolver resolver) {
        List<CalendarEntry> calendars = new ArrayList<>();
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                calendars.add(new CalendarEntry(cursor.getLong(0), cursor.getString(1)));
            }
            cursor.close();
        }
        return calendars;
    }

    public static void logException(String tag, String method, String message, Exception e) {
        HmLog.e(tag, method, message, e);
        Crashlytics.logException(e);
    }

    /**
     * Lets go of a screen's drawables and child views so they can be collected.
     */
    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }

    // ---------------------------------------------------------------- files and images

    /**
     * The app's pictures folder on external storage, which the FileProvider shares.
     */
    public static File getImagesStorageDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /**
     * A new, empty, uniquely named JPEG file in the pictures folder, for the camera to fill.
     */
    public static File createImageFile() throws IOException {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("JPEG_" + stamp + "_", ".jpg", getImagesStorageDir(HmApplication.getContext()));
    }

    /**
     * A file path for a picked image; for Google Drive, or when the provider gives no file, the
     * uri itself as text.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!isGoogleDriveUri(uri)) {
            try {
                Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst() && !cursor.isNull(0)) {
                            return cursor.getString(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                HmLog.d(TAG, "getPath", "no file column: " + e.getMessage());
            }
        }
        return uri.toString();
    }

    public static boolean isGoogleDriveUri(Uri uri) {
        return uri != null && ("com.google.android.apps.docs.storage".equals(uri.getAuthority())
                || "com.google.android.apps.docs.storage.legacy".equals(uri.getAuthority()));
    }

    /**
     * Anything but an http(s) URL.
     */
    public static boolean isLocalFile(String path) {
        return path != null && !path.startsWith("http://") && !path.startsWith("https://");
    }

    /**
     * Decodes the picked image, from its content uri when it is streamed or has no readable file.
     */
    public static Bitmap getBitmapFromContentPath(UiHelper.ImageChooserData data) {
        if (data == null) {
            return null;
        }
        try {
            if (data.contentUriPath != null && (data.stream || data.path == null || !new File(data.path).canRead())) {
                InputStream in = HmApplication.getInstance().getContentResolver().openInputStream(data.contentUriPath);
                if (in == null) {
                    return null;
                }
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
            return data.path == null ? null : BitmapFactory.decodeFile(data.path);
        } catch (IOException e) {
            logException(TAG, "getBitmapFromContentPath", "IOException", e);
            return null;
        }
    }

    /**
     * Decodes the file at the largest power-of-two reduction that still covers width x height (no
     * reduction when either is 0) and, with rotate, turns it upright as its EXIF says.
     */
    public static Bitmap scaleAndRotateBitmap(String path, int width, int height, boolean rotate) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || !rotate) {
            return bitmap;
        }
        int degrees = 0;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            }
        } catch (IOException e) {
            HmLog.d(TAG, "scaleAndRotateBitmap", "no EXIF: " + e.getMessage());
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap as a PNG (it keeps the transparency around a round profile photo).
     */
    public static void saveImageToStorage(Context context, Bitmap bitmap, String path) {
        writeBitmap(bitmap, Bitmap.CompressFormat.PNG, path);
    }

    /**
     * Writes the bitmap as a JPEG and tells the media scanner about it.
     */
    public static void saveJpgToExternalStorage(Context context, Bitmap bitmap, String path) {
        if (writeBitmap(bitmap, Bitmap.CompressFormat.JPEG, path)) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }

    private static boolean writeBitmap(Bitmap bitmap, Bitmap.CompressFormat format, String path) {
        try {
            OutputStream out = new FileOutputStream(path);
            try {
                return bitmap.compress(format, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            logException(TAG, "writeBitmap", path, e);
            return false;
        }
    }

    /**
     * Has the media scanner look at the file again (after it was added or deleted).
     */
    public static void simpleScanFile(File file) {
        if (file != null) {
            MediaScannerConnection.scanFile(HmApplication.getContext(), new String[]{file.getAbsolutePath()}, null, null);
        }
    }

    public static void deleteFileFromMediaStore(ContentResolver resolver, File file) {
        if (file != null) {
            try {
                resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?",
                        new String[]{file.getAbsolutePath()});
            } catch (SecurityException e) {
                // Scoped storage refuses rows the app can't see (or that don't exist); the file is gone either way.
                HmLog.d(TAG, "deleteFileFromMediaStore", e.getMessage());
            }
        }
    }

    public static ArrayList<HmImage> urlsToHmImages(List<String> urls) {
        ArrayList<HmImage> images = new ArrayList<>();
        if (urls != null) {
            for (String url : urls) {
                images.add(new HmImage(url));
            }
        }
        return images;
    }
}
