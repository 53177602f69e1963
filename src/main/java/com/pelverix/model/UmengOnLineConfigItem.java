/*
 * Holds the user-centre switches read from the online config: whether the daily recommendation is
 * shown, an optional gift campaign page and a game channel. Only getters are exposed.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * User-centre options from the online config.
 */
public class UmengOnLineConfigItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 1 shows "每日一荐" */
    private int recommendStatus;
    /** gift campaign, null if none */
    private Am am;
    /** game channel, 0 = no game centre */
    private int gameStatus;

    /**
     * A gift campaign page.
     */
    public static class Am implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Address of the campaign page; UserCenterItem keeps the whole Am object for its gift row.
         */
        private String url;

        public String getUrl() {
            return url;
        }
    }

    public int getRecommendStatus() {
        return recommendStatus;
    }

    public Am getAm() {
        return am;
    }

    public int getGameStatus() {
        return gameStatus;
    }
}
