/*
 * Wraps a loaded output root, giving per-block access and change notification for Python block
 * outputs. Lookups scan the root's block output list. Listener registration goes through one
 * helper, which subscribes each block already in the list and each block added later. It tracks
 * those subscriptions in a map keyed by output id and removes them when outputs leave the list or
 * the returned registration is removed. Two per-block subscriptions plug into that helper: one
 * reports changes of output text, error info and the display and repr lists, the other reports
 * computation status changes.
 */
package jetbrains.datalore.notebook.impl;

import java.util.HashMap;
import java.util.Map;

import jetbrains.datalore.notebook.api.BlockOutputListener;
import jetbrains.datalore.notebook.api.DataloreOutputs;
import jetbrains.datalore.platform.services.blockOutputModel.BlockOutput;
import jetbrains.datalore.platform.services.outputModel.BlockListOutput;
import jetbrains.datalore.platform.services.outputModel.DataloreContentOutput;
import jetbrains.datalore.platform.services.outputModel.OutputRepr;
import jetbrains.datalore.platform.services.outputModel.PythonBlockOutput;
import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.observable.collections.CollectionAdapter;
import jetbrains.ocelot.base.observable.collections.CollectionItemEvent;
import jetbrains.ocelot.base.observable.collections.list.ObservableList;
import jetbrains.ocelot.base.registration.CompositeRegistration;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.node.NodeId;

final class DataloreOutputsImpl implements DataloreOutputs {
    private final DataloreContentOutput myOutput;

    DataloreOutputsImpl(DataloreContentOutput output) {
        myOutput = output;
    }

    @Override
    public PythonBlockOutput getPythonOutput(NodeId blockId) {
        // Linear scan in list order; the first Python output whose source id matches wins, and
        // null is returned when none does. Matching uses the source id, while the listener map
        // below is keyed by each output's own id.
        ObservableList<BlockOutput> outputs = myOutput.getBlockListOutput().getOutputs();
        for (BlockOutput output : outputs) {
            if (output.getSourceId().equals(blockId) && output instanceof PythonBlockOutput) {
                return ((PythonBlockOutput) output);
            }
        }
        return null;
    }

    @Override
    public Registration addBlockOutputListener(BlockOutputListener listener) {
        return addBlockListener(blockOutput -> blockOutputChanged(blockOutput, listener));
    }

    @Override
    public Registration addBlockStatusListener(BlockOutputListener listener) {
        return addBlockListener(blockOutput -> blockStatusChanged(blockOutput, listener));
    }
    
    /**
     * listenerProvider is called at most once per tracked output id and must return the
     * subscription to remove when that output leaves the list.
     */
    private Registration addBlockListener(Function<BlockOutput, Registration> listenerProvider) {
        Map<NodeId, Registration> blockRegistrations = new HashMap<>();
        BlockListOutput blockListOutput = myOutput.getBlockListOutput();
        // Existing outputs are subscribed right away; with computeIfAbsent, a repeated id keeps
        // its first subscription.
        blockListOutput.getOutputs().forEach(blockOutput -> blockRegistrations.computeIfAbsent(blockOutput.getId(), id -> listenerProvider.apply(blockOutput)));
        // Removing the returned registration stops the add/remove tracking and every per-block
        // listener.
        Registration listRegistration = blockListOutput.getOutputs().addListener(new CollectionAdapter<BlockOutput>() {
            @Override
            public void onItemAdded(CollectionItemEvent<? extends BlockOutput> event) {
                BlockOutput blockOutput = event.getNewItem();
                // An added output whose id is already tracked is not subscribed again.
                blockRegistrations.computeIfAbsent(blockOutput.getId(), id -> listenerProvider.apply(blockOutput));
            }

            @Override
            public void onItemRemoved(CollectionItemEvent<? extends BlockOutput> event) {
                // The removed output's entry is taken out of the map and its subscription removed;
                // every output seen in the list was given an entry when it was tracked.
                blockRegistrations.remove(event.getOldItem().getId()).remove();
            }
        });
        return new Registration() {
            @Override
            protected void doRemove() {
                listRegistration.remove();
                // List tracking stops first, so no new entries are added while the map is walked.
                blockRegistrations.values().forEach(Registration::remove);
            }
        };
    }

    private Registration blockOutputChanged(BlockOutput output, BlockOutputListener listener) {
        // All handlers for one output are gathered here so the tracking map can remove them with
        // one call.
        CompositeRegistration registration = new CompositeRegistration();
        // Any add, set or remove in either list reports the whole output as updated; event details
        // are not passed on.
        CollectionAdapter<OutputRepr> collectionListener = new CollectionAdapter<OutputRepr>() {
            @Override
            public void onItemAdded(CollectionItemEvent event) {
                listener.onUpdated(output);
            }

            @Override
            public void onItemSet(CollectionItemEvent event) {
                listener.onUpdated(output);
            }

            @Override
            public void onItemRemoved(CollectionItemEvent event) {
                listener.onUpdated(output);
            }
        };

        // Only Python outputs are watched; for any other output the composite stays empty.
        if (output instanceof PythonBlockOutput) {
            PythonBlockOutput pythonBlockOutput = (PythonBlockOutput)output;
            registration.add(pythonBlockOutput.getOutputText().addHandler(event -> listener.onUpdated(output)));
            registration.add(pythonBlockOutput.errorInfo().addHandler(event -> listener.onUpdated(output)));
            registration.add(pythonBlockOutput.getDisplayDataList().addListener(collectionListener));
            registration.add(pythonBlockOutput.getOutputReprList().addListener(collectionListener));
        }
        return registration;
    }

    private Registration blockStatusChanged(BlockOutput output, BlockOutputListener listener) {
        if (output instanceof PythonBlockOutput) {
            PythonBlockOutput pythonBlockOutput = (PythonBlockOutput) output;
            // Every change of the computation status property calls the listener with the whole
            // output.
            return pythonBlockOutput.getComputationStatusProp().addHandler(event -> listener.onUpdated(output));
        }
        return Registration.EMPTY;
    }
    
}
