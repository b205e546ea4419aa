/*
 * Asks for WRITE_EXTERNAL_STORAGE only when it is not already granted. If Android says a rationale
 * should be shown, a dialog explains why and its Yes button starts the request; otherwise the
 * request starts at once. Either way the answer reaches the activity's onRequestPermissionsResult
 * with request code CALLBACK_EXTERNAL_STORAGE_PERMISSION, so the activity must handle that code.
 */
package com.torrino.eworldtech.whendidi.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

/**
 * Utilities for working with Android's permissions model.
 */
public final class PermissionsUtils {

    /** Request code for requesting external storage permission. */
    public static final int CALLBACK_EXTERNAL_STORAGE_PERMISSION = 0xAB;


    /**
     * Private and empty, so the class is used only through its static members.
     */
    private PermissionsUtils() {

    }

    /**
     * Requests external storage permission.
     *
     * @param activityContext Context of the requesting activity.
     */
    public static void requestExternalStoragePermission(final Activity activityContext) {
        if (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {


            // Android returns true here when the user has denied the permission before without
            // choosing not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activityContext);
                // The dialog has no negative button. Cancelling it with back or an outside touch
                // makes no request at all, so the permission stays denied until the next call.
                alertBuilder.setCancelable(true);
                alertBuilder.setTitle("Grant Permission");
                alertBuilder.setMessage("To create CSV files, WhenDidI requires permission to access local storage.\nIf you do not want to share via CSV attachments, goto Settings -> Sharing -> Use Attachments");
                alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the same permission array and code as the direct branch below, so
                        // the result handler cannot tell the two paths apart.
                        ActivityCompat.requestPermissions(activityContext,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                CALLBACK_EXTERNAL_STORAGE_PERMISSION);
                    }
                });

                AlertDialog alert = alertBuilder.create();
                alert.show();
            } else {
                ActivityCompat.requestPermissions(activityContext,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        CALLBACK_EXTERNAL_STORAGE_PERMISSION);
            }
        }
    }


}
