/*
 * Wraps Drive v3 calls behind static helpers. Either credential type goes through one build
 * method. The listing, download and change calls then take the resulting Drive. Failures are
 * reported in different ways: listFilesInFolder returns null, openDownloadStream returns the
 * message, deleteFile returns false, and the rest throw IOException. Listing and change reads
 * follow page tokens until the server stops returning one, so each call returns the full result.
 */
package com.bridaren.mood.util;

import android.util.Pair;

import com.bridaren.mood.custom.auth.CredentialBuilder;
import com.bridaren.mood.custom.auth.CredentialException;
import com.bridaren.mood.custom.auth.TokenAuthInitializer;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.StartPageToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drive v3 calls of the backup, the restore and the Journey import. The server is the one named by
 * the system property drive.root.url (Google's by default).
 */
public class DriveHelper {

    public static List<String> getDriveScopes() {
        // Only the app-data scope is requested, so these calls can reach the hidden app folder and
        // not the user's other files.
        return Collections.singletonList(DriveScopes.DRIVE_APPDATA);
    }

    public static Drive buildDriveService(CredentialBuilder credential) throws CredentialException {
        return build(credential);
    }

    public static Drive buildDriveService(TokenAuthInitializer credential) throws CredentialException {
        return build(credential);
    }

    private static Drive build(HttpRequestInitializer initializer) {
        // The root URL falls back to the library's default when the property is unset.
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), initializer)
                .setRootUrl(System.getProperty("drive.root.url", Drive.DEFAULT_ROOT_URL))
                .setApplicationName("Mood")
                .build();
    }

    public static About getAccountInfo(Drive drive) throws IOException {
        // Asks only for the user field, so other About fields stay empty.
        return drive.about().get().setFields("user").execute();
    }

    /** Every file in the folder, or null when they could not be listed. */
    public static List<File> listFilesInFolder(Drive drive, String folder) {
        try {
            // Only the literal folder name appDataFolder is searched in the app-data space, and
            // any other folder id is searched in the drive space. For example, folder abc gives
            // the query 'abc' in parents.
            return queryFiles(drive, "appDataFolder".equals(folder), String.format("'%s' in parents", folder));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<File> queryFiles(Drive drive, boolean inAppData, String query) throws IOException {
        List<File> files = new ArrayList<>();
        String pageToken = null;
        do {
            // The first request has no token. Each response's nextPageToken fetches the next page
            // until none is returned. Only id, name, createdTime and md5Checksum are filled on the
            // files.
            FileList list = drive.files().list()
                    .setSpaces(inAppData ? "appDataFolder" : "drive")
                    .setQ(query)
                    .setFields("nextPageToken, files(id, name, createdTime, md5Checksum)")
                    .setPageToken(pageToken)
                    .execute();
            files.addAll(list.getFiles());
            pageToken = list.getNextPageToken();
        } while (pageToken != null);
        return files;
    }

    public static File uploadFile(Drive drive, String name, String description, String mimeType,
                                  String path, String folder) throws IOException {
        // The file gets a single parent, the given folder, and the response is limited to its id
        // and name.
        File metadata = new File()
                .setName(name)
                .setDescription(description)
                .setMimeType(mimeType)
                .setParents(Collections.singletonList(folder));
        return drive.files().create(metadata, new FileContent(mimeType, new java.io.File(path)))
                .setFields("id, name")
                .execute();
    }

    /** The file's content, or null with the reason. */
    public static Pair<InputStream, String> openDownloadStream(Drive drive, File file) {
        try {
            // On success the error slot is null, and the caller owns the returned stream.
            return new Pair<>(drive.files().get(file.getId()).executeMediaAsInputStream(), null);
        } catch (IOException e) {
            return new Pair<InputStream, String>(null, e.getMessage());
        }
    }

    public static Pair<StringBuilder, String> downloadFile(Drive drive, File file) throws IOException {
        // Unlike openDownloadStream, a failure is thrown here, and the second slot is always null.
        InputStream in = drive.files().get(file.getId()).executeMediaAsInputStream();
        return new Pair<>(new StringBuilder(FileUtils.readStream(in)), null);
    }

    public static boolean deleteFile(Drive drive, String fileId) {
        try {
            // Any IOException, including a file that is already gone, gives false.
            drive.files().delete(fileId).execute();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static StartPageToken getStartPageToken(Drive drive) throws IOException {
        return drive.changes().getStartPageToken().execute();
    }

    /** The changes since the token, and the token to start from next time. */
    public static Pair<List<Change>, String> listChanges(Drive drive, String startToken) throws IOException {
        List<Change> changes = new ArrayList<>();
        String pageToken = startToken;
        String newStartToken = null;
        // A null start token sends no request and returns an empty list with a null token.
        while (pageToken != null) {
            ChangeList list = drive.changes().list(pageToken)
                    .setSpaces("appDataFolder")
                    .setFields("nextPageToken, newStartPageToken, changes(fileId, removed, file(id, name))")
                    .execute();
            changes.addAll(list.getChanges());
            // Only the last page carries newStartPageToken, so the value from that page is kept
            // for the next call.
            if (list.getNewStartPageToken() != null) {
                newStartToken = list.getNewStartPageToken();
            }
            pageToken = list.getNextPageToken();
        }
        return new Pair<>(changes, newStartToken);
    }
}
