/*
 * Passes data from a WebView page to a file: page JavaScript hands a base64 data URL to
 * retrieveData, which decodes it and writes the bytes to the content URI that the Callback
 * provides. It then reports through done whether the whole write succeeded.
 */
package com.bridaren.mood.custom.js;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class JsHandler {
    private final Context mContext;
    private Callback mCallback;

    /**
     * getUri may return null, in which case nothing is written and done receives false.
     */
    public interface Callback {
        void done(boolean success);

        Uri getUri();
    }

    public JsHandler(Context context,@NonNull Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Called from page JavaScript on a WebView thread, not the main thread; done is called on that
     * thread too.
     */
    @JavascriptInterface
    public void retrieveData(String data) {
        // Strips the data URL prefix with an empty MIME type before decoding; Base64.decode throws
        // IllegalArgumentException on malformed input, and done is then never called.
        byte[] decodedBytes = Base64.decode(data.replace("data:;base64,", ""),
                Base64.DEFAULT);
        ParcelFileDescriptor parcelFileDescriptor = null;
        if (mCallback.getUri() != null) {
            try {
                // Mode "w" opens the target for writing; a FileNotFoundException leaves the
                // descriptor null and the result false.
                parcelFileDescriptor = mContext.getContentResolver().openFileDescriptor(
                        mCallback.getUri(),  "w");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        boolean result = false;
        if (parcelFileDescriptor != null) {
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(
                        parcelFileDescriptor.getFileDescriptor());
                fileOutputStream.write(decodedBytes);
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    } catch (IOException ex) {
                        // result stays true only when the write, flush and close all complete.
                        result = false;
                        ex.printStackTrace();
                    }
                }
            }
            try {
                // Closed separately after the stream; a failure here is printed and does not
                // change the result.
                parcelFileDescriptor.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        mCallback.done(result);

    }

}
