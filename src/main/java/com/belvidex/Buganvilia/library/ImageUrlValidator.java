package com.belvidex.Buganvilia.library;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUrlValidator {

    // Interface to define callback method
    public interface ImageUrlValidationListener {
        void onImageUrlValidationResult(boolean isValid);
    }

    // Method to check if the URL points to a valid image asynchronously
    public static void isValidImageUrlAsync(String urlString, ImageUrlValidationListener listener) {
        // The check runs off the main thread, and the listener is called later on the main thread.
        new ImageUrlValidationTask(listener).execute(urlString);
    }

    // AsyncTask to perform URL validation in background
    private static class ImageUrlValidationTask extends AsyncTask<String, Void, Boolean> {

        private final ImageUrlValidationListener listener;

        ImageUrlValidationTask(ImageUrlValidationListener listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String urlString = params[0]; // first input param urlString

            HttpURLConnection connection = null; // HEAD request: only the http headers are fetched, nothing is downloaded
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("HEAD");

                int responseCode = connection.getResponseCode();
                // Only a 200 response counts. Every other status gives false, and so does a
                // missing Content-Type.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String contentType = connection.getContentType();
                    // The prefix check is case-sensitive, so "Image/png" gives false.
                    return contentType != null && contentType.startsWith("image/");
                }
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * With a null listener the request still runs and its result is dropped.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Notify the listener with the result
            if (listener != null) {
                listener.onImageUrlValidationResult(result);
            }
        }
    }
}
