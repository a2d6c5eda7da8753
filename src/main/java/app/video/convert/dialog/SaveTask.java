/*
 * Asks for a file name in an AlertDialog and reports the outcome through SaveCallback. The caller
 * constructs it with the callback, the prefilled name and the confirm label, then calls
 * showDialog; dismissDialog closes it from outside.
 */
package app.video.convert.dialog;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.video.convert.callback.SaveCallback;
import app.video.convert.util.MediaUtils;

/**
 * The name dialog, prefilled with a suggested name. An empty name or one holding a character a
 * file name can't is reported and the dialog stays open; a valid name closes it and is saved.
 */
public class SaveTask {

    private final Context context;
    private final SaveCallback callback;
    private final String title;
    private final String positiveText;
    private AlertDialog dialog;

    public SaveTask(Context context, SaveCallback callback, String title, String positiveText) {
        this.context = context;
        this.callback = callback;
        this.title = title;
        this.positiveText = positiveText;
    }

    public void showDialog() {
        EditText nameInput = new EditText(context);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        nameInput.setSingleLine(true);
        nameInput.setText(title);
        nameInput.selectAll();
        // The positive button gets a null listener here and its real one after show, because a
        // builder listener would close the dialog even when the name is rejected.
        dialog = new AlertDialog.Builder(context)
                .setView(nameInput)
                .setPositiveButton(positiveText, null)
                .setNegativeButton(android.R.string.cancel, (d, which) -> callback.onCancel())
                .create();
        dialog.show();
        // getButton returns the button only once the dialog is shown, so this must follow show.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Spaces at either end are dropped first, so "  " counts as empty and " clip " is
            // saved as "clip".
            String name = nameInput.getText().toString().trim();
            if (name.isEmpty()) {
                callback.onEmptyName();
            } else if (MediaUtils.containsInvalidChars(name)) {
                callback.onInvalidName();
            } else {
                dialog.dismiss();
                callback.onSave(name, title);
            }
        });
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
