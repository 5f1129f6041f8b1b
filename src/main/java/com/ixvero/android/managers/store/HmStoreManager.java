/*
 * Every object kept in preferences or Cache.db passes through encode and decode, which turn it
 * into Base64 text of its Java serialization and back, logging and giving null on any failure.
 * read and write key preferences entries by name, and userKey appends "_" and a user id, so a
 * per-user setting is kept apart for each user. Login, current user and config are also held in
 * fields: the first two are loaded in the constructor, and the config on the first getConfigValue
 * call. Main.db work goes through DbTask, which runs query on a worker from executeAsync and posts
 * the outcome with executeOnMain.
 */
package com.ixvero.android.managers.store;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.HmBaseManager;
import com.ixvero.android.managers.HmIntegerKeyValue;
import com.ixvero.android.managers.HmValue;
import com.ixvero.android.managers.config.HmConfig;
import com.ixvero.android.managers.core.HmAlert;
import com.ixvero.android.managers.likes.HmNote;
import com.ixvero.android.managers.likes.HmPhoto;
import com.ixvero.android.managers.login.HmAccessToken;
import com.ixvero.android.managers.login.HmSelf;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.managers.onboarding.HmOnboarding;
import com.ixvero.android.managers.store.AlertContract.AlertEntry;
import com.ixvero.android.managers.store.CacheContract.CacheEntry;
import com.ixvero.android.managers.store.NoteContract.NoteEntry;
import com.ixvero.android.managers.store.PhotoContract.PhotoEntry;
import com.ixvero.android.ui.common.HmApprovalProcessingState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps what the app must remember across restarts. Session, settings and per-user values live in
 * the "HmStore" shared preferences as Base64 of their Java serialization; the config, a server
 * answer, lives in Cache.db the same way; notes, photos and alerts in
 * Main.db, reached asynchronously with the result handed to the listener on the main thread.
 */
public class HmStoreManager extends HmBaseManager {

    private static final String TAG = HmStoreManager.class.getSimpleName();
    /**
     * Fixed-width with the largest unit first and 24-hour time, so ORDER BY on the stored text
     * sorts in time order.
     */
    private static final String SQL_DATE = "yyyy-MM-dd HH:mm:ss";
    /**
     * Type and key of the single Cache.db row that holds the config; getConfigValue reads by this
     * pair, and setConfigValue deletes and reinserts by it.
     */
    private static final String CONFIG_TYPE = "config";
    private static final String CONFIG_KEY = "android";

    /**
     * One stored value, either app-wide (no user id) or per user.
     */
    public class Value<T> {
        private final String name;
        private final Class<T> type;

        Value(String name, Class<T> type) {
            this.name = name;
            this.type = type;
        }

        public T getData() {
            return getData(null);
        }

        /**
         * A null userId reads the app-wide entry under the bare name; otherwise the name plus "_"
         * and the id, e.g. userId 42 gives google_token_42.
         */
        public T getData(Long userId) {
            return read(userKey(name, userId), type);
        }

        public void setData(T value) {
            setData(value, null);
        }

        /**
         * Writing null removes the entry, as write does for any null.
         */
        public void setData(T value, Long userId) {
            write(userKey(name, userId), value);
        }
    }

    public final Value<String> mGoogleToken = new Value<>("google_token", String.class);
    public final Value<String> mIncomeType = new Value<>("income_type", String.class);
    public final Value<Boolean> mPostedAppsFlyerIncome = new Value<>("posted_appsflyer_income", Boolean.class);
    public final Value<Boolean> mPushNotifications = new Value<>("push_notifications", Boolean.class);

    // Built by initializeDefinitions from the config's bedroom definitions
    public Map<Integer, String> mBedroomTypeTitleMap;
    private Map<Integer, String> mBedroomHeaderMap;
    private List<String> mBedroomList, mBathroomList;
    /**
     * The config the current definitions were built from; it is compared by reference, so setting
     * a new config object triggers a rebuild even when its content is equal.
     */
    private HmConfig mDefinitionsConfig;

