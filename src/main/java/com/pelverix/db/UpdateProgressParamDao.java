/*
 * Stores progress to exchange with the server in update_progress_param, one row per sid, and lists
 * a user's rows in the order they were saved.
 */
package com.pelverix.db;

import android.content.ContentValues;

import com.google.inject.Singleton;
import com.pelverix.model.UpdateProgressParam;

import java.util.List;

/**
 * The reading progress exchanged with the server, one row per sid (book id + user).
 */
@Singleton
public class UpdateProgressParamDao extends BaseDao<UpdateProgressParam> {

    public UpdateProgressParamDao() {
        super("update_progress_param", UpdateProgressParam.class);
    }

    /**
     * Saves the param, replacing the one with the same sid; it then counts as the latest saved.
     */
    public void saveParam(UpdateProgressParam param) {
        ContentValues columns = new ContentValues();
        // sid is the primary key, so a second param with the same sid replaces the first.
        columns.put("sid", param.getSid());
        columns.put("user_id", param.getUserId());
        replace(columns, param);
    }

    /**
     * @return the user's params, oldest saved first (never null)
     */
    public List<UpdateProgressParam> getParams(String userId) {
        // Ascending rowid; because a replace writes a new row, the param saved last is last, even
        // when its sid existed already.
        return query("user_id = ?", new String[]{userId}, "rowid");
    }
}
