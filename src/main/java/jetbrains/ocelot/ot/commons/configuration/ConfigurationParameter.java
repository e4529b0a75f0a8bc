package jetbrains.ocelot.ot.commons.configuration;

/**
 * A key of a {@link Configuration}; used by identity. A parameter without a default must be put
 * before it is read.
 */
public abstract class ConfigurationParameter<ValueT> {
  /**
   * Configuration.get checks this first; false makes reading an unset parameter throw.
   */
  public abstract boolean hasDefaultValue();

  public abstract ValueT createDefaultValue();
}
