/*
 * Text-holding block: one string node property is the source of its editable text, its code text
 * and its debug text. The public text() view is a TextProperty that forwards each call to that
 * node property, so reading, writing and listening through it all act on the node.
 */
package jetbrains.datalore.platform.services.inputModel.block;

import jetbrains.ocelot.base.observable.event.EventHandler;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.observable.property.PropertyChangeEvent;
import jetbrains.ocelot.base.observable.property.TextProperty;
import jetbrains.ocelot.base.persister.Persisters;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodePropertyId;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * Block whose content is one text, kept in a node property; its code text is that text.
 */
public abstract class TextBlock extends Block {
    public static final NodePropertyId TEXT = new NodePropertyId("mI6xQYFWeJzaHPF1eEjWXq", "TextBlock.text");

    /**
     * Field initializers run after the superclass constructor, so the node already exists when the
     * property is bound to it.
     */
    private final Property<String> myText = getProperty(TEXT, Persisters.stringPersister());
    /**
     * Adapts the plain property to the TextProperty type without keeping a copy of the text.
     */
    private final TextProperty myTextProperty = new TextProperty() {
        @Override
        public String getPropExpr() {
            return myText.getPropExpr();
        }

        @Override
        public String get() {
            return myText.get();
        }

        @Override
        public void set(String value) {
            myText.set(value);
        }

        @Override
        public Registration addHandler(EventHandler<? super PropertyChangeEvent<String>> handler) {
            // Handlers are registered on the node property itself, so they fire for changes made
            // through either view.
            return myText.addHandler(handler);
        }
    };

    protected TextBlock(WrapperContext ctx, NodeConceptId conceptId) {
        super(ctx, conceptId);
    }

    protected TextBlock(WrapperContext ctx, Node node) {
        super(ctx, node);
    }

    public TextProperty text() {
        return myTextProperty;
    }

    @Override
    public String getCodeText() {
        // Reads the node property directly rather than going through the text() view.
        return myText.get();
    }

    @Override
    public String getDebugText() {
        return getCodeText();
    }
}
