/*
 * Uploads an audio file with an HTTPS PUT and reports progress and failures. The file streams in
 * 1024-byte chunks with a fixed length, and each chunk posts an AudioUploadProgressEvent on the
 * default EventBus. A 2xx response counts as success and posts a final 100% event. Other
 * responses, a malformed URL and I/O errors are logged to Crashlytics and leave the result false.
 * On success with a party id other than -1, it then blocks on the publish call before returning.
 */
package com.selvivia.android.ui.videoprofile;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.events.AudioUploadProgressEvent;
import com.selvivia.android.notifications.GlobalMessageEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public abstract class VideoProfileUploadManager {
    public static boolean uploadFile(File audioFile, String uploadURL, long partyID){
        boolean response = false;
        HttpsURLConnection connection = null;
        InputStream i = null;

        try{

            i = new FileInputStream(audioFile);

            URL url = new URL(uploadURL);

            connection = (HttpsURLConnection) url.openConnection();

            connection.setConnectTimeout(120000);
            connection.setReadTimeout(120000);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Type", "audio/m4a");
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setRequestProperty("Cache-Control", "keep-max-age=2592000");
            connection.setRequestProperty("Proxy-Connection", "keep-alive");
            connection.setDoOutput(true);
            // The declared length must match the bytes written below, which are read from the same
            // file.
            connection.setFixedLengthStreamingMode(audioFile.length());

            OutputStream o = new BufferedOutputStream(connection.getOutputStream());

            byte[] buffer = new byte[1024];

            int bytesRead;

            int count = 0;

            long length = audioFile.length();


            while ((bytesRead = i.read(buffer)) != -1) {
                o.write(buffer, 0, bytesRead);
                count += bytesRead;

                Float countF = Float.valueOf(count);
                // Percentage of bytes sent so far, clamped to 100; for example 1024 of 2048 bytes
                // gives 50. An empty file never enters this loop, so the division is never by zero
                // here.
                int percentage = Math.round((float) ((countF / length) * 100.0));
                percentage = Math.min(100, percentage);

                AudioUploadProgressEvent event = new AudioUploadProgressEvent();
                event.percentage = percentage;
                EventBus.getDefault().post(event);
            }

            o.flush();

            // getResponseCode waits for the server's reply after the body has been sent.
            int responseCode = connection.getResponseCode();

            if(responseCode >199 && responseCode <300){
                response = true;
                AudioUploadProgressEvent event = new AudioUploadProgressEvent();
                event.percentage = 100;
                EventBus.getDefault().post(event);
            }else{
                RuntimeException e = new RuntimeException("Error response uploading file: " +
                        responseCode + connection.getResponseMessage() + " ; " + audioFile.toString());

                Crashlytics.logException(e);
            }

            o.close();
        }
        catch (MalformedURLException e){
            Crashlytics.getInstance().core.logException(
                new RuntimeException("MalformedURLException: " + audioFile.toString())
            );
        }
        catch(IOException e){

            // A message containing ENOSPC, the no-space error, also posts a sticky message so that
            // a subscriber registering later still receives it.
            if (e != null
                && e.getMessage() != null
                && e.getMessage().contains("ENOSPC")) {
                GlobalMessageEvent msg = new GlobalMessageEvent(
                        App.getInstance().getString(R.string.no_storage_space_error), false);
                EventBus.getDefault().postSticky(msg);
            }
            Crashlytics.getInstance().core.logException(
                new RuntimeException("IOException: " + audioFile.toString())
            );
        }finally {
            // Closing the input and disconnecting run on every path, including after a failure.
            if (i != null) {
                try {
                    i.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }


        // The publish call runs only when the upload succeeded; its failure turns the result false
        // but never makes a failed upload succeed.
        if (response && partyID != -1) {
            try {
                // get() blocks the calling thread until the publish request finishes; its JSON
                // result is not read.
                JSONObject result = App.getApiController().audioFilePublishedFuture(partyID).get();
            } catch (Exception e) {
                Crashlytics.logException(e);
                response = false;
            }
        }

        return response;
    }
}
