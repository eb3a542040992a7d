package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's alert dialog under the short name the screens call: its
 * builder {@code a} forwards each call to the platform's AlertDialog.Builder.
 */
public class c {
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** The message. */
        public a b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** The positive button, labelled OK. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative button, labelled Cancel. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** A dialog that back and a touch outside may cancel. */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