    private final HmApplication application;
    private final SharedPreferences prefs;
    private final MainDbHelper mainDb;
    private final CacheDbHelper cacheDb;
    /**
     * Written on the worker in initDatabases and read from other threads, hence volatile.
     */
    private volatile boolean mDatabasesInitialized;

    private HmAccessToken mLogin;
    private HmSelf mCurrentUser;
    private HmValue<HmConfig> mConfigValue;
    /**
     * True once the Cache.db row has been looked at, replaced or cleared, so a missing row gives
     * null without another query.
     */
    private boolean mConfigRead;

    /**
     * Creating the helpers does not open the databases; SQLiteOpenHelper opens on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public HmStoreManager(HmApplication application) {
        this.application = application;
        prefs = application.getSharedPreferences("HmStore", Context.MODE_PRIVATE);
        mainDb = new MainDbHelper(application);
        cacheDb = new CacheDbHelper(application);
        // Login and current user are decoded here, so the getters answer at once; a decode failure
        // leaves them null.
        mLogin = read("login", HmAccessToken.class);
        mCurrentUser = read("current_user", HmSelf.class);
    }

    /****************************************************************************************************
     * Lifecycle
     *****************************************************************************************************/

    /**
     * Opens (creating or upgrading) both databases off the main thread.
     */
    public void initDatabases(final Listener<Boolean> listener) {
        executeAsync(new DbTask<Boolean>(listener) {
            @Override
            Boolean query(SQLiteDatabase db) {
                // DbTask has already opened Main.db with getWritableDatabase before query runs, so
                // only Cache.db is opened here; if either open throws, the listener gets a failure
                // instead of true.
                cacheDb.getWritableDatabase();
                // Set only after both opens succeed; a failure leaves it false.
                mDatabasesInitialized = true;
                return true;
            }
        });
    }

    public boolean isDatabasesInitializationComplete() {
        return mDatabasesInitialized;
    }

    /**
     * Forgets cached server answers (the config); the next config request fills them again.
     */
    public synchronized void clearCache() {
        HmLog.d(TAG, "clearCache", "clearing Cache.db");
        cacheDb.getWritableDatabase().delete(CacheEntry.TABLE_NAME, null, null);
        mConfigValue = null;
        // Marked as read so getConfigValue answers null instead of querying the table just
        // emptied.
        mConfigRead = true;
    }

    /**
     * Builds the bedroom and bathroom lists and the bedroom header and title maps from the config's
     * definitions (Studio and 1 to 4 bedrooms, 1 to 3 baths without them). Rebuilt when forced or
     * when the config has changed since the last build.
     */
    public synchronized void initializeDefinitions(boolean force) {
        // May read Cache.db the first time it is called.
        HmConfig config = getConfig();
        // A first call always builds, since the title map starts null; later calls skip the
        // rebuild while the config object is the same one.
        if (!force && mBedroomTypeTitleMap != null && config == mDefinitionsConfig) {
            return;
        }
        mDefinitionsConfig = config;
        List<HmIntegerKeyValue> bedrooms = null, bathrooms = null;
        // Any missing link from config to definitions falls back to the defaults below.
        if (config != null && config.getEnvironment() != null && config.getEnvironment().getDefinitions() != null) {
            bedrooms = config.getEnvironment().getDefinitions().getBedroom();
            bathrooms = config.getEnvironment().getDefinitions().getBathroom();
        }

        Map<Integer, String> header = new HashMap<>(), title = new HashMap<>();
        List<String> bedroomList = new ArrayList<>();
        if (bedrooms == null || bedrooms.isEmpty()) {
            bedroomList.addAll(Arrays.asList(application.getString(R.string.hm_studio), "1", "2", "3", "4"));
        } else {
            for (HmIntegerKeyValue bedroom : bedrooms) {
                // The cast expects each definition value to be a String; the list keeps the
                // config's order.
                bedroomList.add((String) bedroom.getValue());
            }
        }
        // The list holds Studio (0 bedrooms) first, then the counts in order
        for (int count = 0; count < bedroomList.size(); count++) {
            String text = bedroomList.get(count);
            // Index 0 keeps its text unchanged; with the default list, count 2 gives "2" plus a
            // space and the hm_bedrooms string as header, and "2" plus a space and hm_bdr as
            // title.
            header.put(count, count == 0 ? text : text + " " + application.getString(R.string.hm_bedrooms));
            title.put(count, count == 0 ? text : text + " " + application.getString(R.string.hm_bdr));
        }

        List<String> bathroomList = new ArrayList<>();
        if (bathrooms == null || bathrooms.isEmpty()) {
            bathroomList.addAll(Arrays.asList("1", "2", "3"));
        } else {
            for (HmIntegerKeyValue bathroom : bathrooms) {
                bathroomList.add((String) bathroom.getValue());
            }
        }
        // The fields are assigned only after all four are built, and the getters share this lock,
        // so a reader never sees a half-built set.
        mBedroomList = bedroomList;
        mBathroomList = bathroomList;
        mBedroomHeaderMap = header;
        mBedroomTypeTitleMap = title;
        HmLog.d(TAG, "initializeDefinitions", "bedrooms " + bedroomList + ", bathrooms " + bathroomList);
    }

