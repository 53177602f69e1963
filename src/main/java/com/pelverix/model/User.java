/*
 * Holds a bookstore account: its id, nickname, icon, bound phone, gold balance and the platform it
 * was signed in with, plus the password kept encrypted in lgaxy. Every field has a plain setter
 * except lgaxy, whose setter encrypts with the current userID, so setUserID must be called first.
 */
package com.pelverix.model;

import com.core.sdk.utils.AESUtil;

import java.io.Serializable;

/**
 * A bookstore account, as returned by the login services (returnJSON of ValidateUser) and
 * kept in the local database.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userID;
    private String nickName;
    private String userIconURL;
    /** bound phone number */
    private String tel;
    /** gold coins left */
    private float androidGoldNum;
    /** "youloft" (own account or phone), "qq" or "sina"; set by the client */
    private String platform;
    /** the password, AES-encrypted with the user id as key (see {@link #setLgaxy(String)}) */
    private String lgaxy;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUserIconURL() {
        return userIconURL;
    }

    public void setUserIconURL(String userIconURL) {
        this.userIconURL = userIconURL;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public float getAndroidGoldNum() {
        return androidGoldNum;
    }

    public void setAndroidGoldNum(float androidGoldNum) {
        this.androidGoldNum = androidGoldNum;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getLgaxy() {
        return lgaxy;
    }

    /**
     * Keeps the password AES-encrypted with the user id (the account name) as key, as its readers
     * decrypt it; without a user id it is kept as given.
     */
    public void setLgaxy(String lgaxy) {
        // Calling this before setUserID stores the password unencrypted, and a later setUserID
        // does not encrypt it. Pass the plain password: an already encrypted one would be
        // encrypted again.
        if (lgaxy != null && userID != null) {
            try {
                // The user id is the key and the password is the text. The result replaces the
                // parameter, so the field receives the encrypted form.
                lgaxy = AESUtil.encrypt(userID, lgaxy);
            } catch (Exception e) {
                // If encryption throws, the parameter still holds the plain password, and that is
                // what gets stored.
                e.printStackTrace();
            }
        }
        this.lgaxy = lgaxy;
    }
}
