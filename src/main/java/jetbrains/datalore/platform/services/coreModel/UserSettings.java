/*
 * Immutable per-user settings, keyed by user id, that hold a worksheet view type.
 */
package jetbrains.datalore.platform.services.coreModel;

public class UserSettings {
    private final String myUserId;
    private final WorksheetViewType myWorksheetViewType;

    public UserSettings(String userId) {
        // Uses FLAT, not DEFAULT, when no view type is given.
        this(userId, WorksheetViewType.FLAT);
    }

    public UserSettings(String userId, WorksheetViewType worksheetViewType) {
        myUserId = userId;
        myWorksheetViewType = worksheetViewType;
    }

    public String getUserId() {
        return myUserId;
    }

    public WorksheetViewType getWorksheetViewType() {
        return myWorksheetViewType;
    }
}