    public synchronized List<String> getBedroomList() {
        // Builds the definitions on demand, so the list works before anyone calls
        // initializeDefinitions.
        initializeDefinitions(false);
        return mBedroomList;
    }

    public synchronized List<String> getBathroomList() {
        initializeDefinitions(false);
        return mBathroomList;
    }

    /**
     * Does not build the definitions; null until initializeDefinitions or a list getter has run.
     */
    public synchronized Map<Integer, String> getBedroomHeaderMap() {
        return mBedroomHeaderMap;
    }

    /****************************************************************************************************
     * Session and settings
     *****************************************************************************************************/

    public synchronized HmAccessToken getLogin() {
        return mLogin;
    }

    public synchronized void setLogin(HmAccessToken login) {
        // Kept in memory and in preferences together; a null login removes the stored entry.
        mLogin = login;
        write("login", login);
    }

    public synchronized HmSelf getCurrentUser() {
        return mCurrentUser;
    }

    public synchronized void setCurrentUser(HmSelf currentUser) {
        mCurrentUser = currentUser;
        write("current_user", currentUser);
    }

    public synchronized HmUser getUser() {
        // Null when no current user is set.
        return mCurrentUser == null ? null : mCurrentUser.getUser();
    }

    public void setUsername(String username) {
        write("username", username);
    }

    public void setFacebookToken(String token) {
        write("facebook_token", token);
    }

    public Integer getEnvironment() {
        // Null when never set or unreadable; setEnvironment stores the int boxed as an Integer.
        return read("environment", Integer.class);
    }

    public void setEnvironment(int environment) {
        write("environment", environment);
    }

    public HmConfig getConfig() {
        // Null when no config is stored or its wrapper holds none.
        HmValue<HmConfig> value = getConfigValue();
        return value == null ? null : value.getValue();
    }

    @SuppressWarnings("unchecked")
    public synchronized HmValue<HmConfig> getConfigValue() {
        // Cache.db is read at most once until clearCache or setConfigValue change the state; later
        // calls answer from memory.
        if (!mConfigRead) {
            mConfigRead = true;
            Cursor c = cacheDb.getReadableDatabase().query(CacheEntry.TABLE_NAME, new String[]{CacheEntry.COLUMN_NAME_CACHE_DATA},
                    CacheEntry.COLUMN_NAME_CACHE_TYPE + "=? AND " + CacheEntry.COLUMN_NAME_CACHE_KEY + "=?",
                    new String[]{CONFIG_TYPE, CONFIG_KEY}, null, null, null);
            // A missing row or one that fails to decode gives null; the cast is unchecked, so a
            // wrong inner type shows only when the value is used.
            mConfigValue = c.moveToFirst() ? (HmValue<HmConfig>) decode(c.getString(0), HmValue.class) : null;
            c.close();
        }
        return mConfigValue;
    }

