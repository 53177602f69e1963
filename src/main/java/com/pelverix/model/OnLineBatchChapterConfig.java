/*
 * Describes one batch-buy option: how many chapters, what it costs and which chapter it ends on.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * A batch-buy choice of an online book.
 */
public class OnLineBatchChapterConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** number of chapters, 0 = the start chapter alone */
    private int ID;
    /** price of the batch */
    private int coin;
    /** name of the last chapter of the batch */
    private String name;

    /**
     * 0 is a real choice, the start chapter alone, and is also the value an unset ID reads as.
     */
    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
