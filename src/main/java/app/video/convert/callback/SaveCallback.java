package app.video.convert.callback;

/** What the name dialog (SaveTask) reports. */
public interface SaveCallback {

    /** A valid name was accepted; suggestedName is the name the dialog was opened with. */
    void onSave(String name, String suggestedName);

    void onCancel();

    void onInvalidName();

    void onEmptyName();
}