    public synchronized void setConfigValue(HmValue<HmConfig> value) {
        // Memory is updated first; the old row is always deleted, and a new one is inserted only
        // if the value encodes, so a null or unserializable value leaves no row.
        mConfigValue = value;
        mConfigRead = true;
        SQLiteDatabase db = cacheDb.getWritableDatabase();
        String[] where = {CONFIG_TYPE, CONFIG_KEY};
        db.delete(CacheEntry.TABLE_NAME, CacheEntry.COLUMN_NAME_CACHE_TYPE + "=? AND " + CacheEntry.COLUMN_NAME_CACHE_KEY + "=?", where);
        String data = value == null ? null : encode(value);
        if (data != null) {
            ContentValues row = new ContentValues();
            row.put(CacheEntry.COLUMN_NAME_CACHE_TYPE, CONFIG_TYPE);
            row.put(CacheEntry.COLUMN_NAME_CACHE_KEY, CONFIG_KEY);
            row.put(CacheEntry.COLUMN_NAME_CACHE_DATA, data);
            db.insert(CacheEntry.TABLE_NAME, null, row);
        }
    }

    @SuppressWarnings("unchecked")
    public HmValue<HmOnboarding> getOnboarding(String id) {
        // Keyed by the given id rather than a user, e.g. id "abc" reads the entry onboarding_abc.
        return read("onboarding_" + id, HmValue.class);
    }

    public void setOnboarding(HmValue<HmOnboarding> onboarding, String id) {
        write("onboarding_" + id, onboarding);
    }

    public HmApprovalProcessingState getApprovalProcessingState(Long userId) {
        return read(userKey("approval_processing_state", userId), HmApprovalProcessingState.class);
    }

    /**
     * Kept for the current user; null clears it.
     */
    public void setApprovalProcessingState(HmApprovalProcessingState state) {
        HmUser user = getUser();
        // With no current user the state goes to the app-wide entry, the same one
        // getApprovalProcessingState(null) reads.
        write(userKey("approval_processing_state", user == null ? null : user.getId()), state);
    }

    public String getProfileFilename(Long userId) {
        return read(userKey("profile_filename", userId), String.class);
    }

    public void setProfileFilename(String filename, Long userId) {
        write(userKey("profile_filename", userId), filename);
    }

    public Boolean getPhotoUploaded(Long userId) {
        return read(userKey("photo_uploaded", userId), Boolean.class);
    }

    public void setPhotoUploaded(boolean uploaded, Long userId) {
        write(userKey("photo_uploaded", userId), uploaded);
    }

    /****************************************************************************************************
     * Notes, photos and alerts (Main.db). Stores answer the row id, deletes and completes the number
     * of rows changed.
     *****************************************************************************************************/

    private static final String NOTE_WHERE = NoteEntry.COLUMN_NAME_USER_ID + "=? AND " + NoteEntry.COLUMN_NAME_LISTING_ID + "=?";
    /**
     * These clauses take their ids (and type) as ? arguments through args, in this column order;
     * single-row deletes append a row-id clause.
     */
    private static final String PHOTO_WHERE = PhotoEntry.COLUMN_NAME_USER_ID + "=? AND "
            + PhotoEntry.COLUMN_NAME_LISTING_ID + "=? AND " + PhotoEntry.COLUMN_NAME_PHOTO_TYPE + "=?";
    private static final String ALERT_WHERE = AlertEntry.COLUMN_NAME_ALERT_USER_ID + "=? AND "
            + AlertEntry.COLUMN_NAME_ALERT_TABLE_ID + "=? AND " + AlertEntry.COLUMN_NAME_ALERT_TYPE + "=?";

