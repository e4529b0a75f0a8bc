/*
 * Shorthand for filling a mapper's SynchronizersConfiguration: each method adds one entry per
 * argument, whether a one-way or two-way property binding or a plain registration.
 */
package jetbrains.datalore.platform.services.util.conf;

import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.observable.property.ReadableProperty;
import jetbrains.ocelot.base.observable.property.WritableProperty;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.mapper.core.Mapper;
import jetbrains.ocelot.mapper.core.Synchronizers;

public class ConfSynchronizer {
    private final Mapper.SynchronizersConfiguration myConfiguration;

    public static ConfSynchronizer of(Mapper.SynchronizersConfiguration configuration) {
        return new ConfSynchronizer(configuration);
    }

    private ConfSynchronizer(Mapper.SynchronizersConfiguration configuration) {
        myConfiguration = configuration;
    }

    @SafeVarargs
    public final <ValueT> void oneWay(ReadableProperty<ValueT> source, WritableProperty<ValueT>... targets) {
        for (WritableProperty<ValueT> target : targets) {
            myConfiguration.add(Synchronizers.forPropsOneWay(source, target));
        }
    }

    @SafeVarargs
    public final <ValueT> void twoWay(Property<ValueT> source, Property<ValueT>... targets) {
        for (Property<ValueT> target : targets) {
            myConfiguration.add(Synchronizers.forPropsTwoWay(source, target));
        }
    }

    public final void forRegistration(Registration... rs) {
        for (Registration r : rs) {
            myConfiguration.add(r);
        }
    }
}
