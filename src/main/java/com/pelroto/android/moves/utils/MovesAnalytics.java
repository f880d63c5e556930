/*
 * Logs media and content events to Firebase Analytics. Instance methods log through the
 * FirebaseAnalytics passed to the constructor, while static methods fetch the instance for the
 * given Context on each call, so they need no MovesAnalytics object. Capture, upload and download
 * events are all logged as VIEW_ITEM and told apart by their ITEM_NAME constant, with the media
 * type as ITEM_ID. View and submit events are logged as SELECT_CONTENT and told apart by
 * CONTENT_TYPE.
 */
package com.pelroto.android.moves.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MovesAnalytics {

    /**
     * Values for the ITEM_NAME parameter, which is what separates the kinds of VIEW_ITEM events
     * logged below.
     */
    public static final String ITEM_NAME_MEDIA_CAPTURED = "media_capture";
    public static final String ITEM_NAME_MEDIA_UPLOAD = "media_upload";
    public static final String ITEM_NAME_MEDIA_UPLOAD_FAIL = "media_upload_failed";
    public static final String ITEM_NAME_VIEW_MEDIA = "media_view";
    public static final String ITEM_NAME_MEDIA_DOWNLOAD = "media_download";
    public static final String ITEM_NAME_MEDIA_DOWNLOAD_FAIL = "media_download_failed";

    private FirebaseAnalytics firebaseAnalytics;

    public MovesAnalytics(FirebaseAnalytics analytics) {
        firebaseAnalytics = analytics;
    }

    public void EventMediaCaptured(String mediaType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, ITEM_NAME_MEDIA_CAPTURED);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mediaType);
        // Unlike the upload and download events, this one sets no ITEM_CATEGORY.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    public static void displayedMedia(Context context, String type, String name) {

        Bundle bundle = new Bundle();
        // The CONTENT_TYPE value, "view" here and "submit" in submitContent, is all that separates
        // the two SELECT_CONTENT events; ITEM_ID carries the media name.
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, name);
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

    }

    public static void submitContent(Context context, String streamID) {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "submit");
        // ITEM_ID holds the stream ID here rather than a media name.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, streamID);
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

    }

    public static void mediaUploadFailed(Context context, String mediaType) {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, ITEM_NAME_MEDIA_UPLOAD_FAIL);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mediaType);
        // The media type goes into both ITEM_ID and ITEM_CATEGORY, the same layout the success and
        // download events use.
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, mediaType);
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

    }

    public static void mediaUploadSucceeded(Context context, String mediaType) {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, ITEM_NAME_MEDIA_UPLOAD);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mediaType);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, mediaType);
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

    }

    /**
     * Needs the FirebaseAnalytics given to the constructor, because the download events have no
     * static form that takes a Context.
     */
    public void mediaDownloadFailed(String mediaType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, ITEM_NAME_MEDIA_DOWNLOAD_FAIL);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mediaType);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, mediaType);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    public void mediaDownloadSucceeded(String mediaType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, ITEM_NAME_MEDIA_DOWNLOAD);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mediaType);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, mediaType);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

}