    /**
     * A null noteId adds a note; otherwise that note is rewritten.
     */
    public void storeNote(final Long userId, final Long listingId, final Long noteId, final String title,
                          final GregorianCalendar noteDate, final String note, Listener<Long> listener) {
        // Runs on a worker; the listener receives the new row id, or the given noteId after an
        // update.
        executeAsync(new DbTask<Long>(listener) {
            @Override
            Long query(SQLiteDatabase db) {
                ContentValues row = new ContentValues();
                row.put(NoteEntry.COLUMN_NAME_USER_ID, userId);
                row.put(NoteEntry.COLUMN_NAME_LISTING_ID, listingId);
                row.put(NoteEntry.COLUMN_NAME_NOTE_TITLE_TEXT, title);
                // A null date is stored as "", which parseDate later turns back into null.
                row.put(NoteEntry.COLUMN_NAME_NOTE_DATE, noteDate == null ? "" : new SimpleDateFormat(SQL_DATE, Locale.US).format(noteDate.getTime()));
                row.put(NoteEntry.COLUMN_NAME_NOTE_TEXT, note);
                if (noteId == null) {
                    // insertOrThrow throws on failure instead of returning -1, so DbTask reports
                    // the error to the listener.
                    return db.insertOrThrow(NoteEntry.TABLE_NAME, null, row);
                }
                // The update matches by note id alone; the user and listing ids in the row are
                // rewritten as well.
                db.update(NoteEntry.TABLE_NAME, row, NoteEntry.COLUMN_NAME_NOTE_ID + "=?", args(noteId));
                return noteId;
            }
        });
    }

    public void deleteNote(final Long userId, final Long listingId, final Long noteId, Listener<Long> listener) {
        executeAsync(new DbTask<Long>(listener) {
            @Override
            Long query(SQLiteDatabase db) {
                // User, listing and note id must all match, so a note is removed only under its
                // own user and listing; the listener gets the number of rows removed, 0 if none
                // matched.
                return (long) db.delete(NoteEntry.TABLE_NAME, NOTE_WHERE + " AND " + NoteEntry.COLUMN_NAME_NOTE_ID + "=?",
                        args(userId, listingId, noteId));
            }
        });
    }

    /**
     * Newest first.
     */
    public void getNotes(final Long userId, final Long listingId, Listener<List<HmNote>> listener) {
        executeAsync(new DbTask<List<HmNote>>(listener) {
            @Override
            List<HmNote> query(SQLiteDatabase db) {
                // Notes with the same date fall back to id descending; notes with a "" date sort
                // last, since "" is the smallest text.
                Cursor c = db.query(NoteEntry.TABLE_NAME, new String[]{NoteEntry.COLUMN_NAME_NOTE_ID, NoteEntry.COLUMN_NAME_NOTE_TITLE_TEXT,
                                NoteEntry.COLUMN_NAME_NOTE_TEXT, NoteEntry.COLUMN_NAME_NOTE_DATE}, NOTE_WHERE, args(userId, listingId),
                        null, null, NoteEntry.COLUMN_NAME_NOTE_DATE + " DESC, " + NoteEntry.COLUMN_NAME_NOTE_ID + " DESC");
                List<HmNote> notes = new ArrayList<>();
                while (c.moveToNext()) {
                    // A "" or unparseable date becomes null in the HmNote.
                    notes.add(new HmNote(c.getLong(0), userId, listingId, c.getString(1), c.getString(2), parseDate(c.getString(3))));
                }
                c.close();
                return notes;
            }
        });
    }

    public void getNoteCount(final Long userId, final Long listingId, Listener<Long> listener) {
        executeAsync(new DbTask<Long>(listener) {
            @Override
            Long query(SQLiteDatabase db) {
                // queryLong gives 0 when the cursor has no row.
                return queryLong(db, "SELECT COUNT(*) FROM " + NoteEntry.TABLE_NAME + " WHERE " + NOTE_WHERE, args(userId, listingId));
            }
        });
    }

    /**
     * Note count by listing id.
     */
    public void getNotesCount(final Long userId, Listener<Map<Long, Long>> listener) {
        executeAsync(new DbTask<Map<Long, Long>>(listener) {
            @Override
            Map<Long, Long> query(SQLiteDatabase db) {
                return countByListing(db, NoteEntry.TABLE_NAME, userId);
            }
        });
    }

