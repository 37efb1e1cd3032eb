/*
 * Records drafts in three private SharedPreferences files, each keyed by draft ID: one holds the
 * strip file path, one the creation time in milliseconds and one the audio file path. Adding
 * writes all three. Deleting removes the path and time entries and deletes both files on
 * background jobs. Restoring rebuilds SelviviaDraft objects from the path file and sorts them
 * newest first. Every write uses commit, so it completes before the call returns.
 */
package com.selvivia.android.camera;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.model.SelviviaDraft;
import com.selvivia.android.utils.BackgroundJob;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DraftsDataManager
{
	private static final long DEFAULT_VALUE = 0;
	private static final String PREFS_FILE = "drafts";
	private static final String CREATED_ON = "_createdON";
	private static final String AUDIO_FILE = "_audioFile";
	
	private static SharedPreferences getSharedPreferences(Context context)
	{
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences(PREFS_FILE, 0);
	}

    private static SharedPreferences getCreatedOnPreferences(Context context){
        return context.getSharedPreferences(CREATED_ON, 0);
    }

    private static SharedPreferences getAudioPreferences(Context context){
        return context.getSharedPreferences(AUDIO_FILE, 0);
    }
	
	/**
	 * The creation time is taken here, not from the recording, so restore order follows when
	 * drafts were saved. A null filepath is stored as is.
	 */
	public static void addDraft(String draftID, String filepath, Context context, String pathToAudio)
	{
        getSharedPreferences(context).edit().putString(draftID, filepath).commit();
        getCreatedOnPreferences(context).edit().putLong(draftID, System.currentTimeMillis()).commit();
        getAudioPreferences(context).edit().putString(draftID, pathToAudio).commit();
	}

    public static void updateAudio(String draftID, String audioFilePath, Context context){
        getAudioPreferences(context).edit().putString(draftID, audioFilePath).commit();
    }

    /**
     * Each non-null strip path gets its own background delete; the path file is cleared at once,
     * without waiting for the deletes to finish.
     */
    public static void clearAllDrafts(Context context){
        Map<String, String> drafts = getDraftMap(context);
        for(String key : drafts.keySet()){
            if(drafts.get(key) != null) {
                File file = new File(drafts.get(key));
                new BackgroundJob<>(new DeleteFileBackgroundWorker(file)).execute();
            }
        }
        getSharedPreferences(context).edit().clear().commit();
    }

	/**
	 * The maps are fresh copies from getAll, so removing from them only picks out the paths; the
	 * preference files are edited separately below.
	 */
	public static void deleteDraft(Context context, String draftID)
	{
        Map<String, String> drafts = getDraftMap(context);
        Map<String, String> audio = getAudioMap(context);
        String removedDraftPath = drafts.remove(draftID);
        String removedAudioPath = audio.remove(draftID);

        getSharedPreferences(context).edit().remove(draftID).commit();
        getCreatedOnPreferences(context).edit().remove(draftID).commit();
        File draftFile = null;
        if(removedDraftPath != null){
            draftFile = new File(removedDraftPath);
            new BackgroundJob<>(new DeleteFileBackgroundWorker(draftFile)).execute();
        }

        if(removedAudioPath != null){
            File audioFile = new File(removedAudioPath);
            new BackgroundJob<>(new DeleteFileBackgroundWorker(audioFile)).execute();
        }

	}
	
	/**
	 * The path file decides which drafts exist; audio and time are looked up per ID. An exception
	 * while building stops the loop and returns the drafts built so far, unsorted.
	 */
	public static List<SelviviaDraft> restoreDrafts(Context context)
	{
		List<SelviviaDraft> restoredDrafts = new ArrayList<>();
		Map<String, String> drafts = getDraftMap(context);
        Map<String, Long> createdOn = getCreatedOnMap(context);
        Map<String, String> pathToAudio = getAudioMap(context);
        if(drafts != null && createdOn != null){
            try {
                for (String key : drafts.keySet()) {
                    if (key != null) {
                        SelviviaDraft draft = new SelviviaDraft();
                        draft.draftID = key;
                        draft.uploadStripFilePath = drafts.get(key);
                        if (pathToAudio != null)
                            draft.audioFilePath = pathToAudio.get(key);
                        if (createdOn != null)
                            draft.createdOn = createdOn.get(key);
                        restoredDrafts.add(draft);
                    }
                }
            } catch (Exception e){
                Crashlytics.logException(e);
                return restoredDrafts;
            }
            // Newest drafts first
            if(restoredDrafts != null) {
                if (!restoredDrafts.isEmpty())
                    Collections.sort(restoredDrafts, new Comparator<SelviviaDraft>() {
                        @Override
                        public int compare(SelviviaDraft o1, SelviviaDraft o2) {
                            // Sorts by creation time in descending order: drafts created at 200
                            // and 100 come out as 200 first, and equal times keep their relative
                            // order.
                            return o2.createdOn > o1.createdOn ? 1 : o1.createdOn > o2.createdOn ? -1 : 0;
                        }
                    });
            }
        }
		return restoredDrafts;
	}

    /**
     * The unchecked cast relies on this file holding only strings, as written by addDraft.
     */
    private static Map<String, String> getDraftMap(Context context){
        return (Map<String, String>) getSharedPreferences(context).getAll();
    }

    private static Map<String, Long> getCreatedOnMap(Context context){
        return (Map<String, Long>) getCreatedOnPreferences(context).getAll();
    }

    private static Map<String, String> getAudioMap(Context context){
        return (Map<String, String>) getAudioPreferences(context).getAll();
    }
}
