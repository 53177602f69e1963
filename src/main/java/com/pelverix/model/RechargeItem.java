/*
 * Describes one recharge tier: the gold bought, its price in yuan and the bonus gold on top. All
 * three are set by the three-argument constructor, since there are no setters.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * A gold recharge tier.
 */
public class RechargeItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Gold bought, without the bonus, which is held apart in giveNum.
     */
    private int goldNum;
    /** price in yuan */
    private float price;
    /** bonus gold */
    private int giveNum;

    public RechargeItem() {
    }

    public RechargeItem(int goldNum, float price, int giveNum) {
        this.goldNum = goldNum;
        this.price = price;
        this.giveNum = giveNum;
    }

    public int getGoldNum() {
        return goldNum;
    }

    public float getPrice() {
        return price;
    }

    public int getGiveNum() {
        return giveNum;
    }
}
