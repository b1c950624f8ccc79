/*
 * Keeps the signed-in user as a Gson JSON string and the session token as a separate string in
 * SpUtils, so both outlive the process. setUser and updateUserInfo write them, while logout and
 * onUnauthorized remove both keys. Every reader (getUser, isVip, getPhone, getInviteCode) parses
 * the stored JSON afresh on each call, so it always sees the latest write. Login state comes from
 * the token alone, and membership from the stored user alone.
 */
package com.seltalia.wisdomclean.manager;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.seltalia.wisdomclean.mvp.model.UserBean;
import com.seltalia.wisdomclean.utils.SpUtils;

/**
 * The signed-in user and the session token, both kept across starts. A member is a user whose
 * expireTime is above zero, as the profile tab reads it.
 */
public class VipManager {

    private static final String KEY_TOKEN = "user_token";
    private static final String KEY_USER = "user_info";

    /**
     * Created eagerly when the class loads and shared by all callers; it holds no fields of its
     * own, so the state lives only in SpUtils.
     */
    private static final VipManager INSTANCE = new VipManager();

    public static VipManager getInstance() {
        return INSTANCE;
    }

    public UserBean getUser() {
        String json = SpUtils.get().getString(KEY_USER, null);
        return json == null ? null : new Gson().fromJson(json, UserBean.class);
    }

    /** Stores the user; a user that carries a token starts (or renews) the session. */
    public void setUser(UserBean user) {
        if (user == null) return;
        SpUtils.get().putString(KEY_USER, new Gson().toJson(user));
        // A user with a null or empty token still replaces the stored user but leaves the earlier
        // token in place, so isLogin keeps whatever value it had before.
        if (!TextUtils.isEmpty(user.getToken())) {
            SpUtils.get().putString(KEY_TOKEN, user.getToken());
        }
    }

    public void updateUserInfo(UserBean user) {
        setUser(user);
    }

    /** The session token, "" when there is none. */
    public String getToken() {
        return SpUtils.get().getString(KEY_TOKEN, "");
    }

    public boolean isLogin() {
        return !TextUtils.isEmpty(getToken());
    }

    public boolean isVip() {
        UserBean user = getUser();
        return user != null && user.getExpireTime() > 0;
    }

    public boolean hasVip() {
        return isVip();
    }

    public String getPhone() {
        UserBean user = getUser();
        return user == null ? null : user.getMobile();
    }

    public String getInviteCode() {
        UserBean user = getUser();
        return user == null ? null : user.getIdcode();
    }

    public void logout() {
        SpUtils.get().remove(KEY_TOKEN);
        SpUtils.get().remove(KEY_USER);
    }

    /** The backend no longer knows the session (status 401): it is dropped. */
    public void onUnauthorized() {
        logout();
    }
}
