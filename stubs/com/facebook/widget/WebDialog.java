/*
 * Stand-in for the Facebook Android SDK 3.x WebDialog's feed dialog. Facebook's page is not
 * rebuilt: the dialog shows the post's texts with Post and Cancel; Post answers a new post id, or
 * an error when the session is no longer open; Cancel answers a
 * FacebookOperationCanceledException. Only what the app calls is here.
 */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private static int postCount;

    private final AlertDialog dialog;

    private WebDialog(Context context, final Session session, final Bundle parameters, final OnCompleteListener listener) {
        dialog = new AlertDialog.Builder(context)
                .setTitle(parameters.getString("name"))
                .setMessage(parameters.getString("description"))
                .setPositiveButton("Post", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (!session.isOpened()) {
                            listener.onComplete(new Bundle(), new FacebookException("session is closed"));
                            return;
                        }
                        Bundle values = new Bundle();
                        // Post ids come from one counter shared by all dialogs (post_1, post_2,
                        // ...), whereas the SDK returns the id Facebook gave the post.
                        values.putString("post_id", "post_" + (++postCount));
                        listener.onComplete(values, null);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onComplete(new Bundle(), new FacebookOperationCanceledException("cancelled"));
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    public static class FeedDialogBuilder {
        private final Context context;
        private final Session session;
        private final Bundle parameters;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            this.context = context;
            this.session = session;
            this.parameters = parameters;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, session, parameters, listener);
        }
    }
}
