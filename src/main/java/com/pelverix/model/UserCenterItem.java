/*
 * Describes one row of the user-centre menu: its kind, icon, arrow, title and the id of what a tap
 * opens, plus the gift campaign or game channel for the rows that need them. Static factories
 * build the spacer and logout rows. These carry no icons, and only the logout row has a title.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * A row of the user-centre menu.
 */
public class UserCenterItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Item_Type itemType;
    /** ordinal of an Item_Type the row belongs with, -1 if none */
    private int extraType = -1;
    /**
     * Drawable id; 0 when the row has no icon.
     */
    private int iconRes;
    private int arrowRes;
    private String title;
    /** what a tap opens */
    private int itemId;
    /** gift campaign of the gift row */
    private UmengOnLineConfigItem.Am am;
    /** game channel of the game-centre row */
    private int gameChannel;

    /**
     * Kind of a row: a menu entry, a spacer, an inert row, or the logout row.
     */
    public enum Item_Type {
        /**
         * The declaration order sets the ordinals stored in extraType, so new constants belong at
         * the end.
         */
        normal, empty_line, none, exit_login
    }

    public UserCenterItem() {
    }

    public UserCenterItem(Item_Type itemType, int iconRes, int arrowRes, String title, int itemId) {
        this.itemType = itemType;
        this.iconRes = iconRes;
        this.arrowRes = arrowRes;
        this.title = title;
        this.itemId = itemId;
    }

    /** A spacer row. */
    public static UserCenterItem getEmptyLineItem() {
        // Icons, arrow and item id are 0 and the title is null, so a spacer has nothing to show or
        // open.
        return new UserCenterItem(Item_Type.empty_line, 0, 0, null, 0);
    }

    /** The spacer above the logout row, marked by an extra type of exit_login. */
    public static UserCenterItem getEmptyLineItemForExitLogin() {
        UserCenterItem item = getEmptyLineItem();
        // Stores exit_login's ordinal. With the enum as declared (normal 0, empty_line 1, none 2)
        // that is 3, so reordering the constants changes which rows this mark matches.
        item.setExtraType(Item_Type.exit_login.ordinal());
        return item;
    }

    /** The logout row. */
    public static UserCenterItem getExitLoginItem() {
        // Item id is 0, as for the spacers; the row is recognised by its type, not its id.
        return new UserCenterItem(Item_Type.exit_login, 0, 0, "退出登录", 0);
    }

    public Item_Type getItemType() {
        return itemType;
    }

    public int getExtraType() {
        return extraType;
    }

    public void setExtraType(int extraType) {
        this.extraType = extraType;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getArrowRes() {
        return arrowRes;
    }

    public String getTitle() {
        return title;
    }

    public int getItemId() {
        return itemId;
    }

    public UmengOnLineConfigItem.Am getAm() {
        return am;
    }

    public void setAm(UmengOnLineConfigItem.Am am) {
        this.am = am;
    }

    public void setGameChannel(int gameChannel) {
        this.gameChannel = gameChannel;
    }
}
