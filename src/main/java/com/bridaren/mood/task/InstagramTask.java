/*
 * Collects the user's recent Instagram media newer than a known media id, page by page, on an
 * AsyncTask. runFetch runs in the background: it requests the first page with a count of 20, then
 * follows each page's next URL. It parses the JSON with Gson and publishes each batch of new
 * items, which deliverProgress hands to onMedia on the main thread. Paging stops at the first
 * already-known id, a page with nothing new, a missing next URL or a failed request. deliverResult
 * then reports the newest media id through onComplete, or calls onError when none is known.
 */
package com.bridaren.mood.task;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bridaren.mood.model.social.InstagramResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.londatiga.android.instagram.InstagramRequest;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class InstagramTask {

    private static final Date startDate;

    static {
        startDate = new Date(1325376000000L);
    }

    /**
     * onProgress is called from the background thread, while onMedia, onComplete and onError
     * arrive on the main thread through AsyncTask.
     */
    public interface InstagramMediaCallback {
        void onError();

        void onComplete(String latestId);

        void onMedia(List<InstagramResponse.Data> media);

        void onProgress();
    }

    public static void fetchRecentMedia(InstagramRequest instagram, @NonNull InstagramMediaCallback mediaCallback) {
        // With a null lastMediaId no id matches, so paging runs until the pages run out.
        fetchRecentMediaSince(instagram, null, mediaCallback);
    }

    public static void fetchRecentMediaSince(InstagramRequest instagram, @Nullable String lastMediaId, @NonNull InstagramMediaCallback mediaCallback) {
        fetchInBackground(instagram, lastMediaId, mediaCallback);
    }

    /**
     * Returns at once; the unchecked suppression covers the generic varargs passed to
     * publishProgress.
     */
    @SuppressWarnings("unchecked")
    public static void fetchInBackground(final InstagramRequest instagram, @Nullable final String lastMediaId, @NonNull final InstagramMediaCallback callback) {
        new AsyncTask<Void, List<InstagramResponse.Data>, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return runFetch(voids);
            }

            @Override
            protected void onPostExecute(String latestId) {
                deliverResult(latestId);
            }

            @Override
            protected void onProgressUpdate(List<InstagramResponse.Data>... values) {
                deliverProgress(values);
            }

            protected String runFetch(Void... voids) {

            /*
             * Page through the recent media, newest first, until the last known
             * media id is reached or there are no more pages.
             */
                String result = null;
                Gson gson = new Gson();
                InstagramResponse response;
                // An empty or null value selects the first-page request; a non-empty value is the
                // full URL of the following page.
                String nextUrlPage = null;
                String latestMediaId = null;
                do {
                /*
                 * Request data from Instagram use nextUrl if needed.
                 */
                    callback.onProgress();
                    String rawJsonResp = "";
                    List<NameValuePair> params = new ArrayList<>();

                    if (TextUtils.isEmpty(nextUrlPage)) {
                        params.add(new BasicNameValuePair("count", "20"));
                        try {
                            rawJsonResp = instagram.requestGet("/users/self/media/recent", params);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        try {
                            rawJsonResp = instagram.get(nextUrlPage, params);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // A failed request leaves the empty string, ending the run with whatever id
                    // earlier pages produced.
                    if (TextUtils.isEmpty(rawJsonResp)) {
                        return result;
                    }

                    try {
                        response = gson.fromJson(rawJsonResp, InstagramResponse.class);
                    } catch (JsonSyntaxException exc) {
                        exc.printStackTrace();
                        response = null;
                    }

                    // Only a meta code of 200 with data counts as a page; anything else ends the
                    // run the same way as a failed request.
                    if (response != null && response.meta != null && response.meta.code == 200 && response.data != null) {
                    /*
                     * Stop at the last media id that was already fetched.
                     */
                        List<InstagramResponse.Data> media = new ArrayList<>();
                        for (InstagramResponse.Data d : response.data) {
                            // Pages are newest first, so everything from the known id on was
                            // fetched before. Example: ids c, b, a with lastMediaId b keep only c
                            // and stop paging.
                            if (d.id.equals(lastMediaId)) {
                                break;
                            }
                            media.add(d);
                        }

                        if (media.size() > 0) {
                            // The first item of the first page with anything new is the newest
                            // media overall, so later pages never replace it.
                            if (latestMediaId == null) {
                                latestMediaId = media.get(0).id;
                            }
                            publishProgress(media);
                            // A later page that fails still ends with the newest id delivered.
                            result = latestMediaId;
                        /*
                         * Only continue with the next page when the whole page was new.
                         */
                            if (response.pagination != null && !TextUtils.isEmpty(response.pagination.nextUrl) && media.size() == response.data.size()) {
                                nextUrlPage = response.pagination.nextUrl;
                            } else {
                                // No more pages
                                nextUrlPage = "";
                            }
                        } else {
                            // Nothing new on this page
                            nextUrlPage = "";
                        }
                    } else {
                        return result;
                    }

                    callback.onProgress();
                    try {
                        // Waits 3 seconds between pages; an interrupt is only logged.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                /*
                 * If nextUrlPage is empty, means no more page to request
                 */
                } while (!TextUtils.isEmpty(nextUrlPage));

                // When nothing new was found, the previous id is kept so onComplete can still
                // fire; a first run with nothing returns null and ends in onError.
                if (TextUtils.isEmpty(latestMediaId)) {
                    latestMediaId = lastMediaId;
                }
                return latestMediaId;
            }

            // A non-empty id counts as success; null or empty goes to onError.
            protected void deliverResult(String latestId) {
                super.onPostExecute(latestId);
                if (!TextUtils.isEmpty(latestId)) {
                    callback.onComplete(latestId);
                } else {
                    callback.onError();
                }
            }

            protected void deliverProgress(List<InstagramResponse.Data>... values) {
                // Each publishProgress call passes exactly one list, so only the first value is
                // read.
                callback.onMedia(values[0]);
                super.onProgressUpdate(values);
            }

        }.execute();

    }
}
