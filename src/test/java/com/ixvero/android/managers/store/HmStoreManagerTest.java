/*
 * Exercises HmStoreManager's persistence: login, current user and push settings that a new
 * instance on the same application reads back, and note, photo and alert records with their store,
 * list, count, complete and delete calls. The store answers through HmHttpManager.Listener
 * callbacks delivered on the main looper. call() wraps one operation, idles the looper until
 * onSuccess fires, and returns the value, failing the test on a failure or not-modified answer.
 * User 7 and listing 42 are used throughout.
 */
package com.ixvero.android.managers.store;

import android.os.Looper;

import com.ixvero.android.HmApplication;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.managers.core.HmAlert;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.likes.HmNote;
import com.ixvero.android.managers.likes.HmPhoto;
import com.ixvero.android.managers.login.HmAccessToken;
import com.ixvero.android.managers.login.HmSelf;
import com.ixvero.android.managers.login.HmUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HmStoreManagerTest {

    private final HmApplication app = (HmApplication) RuntimeEnvironment.getApplication();

    @Test
    public void loginUserAndSettingsSurviveANewStore() {
        HmAccessToken login = new HmAccessToken();
        login.setAccess_token("token-1");
        login.setUser_id(7L);
        HmUser user = new HmUser();
        user.setId(7L);
        HmSelf self = new HmSelf();
        self.setUser(user);

        HmStoreManager store = new HmStoreManager(app);
        store.setLogin(login);
        store.setCurrentUser(self);
        store.mPushNotifications.setData(false, 7L);

        // A second instance on the same application must read back what the first one wrote.
        HmStoreManager restarted = new HmStoreManager(app);
        assertEquals("token-1", restarted.getLogin().getAccess_token());
        assertEquals(Long.valueOf(7L), restarted.getUser().getId());
        // Push settings are kept per user id: user 7 reads back false, and user 8, never set,
        // reads null.
        assertEquals(Boolean.FALSE, restarted.mPushNotifications.getData(7L));
        assertNull(restarted.mPushNotifications.getData(8L));

        // Setting a null login clears it for instances built afterwards too.
        restarted.setLogin(null);
        assertNull(new HmStoreManager(app).getLogin());
    }

    @Test
    public void notesPhotosAndAlertsAreStoredListedAndRemoved() {
        final HmStoreManager store = new HmStoreManager(app);

        // The id returned for the new note is kept, so the delete below removes exactly that note.
        final Long noteId = this.<Long>call(l -> store.storeNote(7L, 42L, null, "Visit", new GregorianCalendar(), "quiet street", l));
        List<HmNote> notes = this.<List<HmNote>>call(l -> store.getNotes(7L, 42L, l));
        assertEquals(1, notes.size());
        assertEquals("quiet street", notes.get(0).noteText);
        assertNotNull(notes.get(0).noteDate);
        // getNotesCount maps each listing id to its note count for the user; listing 42 has 1.
        assertEquals(Long.valueOf(1), this.<Map<Long, Long>>call(l -> store.getNotesCount(7L, l)).get(42L));
        this.<Long>call(l -> store.deleteNote(7L, 42L, noteId, l));
        // After the delete, getNoteCount reports 0 for listing 42 rather than failing.
        assertEquals(Long.valueOf(0), this.<Long>call(l -> store.getNoteCount(7L, 42L, l)));

        // The same 0 argument goes to store, list and delete, so all three address the same
        // photos.
        final Long photoId = this.<Long>call(l -> store.storePhotoPath(7L, 42L, 0, null, "/photos/a.jpg", l));
        List<HmPhoto> photos = this.<List<HmPhoto>>call(l -> store.getPhotoPaths(7L, 42L, 0, l));
        assertEquals("/photos/a.jpg", photos.get(0).photoUrl);
        this.<Long>call(l -> store.deletePhotoPath(7L, 42L, 0, photoId, l));
        // Once the only photo is gone, the map of counts per listing is empty instead of holding a
        // zero.
        assertTrue(this.<Map<Long, Long>>call(l -> store.getPhotosCount(7L, l)).isEmpty());

        // The alert date is given as the text "2020-01-02 10:30:00" and is read back as a calendar
        // whose year is 2020.
        this.<Long>call(l -> store.storeAlert(7L, 99L, "rating", "2020-01-02 10:30:00", "", "TOURS", "DETAIL", l));
        List<HmAlert> alerts = this.<List<HmAlert>>call(l -> store.getAllAlerts(7L, "rating", l));
        assertEquals(1, alerts.size());
        assertEquals(Long.valueOf(99L), alerts.get(0).tableId);
        assertEquals(2020, alerts.get(0).alertDate.get(GregorianCalendar.YEAR));
        assertNull(alerts.get(0).completedDate);
        // completeAlert is keyed by user, table id, type and the same date text used when storing;
        // afterwards completedDate is set.
        this.<Long>call(l -> store.completeAlert(7L, 99L, "rating", "2020-01-02 10:30:00", l));
        assertNotNull(this.<List<HmAlert>>call(l -> store.getAllAlerts(7L, "rating", l)).get(0).completedDate);
        // deleteAlert takes no date, and afterwards the rating list for user 7 is empty.
        this.<Long>call(l -> store.deleteAlert(7L, 99L, "rating", l));
        assertTrue(this.<List<HmAlert>>call(l -> store.getAllAlerts(7L, "rating", l)).isEmpty());
    }

    /**
     * Runs one store call and lets the main looper deliver its answer.
     */
    @SuppressWarnings("unchecked")
    private <T> T call(Consumer<HmHttpManager.Listener<T>> op) {
        // The arrays let the anonymous listener hand results back; done is kept apart, so a null
        // success value still ends the wait.
        final Object[] answer = new Object[1];
        final boolean[] done = {false};
        op.accept(new HmHttpManager.Listener<T>() {
            @Override
            public void onSuccess(T value, String tag, int maxAge) {
                answer[0] = value;
                done[0] = true;
            }

            @Override
            public void onFailure(HmException error) {
                // Any failure or not-modified answer fails the test at once.
                throw new AssertionError(error);
            }

            @Override
            public void onNotModified() {
                throw new AssertionError("not modified");
            }
        });
        // Each round idles and sleeps 10 ms, for up to 500 rounds, about 5 s, before the assert
        // below reports a listener that never ran.
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("listener called", done[0]);
        // The cast is unchecked, so a wrong type argument fails only where the caller uses the
        // value.
        return (T) answer[0];
    }
}
