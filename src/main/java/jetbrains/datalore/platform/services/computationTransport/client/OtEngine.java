/*
 * Keeps the client's computation alive by sending heartbeats. start may be called only once. It
 * begins heartbeats at once if the service is connected; otherwise it waits for the first change
 * to connected. Heartbeats go out once immediately and then repeat every HEARTBEAT_SEND_PERIOD.
 * dispose cancels both the pending connection wait and the repeating heartbeat, whichever of them
 * exist.
 */
package jetbrains.datalore.platform.services.computationTransport.client;

import java.util.logging.Level;
import java.util.logging.Logger;

import jetbrains.ocelot.base.edt.jsEdt.JsEventDispatchThread;
import jetbrains.ocelot.base.registration.Disposable;
import jetbrains.ocelot.base.registration.Registration;

public class OtEngine implements Disposable {
    private static final Logger LOG = Logger.getLogger(OtEngine.class.getName());
    /**
     * Passed to scheduleRepeating as the interval between heartbeats.
     */
    private static final int HEARTBEAT_SEND_PERIOD = 15_000;

    private final ComputationManager myComputationManager;
    private boolean myStarted = false;
    /**
     * Non-null only while start is waiting for the connection to come up.
     */
    private Registration myStartComputationRegistration;
    private Registration mySendHeartbeatRegistration;

    public OtEngine(ComputationManager computationManager) {
        myComputationManager = computationManager;
    }

    /**
     * A second call throws, even after dispose, because myStarted is never reset.
     */
    public void start() {
        if (myStarted) {
            throw new IllegalStateException("Already started");
        }

        myStarted = true;

        startComputation();
    }

    /**
     * If the service is not yet connected, the handler fires on changes to the property. A change
     * to false is ignored. The first change to true starts the heartbeats and then removes the
     * handler, so a later reconnect does not start a second repeating schedule.
     */
    private void startComputation() {
        if (myComputationManager.connected().get()) {
            doStartComputation();
        } else {
            myStartComputationRegistration = myComputationManager.connected().addHandler(computationConnectedEvent -> {
                if (computationConnectedEvent.getNewValue()) {
                    doStartComputation();
                    myStartComputationRegistration.remove();
                    myStartComputationRegistration = null;
                }
            });
        }
    }

    /**
     * Each heartbeat, repeated or immediate, reports its own outcome. A failure is only logged,
     * and the next heartbeat is still sent on schedule.
     */
    private void doStartComputation() {
        mySendHeartbeatRegistration =
                JsEventDispatchThread.INSTANCE.scheduleRepeating(
                        HEARTBEAT_SEND_PERIOD, () ->
                                myComputationManager.clientHeartbeat()
                                        .onResult(
                                                r -> System.out.println("heartbeat"),
                                                t -> LOG.log(Level.SEVERE, "Can't send heartbeat ", t)));

        // Send the first heartbeat immediately, without waiting for the period.
        myComputationManager.clientHeartbeat()
                .onResult(
                        r -> System.out.println("heartbeat"),
                        t -> LOG.log(Level.SEVERE, "Can't send heartbeat ", t));
    }

    /**
     * Either registration may be absent: the handler never exists if the service was already
     * connected, and the heartbeat never exists if the connection never came up.
     */
    @Override
    public void dispose() {
        if (myStartComputationRegistration != null) {
            myStartComputationRegistration.remove();
        }

        if (mySendHeartbeatRegistration != null) {
            mySendHeartbeatRegistration.remove();
        }
    }
}
