/*
 * Declares the server's configuration keys, each built by withDefault from a supplier of its
 * default. The supplier is called each time a default is made, so each configuration gets its own
 * list or nested configuration. A null supplier gives a key with no default, whose default
 * creation throws.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.ot.commons.FatalErrorHandler;
import jetbrains.ocelot.ot.commons.configuration.Configuration;
import jetbrains.ocelot.ot.commons.configuration.ConfigurationParameter;
import jetbrains.ocelot.ot.model.protocol.server.history.OtPersistentDataProviderFactory;

/**
 * The configuration of a server. The store, the loading policy and the command restrictions have
 * no default: the program that hosts the server hands them in.
 */
public final class ServerParameters {
  public static final ConfigurationParameter<String> NAME = withDefault(() -> "OtServer");
  /**
   * By default, ports are built with the constructor of DefaultOtServerPort.
   */
  public static final ConfigurationParameter<BaseOtServerPortFactory> PORT_FACTORY = withDefault(() -> DefaultOtServerPort::new);
  public static final ConfigurationParameter<Configuration> PERSISTENT_DATA_PROVIDER_CONFIG = withDefault(Configuration::new);
  public static final ConfigurationParameter<OtPersistentDataProviderFactory> PERSISTENT_DATA_PROVIDER_FACTORY = withDefault(null);
  /**
   * This key has a supplier that yields null, so it counts as having a default, whose value is
   * null. Keys given no supplier at all have no default.
   */
  public static final ConfigurationParameter<FatalErrorHandler> FATAL_ERROR_HANDLER = withDefault(() -> null);
  public static final ConfigurationParameter<LoadingPolicyFactory> LOADING_POLICY_FACTORY = withDefault(null);
  public static final ConfigurationParameter<CommandRestrictionsPolicy> OPERATION_RESTRICTIONS_POLICY = withDefault(null);
  /**
   * Each default made is a new empty list, so listener lists are not shared between
   * configurations.
   */
  public static final ConfigurationParameter<List<ProtocolListener>> PROTOCOL_LISTENERS = withDefault(ArrayList::new);

  /**
   * A null supplier makes a parameter that must be put.
   */
  private static <ValueT> ConfigurationParameter<ValueT> withDefault(Supplier<ValueT> defaultValue) {
    return new ConfigurationParameter<ValueT>() {
      @Override
      public boolean hasDefaultValue() {
        return defaultValue != null;
      }

      @Override
      public ValueT createDefaultValue() {
        // Guards callers that ask for a default without checking hasDefaultValue first.
        if (defaultValue == null) {
          throw new UnsupportedOperationException();
        }
        return defaultValue.get();
      }
    };
  }

  private ServerParameters() {
  }
}