    /**
     * A null photoPathId adds a photo path; otherwise that one is rewritten.
     */
    public void storePhotoPath(final Long userId, final Long listingId, final int type, final Long photoPathId,
                               final String path, Listener<Long> listener) {
        executeAsync(new DbTask<Long>(listener) {
            @Override
            Long query(SQLiteDatabase db) {
                ContentValues row = new ContentValues();
                row.put(PhotoEntry.COLUMN_NAME_USER_ID, userId);
                row.put(PhotoEntry.COLUMN_NAME_LISTING_ID, listingId);
                // type splits one listing's photos into separate sets; PHOTO_WHERE filters on it.
                row.put(PhotoEntry.COLUMN_NAME_PHOTO_TYPE, type);
                row.put(PhotoEntry.COLUMN_NAME_PHOTO_URL, path);
                if (photoPathId == null) {
                    return db.insertOrThrow(PhotoEntry.TABLE_NAME, null, row);
                }
                db.update(PhotoEntry.TABLE_NAME, row, PhotoEntry.COLUMN_NAME_PHOTO_ID + "=?", args(photoPathId));
                return photoPathId;
            }
        });
    }

    public void deletePhotoPath(final Long userId, final Long listingId, final int type, final Long photoPathId,
                                Listener<Long> listener) {
        executeAsync(new DbTask<Long>(listener) {
            @Override
            Long query(SQLiteDatabase db) {
                // User, listing, type and photo id must all match; the listener gets the number of
                // rows removed.
                return (long) db.delete(PhotoEntry.TABLE_NAME, PHOTO_WHERE + " AND " + PhotoEntry.COLUMN_NAME_PHOTO_ID + "=?",
                        args(userId, listingId, type, photoPathId));
            }
        });
    }

    /**
     * In the order they were taken.
     */
    public void getPhotoPaths(final Long userId, final Long listingId, final int type, Listener<List<HmPhoto>> listener) {
        executeAsync(new DbTask<List<HmPhoto>>(listener) {
            @Override
            List<HmPhoto> query(SQLiteDatabase db) {
                Cursor c = db.query(PhotoEntry.TABLE_NAME, new String[]{PhotoEntry.COLUMN_NAME_PHOTO_ID, PhotoEntry.COLUMN_NAME_PHOTO_URL},
                        PHOTO_WHERE, args(userId, listingId, type), null, null, PhotoEntry.COLUMN_NAME_PHOTO_ID);
                List<HmPhoto> photos = new ArrayList<>();
                while (c.moveToNext()) {
                    photos.add(new HmPhoto(c.getLong(0), userId, listingId, c.getString(1)));
                }
                c.close();
                return photos;
            }
        });
    }

    public void getPhotoCount(final Long userId, final Long listingId, final int type, Listener<Long> listener) {
        executeAsync(new DbTask<Long>(listener) {
            @Override
            Long query(SQLiteDatabase db) {
                return queryLong(db, "SELECT COUNT(*) FROM " + PhotoEntry.TABLE_NAME + " WHERE " + PHOTO_WHERE, args(userId, listingId, type));
            }
        });
    }

    /**
     * Photo count by listing id, all types.
     */
    public void getPhotosCount(final Long userId, Listener<Map<Long, Long>> listener) {
        executeAsync(new DbTask<Map<Long, Long>>(listener) {
            @Override
            Map<Long, Long> query(SQLiteDatabase db) {
                return countByListing(db, PhotoEntry.TABLE_NAME, userId);
            }
        });
    }

