package com.lorvolia.matchconnectsdk.listener;

import com.lorvolia.matchconnectsdk.model.vo.User;

import java.util.List;

/**
 * Lets the integrator filter the users that the MatchConnect page proposes.
 */
public interface UsersListValidationListener {
    /**
     * Called on the main thread with the users the page wants to show.
     *
     * @return the IDs of the users to exclude; null excludes none.
     */
    List<String> validateUsers(List<User> users);
}
