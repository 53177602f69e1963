/*
 * Holds one entry of the pay type list: the PAY_TYPE it stands for, the text shown and a drawable
 * id. All three are set by the three-argument constructor, since there are no setters.
 */
package com.pelverix.model;

import com.pelverix.pay.PAY_TYPE;
import java.io.Serializable;

/**
 * A payment channel shown in the pay type list.
 */
public class PayType implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Identifies the channel; its name() is the value passed on as the "pay_type" extra.
     */
    private PAY_TYPE type;
    private String label;
    /** drawable resource id */
    private int iconRes;

    public PayType() {
    }

    public PayType(PAY_TYPE type, String label, int iconRes) {
        this.type = type;
        this.label = label;
        this.iconRes = iconRes;
    }

    public PAY_TYPE getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public int getIconRes() {
        return iconRes;
    }
}
