package jetbrains.ocelot.base.observable.property;

/**
 * The observable text of a text block.
 */
public interface TextProperty extends Property<String> {
}
