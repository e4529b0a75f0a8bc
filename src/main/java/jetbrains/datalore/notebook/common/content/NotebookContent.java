package jetbrains.datalore.notebook.common.content;

import jetbrains.datalore.platform.services.fileSystem.ot.model.Content;
import jetbrains.datalore.platform.services.inputModel.Workbook;
import jetbrains.ocelot.base.observable.event.EventHandler;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.observable.property.PropertyChangeEvent;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityModelBlobId;
import jetbrains.ocelot.ot.model.entity.event.EntityContextAdapter;
import jetbrains.ocelot.ot.model.entity.event.EntityModelBlobChangedEvent;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * Root of a notebook's input: the workbook is the root node of the model kept in the WORKBOOK blob,
 * so every edit inside it is an edit of this entity.
 */
public class NotebookContent extends Content {
    public static final EntityConceptId CONCEPT_ID = new EntityConceptId("kuNFlASfjmnH9nabBi6p42", "NotebookContent");
    public static final EntityModelBlobId WORKBOOK = new EntityModelBlobId("7OpqVrYJe6ZAmzlT2fkpoH", "NotebookContent.workbook");

    /**
     * Null until a workbook is set; setting one puts its node as the root of a new model.
     */
    private final Property<Workbook> myWorkbook = new Property<Workbook>() {
        @Override
        public String getPropExpr() {
            return "blob(" + WORKBOOK + ")";
        }

        @Override
        public Workbook get() {
            // The model is read from the blob on every call; no workbook wrapper is cached here.
            return wrap(getEntity().get(WORKBOOK));
        }

        @Override
        public void set(Workbook value) {
            // A null workbook clears the blob. Otherwise the workbook's node becomes the root of a
            // fresh Model stored under WORKBOOK.
            getEntity().set(WORKBOOK, value == null ? null : new Model(value.getNode()));
        }

        @Override
        public Registration addHandler(EventHandler<? super PropertyChangeEvent<Workbook>> handler) {
            return getContext().getEntityContext().addEntityListener(new EntityContextAdapter() {
                @Override
                public void onModelBlobChanged(EntityModelBlobChangedEvent e) {
                    // The listener hears every model blob change in the entity context, so it
                    // passes on only those of this very entity and of the WORKBOOK blob.
                    if (e.getEntity() == getEntity() && WORKBOOK.equals(e.getModelBlobId())) {
                        // Either side is null when the blob held, or now holds, no model.
                        handler.onEvent(new PropertyChangeEvent<>(wrap(e.getOldModel()), wrap(e.getNewModel())));
                    }
                }
            });
        }
    };

    /**
     * A new notebook under the given id, without a workbook, outside the model until it is added as
     * a root.
     */
    public NotebookContent(WrapperContext ctx, EntityId id) {
        this(ctx, new Entity(CONCEPT_ID, id));
    }

    public NotebookContent(WrapperContext ctx, Entity entity) {
        super(ctx, entity);
    }

    private Workbook wrap(Model model) {
        // A null model gives null. Otherwise the result is the context's wrapper for the model's
        // root node.
        return model == null ? null : getContext().getWrapperFor(model.getRootNode());
    }

    public Property<Workbook> workbook() {
        return myWorkbook;
    }
}
