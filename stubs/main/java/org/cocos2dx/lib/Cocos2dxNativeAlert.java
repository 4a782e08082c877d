/*
 * Stand-in for the cocos2d-x engine's native alert: a real AlertDialog on the engine's activity.
 * An empty button text means no such button; close is the negative button, permission the
 * positive one. Each button calls the listener with its "which".
 */
package org.cocos2dx.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class Cocos2dxNativeAlert {

    public static void showNativeAlert(String message, String title, String closeButton,
            String permissionButton, String neutralButton, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxActivity.getContext())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false);
        if (!closeButton.isEmpty()) {
            builder.setNegativeButton(closeButton, listener);
        }
        if (!permissionButton.isEmpty()) {
            builder.setPositiveButton(permissionButton, listener);
        }
        if (!neutralButton.isEmpty()) {
            builder.setNeutralButton(neutralButton, listener);
        }
        builder.show();
    }
}
