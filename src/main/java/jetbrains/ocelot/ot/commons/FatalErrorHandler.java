package jetbrains.ocelot.ot.commons;

/**
 * Told of errors a server cannot recover from; the server only passes it on to its data provider.
 */
public interface FatalErrorHandler {
}
