/*
 * Declares the legacy pending-upload table with only its file-path key, so that table can still be
 * created and cleared.
 */
package com.selvivia.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The older pending-upload table, superseded by PendingUploadRecordA; it is only created and
 * emptied on upgrade.
 */
@DatabaseTable(tableName = "PendingUploadRecordD")
public class PendingUploadRecordD {

    @DatabaseField(id = true)
    public String filePath;

}
