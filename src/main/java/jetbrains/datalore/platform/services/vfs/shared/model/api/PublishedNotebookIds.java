/*
 * Holds a list of published notebook id strings, copied from the input at construction.
 */
package jetbrains.datalore.platform.services.vfs.shared.model.api;

import java.util.ArrayList;
import java.util.List;

public final class PublishedNotebookIds {
    private List<String> myPublishedNotebookIds = new ArrayList<>();

    public PublishedNotebookIds(List<String> idsList) {
        // A null list yields an empty holder instead of an error.
        if (idsList != null) {
            myPublishedNotebookIds.addAll(idsList);
        }
    }

    /**
     * Returns the internal list itself, so changes made through it alter this object.
     */
    public List<String> getPublishedNotebookIds() {
        return myPublishedNotebookIds;
    }
}
