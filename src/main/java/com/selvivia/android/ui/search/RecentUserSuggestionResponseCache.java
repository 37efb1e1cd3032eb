/*
 * Persists the most recent list of suggested-user search responses as JSON in a private
 * SharedPreferences file and reads it back. saveLastResponse replaces any earlier contents, and
 * restoreLastResponse parses the stored string back into a list.
 */
package com.selvivia.android.ui.search;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selvivia.android.model.server.responses.SearchPeopleListResponse;

import java.lang.reflect.Type;
import java.util.List;

public class RecentUserSuggestionResponseCache {

    private static final String PREFS_FILE = "recentsuggestedusers";
    private static final long DEFAULT_VALUE = 0;

    private static SharedPreferences getSharedPreferences(Context appContext) {
        return appContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public static void saveLastResponse(List<SearchPeopleListResponse> summaries, Context appContext) {
        // Uses two synchronous commits: the first wipes every key in the file, the second writes
        // the new JSON under "CACHE".
        String jsonString = new Gson().toJson(summaries);

        // clear everything before writing the new cache
        getSharedPreferences(appContext).edit().clear().commit();
        getSharedPreferences(appContext).edit()
                .putString("CACHE", jsonString)
                .commit();
    }

    public static List<SearchPeopleListResponse> restoreLastResponse(Context context) {
        // When nothing was saved the string is null and Gson returns null, so callers must handle
        // a null list.
        String jsonString = getSharedPreferences(context).getString("CACHE", null);
        // The TypeToken keeps the generic element type, so Gson builds SearchPeopleListResponse
        // objects instead of plain maps.
        Type listType = new TypeToken<List<SearchPeopleListResponse>>(){}.getType();
        List<SearchPeopleListResponse> summaries = new Gson().fromJson(jsonString, listType);
        return summaries;
    }

}
