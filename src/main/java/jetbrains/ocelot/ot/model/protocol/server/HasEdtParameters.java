/*
 * Holds the EDT-related configuration parameters, each an anonymous ConfigurationParameter that
 * states whether it has a default and creates that default.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import jetbrains.ocelot.base.edt.EdtManagerFactory;
import jetbrains.ocelot.ot.commons.configuration.ConfigurationParameter;

public final class HasEdtParameters {
  /**
   * Offers no default, and asking for one anyway throws UnsupportedOperationException.
   */
  public static final ConfigurationParameter<EdtManagerFactory> EDT_MANAGER_FACTORY = new ConfigurationParameter<EdtManagerFactory>() {
    @Override
    public boolean hasDefaultValue() {
      return false;
    }

    @Override
    public EdtManagerFactory createDefaultValue() {
      throw new UnsupportedOperationException();
    }
  };
  /**
   * Busy monitoring is off unless it is configured.
   */
  public static final ConfigurationParameter<Boolean> BUSY_MONITORING_ENABLED = new ConfigurationParameter<Boolean>() {
    @Override
    public boolean hasDefaultValue() {
      return true;
    }

    @Override
    public Boolean createDefaultValue() {
      return false;
    }
  };
  // EDT queue size at which EDT is considered busy
  public static final ConfigurationParameter<Integer> EDT_QUEUE_BUSY_SIZE = new ConfigurationParameter<Integer>() {
    @Override
    public boolean hasDefaultValue() {
      return true;
    }

    @Override
    public Integer createDefaultValue() {
      return 10000;
    }
  };
  // Edt manager name
  public static final ConfigurationParameter<String> EDT_MANAGER_NAME = new ConfigurationParameter<String>() {
    @Override
    public boolean hasDefaultValue() {
      return false;
    }

    @Override
    public String createDefaultValue() {
      throw new UnsupportedOperationException();
    }
  };
  /**
   * Only static constants are defined here; no instances are made.
   */
  private HasEdtParameters() {
  }
}
