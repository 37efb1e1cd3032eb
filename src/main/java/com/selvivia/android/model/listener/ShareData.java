/*
 * Bundles the photo, its server slug and webpUrl, the pending share queue and the remote filters,
 * so work can resume after an asynchronous share step.
 */
package com.selvivia.android.model.listener;

import com.selvivia.android.model.FetchRemoteFiltersResponse;
import com.selvivia.android.service.PhotoUploadSvc;

import java.util.LinkedList;
import java.util.List;

/**
 * What the upload service needs to go on with the share steps left after an asynchronous one.
 */
public class ShareData {

    public PhotoUploadSvc.PhotoInfo photoInfo;
    public String slug;
    public String webpUrl;
    public boolean facebookAsync;
    /**
     * The share steps still to do; the same queue object the service works through.
     */
    public LinkedList<PhotoUploadSvc.Social> queue;
    public List<FetchRemoteFiltersResponse> remoteFilters;

}
