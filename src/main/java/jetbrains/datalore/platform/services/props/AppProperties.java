/*
 * Holds one replaceable PropertyProvider and converts its string values to booleans, using a
 * chosen fallback for missing keys. A shared instance starts with an empty provider, while
 * dependency injection can build instances around a supplied one.
 */
package jetbrains.datalore.platform.services.props;

import jetbrains.ocelot.base.registration.Registration;

/**
 * Application wide boolean properties read by key from a pluggable property provider.
 */
public final class AppProperties {
    private static AppProperties ourInstance = new AppProperties();

    public static AppProperties getInstance() {
        return ourInstance;
    }

    private PropertyProvider myPropertyProvider;

    private AppProperties() {
        myPropertyProvider = new EmptyPropertyProvider();
    }

    AppProperties(PropertyProvider propertyProvider) {
        setProvider(propertyProvider);
    }

    /**
     * Removing the returned registration restores an empty provider, not whichever provider was
     * set before.
     */
    public Registration setProvider(PropertyProvider provider) {
        myPropertyProvider = provider;
        return new Registration() {
            @Override
            protected void doRemove() {
                myPropertyProvider = new EmptyPropertyProvider();
            }
        };
    }

    private String get(String key) {
        return myPropertyProvider.get(key);
    }

    public boolean has(String key) {
        return has(key, null);
    }

    public boolean hasWithDefaultTrue(String key) {
        return has(key, "true");
    }

    public boolean hasWithDefaultFalse(String key) {
        return has(key, "false");
    }

    /**
     * Only a case-insensitive true parses as true. A missing key with no default gives false, and
     * so does a value such as yes.
     */
    private boolean has(String key, String defaultValue) {
        return Boolean.parseBoolean(get(key, defaultValue));
    }

    private String get(String key, String defaultValue) {
        String value = get(key);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }
}
