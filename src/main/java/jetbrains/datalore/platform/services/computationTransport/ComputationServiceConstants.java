/*
 * Holds the names shared by the computation service's RPC client and its wiring.
 */
package jetbrains.datalore.platform.services.computationTransport;

public final class ComputationServiceConstants {
    public static final String PROXY_RPC_CONTAINER_NAME = "proxyrpc";

    public static final String OUTPUT_OT_SERVICE_NAME = "outot";

    public static final String RPC_SERVICE_NAME = "ComputationService";

    private ComputationServiceConstants() {
    }
}
