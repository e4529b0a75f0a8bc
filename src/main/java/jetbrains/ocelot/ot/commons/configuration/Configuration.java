/*
 * Maps parameters to values in a HashMap; put returns this, so puts can be chained.
 */
package jetbrains.ocelot.ot.commons.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameter values by key. An unset parameter reads as a freshly created default.
 */
public class Configuration {
  private final Map<ConfigurationParameter<?>, Object> myValues = new HashMap<>();

  public Configuration() {
  }

  public Configuration(Configuration configuration) {
    // Copies the entries only; the value objects are shared with the original.
    myValues.putAll(configuration.myValues);
  }

  @SuppressWarnings("unchecked")
  public <ValueT> ValueT get(ConfigurationParameter<ValueT> parameter) {
    // Tested with containsKey, so a parameter explicitly put as null reads as null instead of its
    // default.
    if (myValues.containsKey(parameter)) {
      return (ValueT) myValues.get(parameter);
    }
    if (!parameter.hasDefaultValue()) {
      throw new IllegalStateException("parameter is not configured and has no default: " + parameter);
    }
    // The default is not stored, so each read of an unset parameter creates a new default value.
    return parameter.createDefaultValue();
  }

  public <ValueT> Configuration put(ConfigurationParameter<ValueT> parameter, ValueT value) {
    myValues.put(parameter, value);
    return this;
  }

  public void remove(ConfigurationParameter<?> parameter) {
    myValues.remove(parameter);
  }

  public boolean isConfigured(ConfigurationParameter<?> parameter) {
    return myValues.containsKey(parameter);
  }
}
