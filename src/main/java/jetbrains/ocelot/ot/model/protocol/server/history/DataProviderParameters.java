/*
 * Keys that a server puts into the configuration it hands to its store factory. Each key is built
 * by required, so none has a default, and asking for one throws UnsupportedOperationException.
 */
package jetbrains.ocelot.ot.model.protocol.server.history;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.ot.commons.FatalErrorHandler;
import jetbrains.ocelot.ot.commons.configuration.ConfigurationParameter;

/**
 * What a server hands to its store.
 */
public final class DataProviderParameters {
  /**
   * Runs a task on the server's thread.
   */
  public static final ConfigurationParameter<Consumer<Runnable>> SERVER_THREAD_HANDLER = required();
  public static final ConfigurationParameter<FatalErrorHandler> FATAL_ERROR_HANDLER = required();
  public static final ConfigurationParameter<String> NAME = required();

  /**
   * Each call makes a new parameter object, so every key here is a distinct object.
   */
  static <ValueT> ConfigurationParameter<ValueT> required() {
    return new ConfigurationParameter<ValueT>() {
      @Override
      public boolean hasDefaultValue() {
        return false;
      }

      @Override
      public ValueT createDefaultValue() {
        throw new UnsupportedOperationException();
      }
    };
  }

  private DataProviderParameters() {
  }
}