    /**
     * One alert per user, table row and type: storing again replaces its dates. Dates are SQL date
     * strings, "" for none.
     */
    public void storeAlert(final Long userId, final Long tableId, final String alertType, final String alertDate,
                           final String completedDate, final String category, final String subCategory,
                           Listener<Long> listener) {
        executeAsync(new DbTask<Long>(listener) {
            @Override
            Long query(SQLiteDatabase db) {
                ContentValues row = new ContentValues();
                row.put(AlertEntry.COLUMN_NAME_ALERT_USER_ID, userId);
                row.put(AlertEntry.COLUMN_NAME_ALERT_TABLE_ID, tableId);
                row.put(AlertEntry.COLUMN_NAME_ALERT_TYPE, alertType);
                row.put(AlertEntry.COLUMN_NAME_ALERT_DATE, alertDate);
                row.put(AlertEntry.COLUMN_NAME_ALERT_COMPLETED_DATE, completedDate);
                row.put(AlertEntry.COLUMN_NAME_ALERT_CATEGORY, category);
                row.put(AlertEntry.COLUMN_NAME_ALERT_SUBCATEGORY, subCategory);
                String[] key = args(userId, tableId, alertType);
                // Update first; when no row is touched the alert is new and is inserted, so each
                // user, table row and type keep a single row.
                if (db.update(AlertEntry.TABLE_NAME, row, ALERT_WHERE, key) == 0) {
                    return db.insertOrThrow(AlertEntry.TABLE_NAME, null, row);
                }
                // After an update the id is looked up by the same key, since update returns only a
                // count.
                return queryLong(db, "SELECT " + AlertEntry.COLUMN_NAME_ALERT_ID + " FROM " + AlertEntry.TABLE_NAME + " WHERE " + ALERT_WHERE, key);
            }
        });
    }

    public void deleteAlert(final Long userId, final Long tableId, final String alertType, Listener<Long> listener) {
        executeAsync(new DbTask<Long>(listener) {
            @Override
            Long query(SQLiteDatabase db) {
                return (long) db.delete(AlertEntry.TABLE_NAME, ALERT_WHERE, args(userId, tableId, alertType));
            }
        });
    }

    /**
     * Marks the alert done with the given SQL date.
     */
    public void completeAlert(final Long userId, final Long tableId, final String alertType, final String sqlDate,
                              Listener<Long> listener) {
        executeAsync(new DbTask<Long>(listener) {
            @Override
            Long query(SQLiteDatabase db) {
                ContentValues row = new ContentValues();
                row.put(AlertEntry.COLUMN_NAME_ALERT_COMPLETED_DATE, sqlDate);
                // The listener gets the number of rows changed, 0 when no alert has that key.
                return (long) db.update(AlertEntry.TABLE_NAME, row, ALERT_WHERE, args(userId, tableId, alertType));
            }
        });
    }

    /**
     * Every alert of that type for the user, by alert date; completed ones have a completedDate.
     */
    public void getAllAlerts(final Long userId, final String alertType, Listener<List<HmAlert>> listener) {
        executeAsync(new DbTask<List<HmAlert>>(listener) {
            @Override
            List<HmAlert> query(SQLiteDatabase db) {
                // Sorted by the alert date text, which runs in time order because of SQL_DATE; ""
                // dates come first.
                Cursor c = db.query(AlertEntry.TABLE_NAME, new String[]{AlertEntry.COLUMN_NAME_ALERT_ID, AlertEntry.COLUMN_NAME_ALERT_TABLE_ID,
                                AlertEntry.COLUMN_NAME_ALERT_COMPLETED_DATE, AlertEntry.COLUMN_NAME_ALERT_DATE, AlertEntry.COLUMN_NAME_ALERT_CATEGORY,
                                AlertEntry.COLUMN_NAME_ALERT_SUBCATEGORY},
                        AlertEntry.COLUMN_NAME_ALERT_USER_ID + "=? AND " + AlertEntry.COLUMN_NAME_ALERT_TYPE + "=?",
                        args(userId, alertType), null, null, AlertEntry.COLUMN_NAME_ALERT_DATE);
                List<HmAlert> alerts = new ArrayList<>();
                while (c.moveToNext()) {
                    // An empty completed date parses to null, which marks an alert that is still
                    // open.
                    alerts.add(new HmAlert(c.getLong(0), userId, c.getLong(1), alertType, parseDate(c.getString(2)),
                            parseDate(c.getString(3)), c.getString(4), c.getString(5)));
                }
                c.close();
                return alerts;
            }
        });
    }

