package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

/**
 * Stand-in for AppCompat's AlertDialog (not served by the registries here): the builder and dialog
 * calls the app makes, on the framework's android.app.AlertDialog.
 */
public class AlertDialog {
    /**
     * Unlike AppCompat's AlertDialog, which is itself a Dialog, this stub is a plain object
     * wrapping the framework dialog.
     */
    private final android.app.AlertDialog dialog;

    private AlertDialog(android.app.AlertDialog dialog) {
        this.dialog = dialog;
    }

    public Window getWindow() {
        return dialog.getWindow();
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setTitle(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setView(View view) {
            builder.setView(view);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNeutralButton(text, listener);
            return this;
        }

        public AlertDialog create() {
            return new AlertDialog(builder.create());
        }
    }
}
