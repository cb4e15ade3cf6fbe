/*
 * Imports journal entries stored as JSON files in a Google Drive app data folder, and holds a
 * Retrofit client for a credentials endpoint. syncJsonFiles does a full import: it lists the JSON
 * files, takes a fresh change start token, downloads and parses each file with Gson, and passes
 * each journal that has text to the callback. syncChanges does an incremental pass from a saved
 * token, reporting removed files by id and re-reading changed ones the same way. Both block the
 * caller and stop at onFailure on an I/O error; otherwise they end with onComplete carrying the
 * token for the next syncChanges call.
 */
package com.bridaren.mood.task;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import okhttp3.OkHttpClient;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.StartPageToken;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.bridaren.mood.model.social.JourneyJournal;
import com.bridaren.mood.util.DriveHelper;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import java.io.IOException;
import java.util.List;

public class JourneyTask {
    /**
     * Created lazily by getInstance; the private constructor leaves that method as the only way to
     * get an instance.
     */
    private static JourneyTask instance;

    /**
     * The journey.base.url system property overrides the default base URL; it is read once, when
     * the instance is built.
     */
    private final String baseUrl = System.getProperty("journey.base.url", "https://sync-service.example/api/v1/");
    private Api api;

    private JourneyTask() {
        OkHttpClient.Builder client = new OkHttpClient.Builder();

        // Form fields are sent URL-encoded, and the JSON reply is mapped by Gson.
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client.build())
                .build()
                .create(Api.class);
    }

    public static JourneyTask getInstance() {
        if (instance == null) {
            instance = new JourneyTask();
        }
        return instance;
    }

    public Api getApi() {
        return api;
    }

    public interface JourneySyncCallback {
        void onFailure();

        void onJournal(JourneyJournal journal);

        void onFileRemoved(String googleId);

        void onProgress();

        void onComplete(@Nullable String newStartToken);
    }

    /**
     * startToken is a token returned by an earlier onComplete; DriveHelper.listChanges returns the
     * changes together with the token that replaces it.
     */
    public static void syncChanges(Drive googleDriveService, String startToken, @NonNull JourneySyncCallback callback) {
        // Show progress
        callback.onProgress();

        Pair<List<Change>, String> pair = null;
        try {
            pair = DriveHelper.listChanges(googleDriveService, startToken);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (pair == null) {
            callback.onFailure();
            return;
        }
        String newStartToken = pair.second;
        Log.d("JourneyTask", "Journey changes count: " + pair.first.size());

        // Gson is used directly so that an empty or malformed journal file only skips that file.
        Gson gson = new Gson();

        for (Change change : pair.first) {
            // Removed entries carry only an id, so nothing is downloaded for them.
            if (change.getRemoved()) {
                callback.onFileRemoved(change.getFileId());
                continue;
            }

            if (change.getFile() != null) {
                File file = change.getFile();

                try {
                    Pair<StringBuilder, String> downloaded = DriveHelper.downloadFile(googleDriveService, file);

                    // Only names containing .json or .JSON are parsed, and files with no
                    // downloaded body are skipped; a journal with empty text is dropped without a
                    // callback.
                    if (downloaded.first != null && (file.getName().contains(".json") || file.getName().contains(".JSON"))) {
                        JourneyJournal journal = parseJournal(gson, downloaded.first.toString());
                        if (journal != null && !TextUtils.isEmpty(journal.text)) {
                            // Sets the Drive file id on the journal; onFileRemoved receives a
                            // change's file id, so both sides use Drive file ids.
                            journal.setGoogleId(file.getId());
                            callback.onJournal(journal);
                        }
                    }
                    // Show progress
                    callback.onProgress();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    // An I/O error on one download aborts the whole sync before onComplete, so no
                    // new token is handed out.
                    e.printStackTrace();
                    callback.onFailure();
                    return;
                } catch (JsonSyntaxException e) {
                    // Just ignore this file
                    e.printStackTrace();
                }
            }
        }

        Log.d("JourneyTask", "Start page token: " + newStartToken);
        callback.onComplete(newStartToken);
    }

    /**
     * Full import that ignores any earlier token. Both the file listing and the start token must
     * succeed, or onFailure is called before any file is read.
     */
    public static void syncJsonFiles(Drive googleDriveService, @NonNull JourneySyncCallback callback) {
        // Show progress
        callback.onProgress();

        String newStartToken = null;
        List<File> files = null;
        // appDataFolder is the Drive alias for the app's hidden folder. Drive's contains test
        // matches names holding either json or JSON.
        try {
            // We only retrieve JSON files in the app data folder
            files = DriveHelper.queryFiles(googleDriveService, true,
                    String.format("'%s' in parents and (name contains 'json' or name contains 'JSON')", "appDataFolder"));

            StartPageToken startPageToken = DriveHelper.getStartPageToken(googleDriveService);
            if (startPageToken != null) {
                newStartToken = startPageToken.getStartPageToken();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        if (files == null || newStartToken == null) {
            callback.onFailure();
            return;
        }
        Log.d("JourneyTask", "Journey json file count: " + files.size());

        // Gson is used directly so that an empty or malformed journal file only skips that file.
        Gson gson = new Gson();

        for (File file : files) {
            try {
                Pair<StringBuilder, String> downloaded = DriveHelper.downloadFile(googleDriveService, file);

                if (downloaded.first != null && (file.getName().contains(".json") || file.getName().contains(".JSON"))) {
                    JourneyJournal journal = parseJournal(gson, downloaded.first.toString());
                    if (journal != null && !TextUtils.isEmpty(journal.text)) {
                        journal.setGoogleId(file.getId());
                        callback.onJournal(journal);
                    }
                }
                // Show progress
                callback.onProgress();
                try {
                    // Pauses 500 ms per file; an interrupt is only logged.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
                callback.onFailure();
                return;
            } catch (JsonSyntaxException e) {
                // Just ignore this file
                e.printStackTrace();
            }
        }

        Log.d("JourneyTask", "Start page token: " + newStartToken);
        callback.onComplete(newStartToken);
    }

    /**
     * Gson returns null for an empty string and throws JsonSyntaxException for malformed JSON,
     * which both callers treat as a reason to skip that file.
     */
    @Nullable
    private static JourneyJournal parseJournal(Gson gson, String json)
            throws JsonSyntaxException {
        return gson.fromJson(json, JourneyJournal.class);
    }

    /**
     * Posts the account id, device id, email and token as form fields to credentials, relative to
     * baseUrl.
     */
    public interface Api {
        @FormUrlEncoded
        @POST("credentials")
        Call<JourneyOauthResponse>
        getOauthToken(@Field("id1") String accountId,
                      @Field("id2") String deviceId,
                      @Field("email") String email,
                      @Field("api_token") String token);
    }

    /**
     * Gson fills oauthToken from the oauth_token key of the reply.
     */
    public class JourneyOauthResponse {
        @SerializedName("oauth_token")
        public String oauthToken;
    }
}
