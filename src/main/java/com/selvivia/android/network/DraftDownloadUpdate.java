/*
 * Progress report for one draft download, identified by id. The two-argument constructor leaves
 * finished false, and neither constructor sets error.
 */
package com.selvivia.android.network;

public class DraftDownloadUpdate {

    public int percentage;
    public String id;
    public boolean finished;
    public boolean error;

    /**
     * For example, (40, id) becomes (40, id, false), an unfinished update at 40.
     */
    public DraftDownloadUpdate(int percentage, String id) {
        this (percentage,id,false);
    }

    public DraftDownloadUpdate(int percentage, String id, boolean finished) {
        this.percentage = percentage;
        this.id = id;
        this.finished = finished;
    }

}
