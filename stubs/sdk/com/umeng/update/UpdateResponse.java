/*
 * Stand-in for the Umeng self-update service: the answer of an update check. The stand-in never
 * has an update, so hasUpdate stays false.
 */
package com.umeng.update;

import java.io.Serializable;

public class UpdateResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean hasUpdate = false;
}
