/*
 * Implements every SDK listener the tests use and turns each callback into one entry in an ordered
 * list. Acquaintance lists become lists of ids, booleans stay booleans, a plain success becomes
 * the string "success", and events become short strings. Tests read entries with next(), or
 * straight from answers when the entry is already there.
 */
package com.lorvolia.matchconnectsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorvolia.matchconnectsdk.error.MatchConnectError;
import com.lorvolia.matchconnectsdk.listener.GetAcquaintancesListener;
import com.lorvolia.matchconnectsdk.listener.IsUserAcquaintedWithListener;
import com.lorvolia.matchconnectsdk.listener.MatchConnectEventsListener;
import com.lorvolia.matchconnectsdk.listener.OpenUserProfileListener;
import com.lorvolia.matchconnectsdk.listener.PostAcquaintanceEventListener;
import com.lorvolia.matchconnectsdk.model.vo.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The integrating app's listeners: records each answer the SDK gives, in order. */
class Recorder implements GetAcquaintancesListener, IsUserAcquaintedWithListener, PostAcquaintanceEventListener,
        OpenUserProfileListener, MatchConnectEventsListener {

    /**
     * CopyOnWriteArrayList lets callbacks add entries while next() polls from another thread,
     * without extra locking.
     */
    final List<Object> answers = new CopyOnWriteArrayList<Object>();

    /** Runs the main thread until the next answer comes, and returns it. */
    Object next() throws InterruptedException {
        // Gives up after 1000 rounds of about 10 ms, roughly ten seconds; remove(0) then throws
        // IndexOutOfBoundsException, so the test fails instead of hanging.
        for (int i = 0; i < 1000 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answers.remove(0);
    }

    static List<String> ids(List<User> users) {
        List<String> ids = new ArrayList<String>();
        for (User user : users) {
            ids.add(user.getId());
        }
        return ids;
    }

    @Override
    public void onSuccess(List<User> acquaintances) {
        answers.add(ids(acquaintances));
    }

    @Override
    public void onSuccess(boolean acquainted) {
        answers.add(acquainted);
    }

    @Override
    public void onSuccess() {
        answers.add("success");
    }

    @Override
    public void onError(MatchConnectError error) {
        answers.add(error);
    }

    @Override
    public void onStartGame(User user) {
        answers.add("startGame " + user.getId());
    }

    @Override
    public void onLogin() {
        answers.add("login");
    }

    @Override
    public void onGetPhoto() {
        answers.add("getPhoto");
    }
}
