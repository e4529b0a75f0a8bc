/*
 * A registry that maps each ModelKind to its persister and falls back to delegate contexts for
 * kinds it lacks. Each CompressingIdPersister registered through add receives this context's
 * compressor, so all such persisters of one context share one dictionary. Subclasses register
 * persisters and delegates, and callers look persisters up with get.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.ot.model.ot.persistence.ModelKind;

public abstract class IdPersistenceContext {
    private Map<ModelKind<?>, Persister<?>> myPersisters = new HashMap<ModelKind<?>, Persister<?>>();
    private List<IdPersistenceContext> myDelegates = new ArrayList<IdPersistenceContext>();
    private final IdCompressor myIdCompressor;

    protected IdPersistenceContext(IdCompressor idCompressor) {
        myIdCompressor = idCompressor;
    }

    /**
     * Each kind may be registered only once; a repeat throws IllegalStateException.
     */
    protected final <IdT> void add(ModelKind<IdT> kind, Persister<IdT> persister) {
        if (myPersisters.containsKey(kind)) {
            throw new IllegalStateException();
        }
        // The compressor is set at registration and setIdCompressor overwrites it, so a
        // compressing persister added to two contexts keeps the compressor of the later one.
        if (persister instanceof CompressingIdPersister) {
            ((CompressingIdPersister) persister).setIdCompressor(myIdCompressor);
        }
        myPersisters.put(kind, persister);
    }

    protected final void addDelegate(IdPersistenceContext delegate) {
        myDelegates.add(delegate);
    }

    protected List<IdPersistenceContext> getDelegates() {
        return Collections.unmodifiableList(myDelegates);
    }

    public IdCompressor getIdCompressor() {
        return myIdCompressor;
    }

    @SuppressWarnings("unchecked")
    public <IdT> Persister<IdT> get(ModelKind<IdT> kind) {
        Persister<?> persister = myPersisters.get(kind);
        // Delegates are asked in insertion order and the first non-null answer wins. A delegate
        // that does not know the kind throws IllegalStateException, which is caught so the search
        // goes on, and each delegate searches its own delegates in turn.
        for (IdPersistenceContext delegate: myDelegates) {
            if (persister != null) {
                break;
            }
            try {
                persister = delegate.get(kind);
            } catch (IllegalStateException e) {
                // this delegate does not know the kind either; the next one is asked
            }
        }
        if (persister == null) {
            throw new IllegalStateException("Unknown id persister kind " + kind);
        }
        // The cast is unchecked and relies on add accepting only a Persister<IdT> for a
        // ModelKind<IdT>.
        return (Persister<IdT>) persister;
    }
}
