/*
 * Presents a loaded NotebookContent as a DataloreNotebook whose worksheets live in an optional
 * workbook. Reads treat a missing workbook as an empty notebook, and addWorksheet creates the
 * workbook on demand. Each new worksheet is built with a new Python code block. Iteration is lazy:
 * each iterator walks the workbook's live list and wraps every element in a new WorksheetImpl, so
 * the wrappers hold no state of their own. Change notification hooks the command processor of the
 * workbook's entity context.
 */
package jetbrains.datalore.notebook.impl;

import java.util.Iterator;
import java.util.List;

import jetbrains.datalore.notebook.api.DataloreNotebook;
import jetbrains.datalore.notebook.api.DataloreWorksheet;
import jetbrains.datalore.notebook.api.NotebookContentListener;
import jetbrains.datalore.notebook.common.content.NotebookContent;
import jetbrains.datalore.notebook.common.pythonModel.PyCodeBlock;
import jetbrains.datalore.notebook.common.workbook.NotebookWorkbook;
import jetbrains.datalore.notebook.common.workbook.NotebookWorksheet;
import jetbrains.datalore.platform.services.inputModel.Workbook;
import jetbrains.datalore.platform.services.inputModel.Worksheet;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.OperationRootIdInfo;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.command.EntityContextCommandProcessor;
import jetbrains.ocelot.ot.model.ot.command.OtCommandAdapter;

final class NotebookImpl implements DataloreNotebook {
    private final NotebookContent myContent;

    NotebookImpl(NotebookContent content) {
        myContent = content;
    }

    @Override
    public Registration addNotebookContentListener(NotebookContentListener contentListener) {
        Workbook workbook = myContent.workbook().get();
        // A listener added while no workbook exists is never registered, and stays unregistered
        // after addWorksheet creates one.
        if (workbook == null) {
            return Registration.EMPTY;
        }
        // Only external operations on this notebook's root notify the listener, so edits made
        // through this client and edits of other roots of the context do not call it back.
        return workbook.getContext().get(EntityContextCommandProcessor.KEY)
                .addListener(new OtCommandAdapter<EntityContext>() {
                    @Override
                    public void onExternalOperationPerformed(Operation<EntityContext> op) {
                        // Compares this content's id with the root id taken from the operation.
                        if (myContent.getId().equals(new OperationRootIdInfo(op).getRootId())) {
                            contentListener.onUpdated(NotebookImpl.this);
                        }
                    }
                });
    }

    @Override
    public Iterable<DataloreWorksheet> getWorksheets() {
        Workbook workbook = myContent.workbook().get();
        if (workbook == null) {
            // Returned as an empty iterable rather than null, so callers can loop without a check.
            return new EmptyIterable<>();
        }
        return new WorksheetList(workbook);
    }

    @Override
    public void addWorksheet(int index, String name) {
        // The worksheet and its initial Python block are created in the content's own context
        // before being named and inserted.
        Worksheet worksheet = new NotebookWorksheet(myContent.getContext(), new PyCodeBlock(myContent.getContext()));
        worksheet.name().set(name);
        Workbook workbook = myContent.workbook().get();
        if (workbook == null) {
            // No workbook reads as no worksheets, so the first worksheet goes into a new, empty one.
            workbook = new NotebookWorkbook(myContent.getContext());
            // Set before inserting, so the worksheet goes into the workbook the content now holds.
            myContent.workbook().set(workbook);
        }
        List<Worksheet> worksheets = workbook.worksheets();
        // Out-of-range positions append at the end.
        if (index >= 0 && index <= worksheets.size()) {
            // With two worksheets, indexes 0 to 2 insert at that position (2 is the end), while -1
            // or 3 take the else branch and append.
            worksheets.add(index, worksheet);
        } else {
            worksheets.add(worksheet);
        }
    }

    @Override
    public void removeWorksheet(int index) {
        // Assumes a workbook is present; an index outside the list throws from the list.
        myContent.workbook().get().worksheets().remove(index);
    }

    /**
     * Reads worksheets() again on every iterator call, so each iteration reflects the list at that
     * moment.
     */
    private static final class WorksheetList implements Iterable<DataloreWorksheet> {
        private final Workbook myWorkbook;

        WorksheetList(Workbook workbook) {
            myWorkbook = workbook;
        }

        @Override
        public Iterator<DataloreWorksheet> iterator() {
            return new WorksheetIterator(myWorkbook.worksheets());
        }
    }

    /**
     * remove is left at Iterator's default, which throws UnsupportedOperationException, so
     * worksheets can't be removed through iteration.
     */
    private static final class WorksheetIterator implements Iterator<DataloreWorksheet> {
        private final Iterator<Worksheet> myWorksheetIterator;

        WorksheetIterator(List<Worksheet> worksheets) {
            myWorksheetIterator = worksheets.iterator();
        }

        @Override
        public boolean hasNext() {
            return myWorksheetIterator.hasNext();
        }

        @Override
        public DataloreWorksheet next() {
            // A new wrapper for each element, so two iterations yield distinct WorksheetImpl
            // objects for the same worksheet.
            return new WorksheetImpl(myWorksheetIterator.next());
        }
    }
}