    /****************************************************************************************************
     * Private
     *****************************************************************************************************/

    /**
     * One Main.db job on a worker; its result or failure goes to the listener (if any) on the main
     * thread.
     */
    private abstract class DbTask<T> implements Runnable {
        /**
         * May be null, in which case a failure is only logged.
         */
        private final Listener<T> listener;

        DbTask(Listener<T> listener) {
            this.listener = listener;
        }

        abstract T query(SQLiteDatabase db);

        @Override
        public void run() {
            try {
                // Main.db is opened here on the worker, so the first task bears the cost of
                // opening or upgrading it.
                final T result = query(mainDb.getWritableDatabase());
                if (listener != null) {
                    executeOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // Sent with an empty message and code 0.
                            listener.onSuccess(result, "", 0);
                        }
                    });
                }
            } catch (final Exception e) {
                // Any exception from opening or querying, including insertOrThrow's, is logged and
                // wrapped in an HmException for the listener.
                HmLog.e(TAG, "DbTask", e);
                if (listener != null) {
                    executeOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(new HmException(e));
                        }
                    });
                }
            }
        }
    }

    private static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each value is bound as its string form, e.g. 42L becomes "42"; a null becomes the
            // text "null", so "=?" with it does not match a SQL NULL column.
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    private static Long queryLong(SQLiteDatabase db, String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            // The first column of the first row, or 0 when there is no row; the finally closes the
            // cursor even if reading throws.
            return c.moveToFirst() ? c.getLong(0) : 0L;
        } finally {
            c.close();
        }
    }

    private static Map<Long, Long> countByListing(SQLiteDatabase db, String table, Long userId) {
        // Uses the literal column names listing_id and user_id, so every table passed here needs
        // columns with exactly these names.
        Cursor c = db.rawQuery("SELECT listing_id, COUNT(*) FROM " + table + " WHERE user_id=? GROUP BY listing_id", args(userId));
        Map<Long, Long> counts = new HashMap<>();
        while (c.moveToNext()) {
            // A listing with no rows is absent from the map rather than mapped to 0.
            counts.put(c.getLong(0), c.getLong(1));
        }
        c.close();
        return counts;
    }

    /**
     * "" or an unreadable date gives null.
     */
    private static GregorianCalendar parseDate(String date) {
        // A null argument also ends in the catch, since parse throws on null.
        try {
            GregorianCalendar calendar = new GregorianCalendar();
            // A new formatter on each call, as SimpleDateFormat keeps state and cannot be shared
            // across worker threads.
            calendar.setTime(new SimpleDateFormat(SQL_DATE, Locale.US).parse(date));
            return calendar;
        } catch (Exception e) {
            return null;
        }
    }

    private static String userKey(String name, Long userId) {
        // E.g. ("photo_uploaded", 7) gives photo_uploaded_7.
        return userId == null ? name : name + "_" + userId;
    }

    private <T> T read(String key, Class<T> type) {
        // A missing key gives null without decoding.
        String data = prefs.getString(key, null);
        return data == null ? null : decode(data, type);
    }

    private void write(String key, Object value) {
        // An object that fails to encode is handled like null, so the old entry is removed rather
        // than left stale.
        String data = value == null ? null : encode(value);
        if (data == null) {
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so a read right after sees the new value.
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, data).apply();
        }
    }

    private String encode(Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            // NO_WRAP keeps the text on one line for a preferences string or a text column.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            HmLog.e(TAG, "encode", "cannot store " + value.getClass().getSimpleName(), e);
            return null;
        }
    }

    private <T> T decode(String data, Class<T> type) {
        try {
            // Must use the same NO_WRAP flag as encode.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
            try {
                // type.cast throws when the stored object is of another class, which lands in the
                // catch and gives null.
                return type.cast(in.readObject());
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure, from bad Base64 to a changed serialVersionUID, is logged and read as
            // absent.
            HmLog.e(TAG, "decode", "cannot read " + type.getSimpleName(), e);
            return null;
        }
    }
}
