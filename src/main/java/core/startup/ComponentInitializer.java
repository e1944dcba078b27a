/*
 * Creates startup components on demand, first running each one's declared dependencies, and caches
 * every result by component class. As a result, each component's create runs at most once per
 * initializer. All of this work runs under one static lock. The caller-supplied initializing set
 * tracks the current creation chain so that dependency cycles are detected. Failures during
 * construction or creation are wrapped in InitializationException.
 */
package core.startup;

import algebra.Expressions;

import android.content.Context;
import android.os.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ComponentInitializer {

    public static volatile ComponentInitializer instance;
    /**
     * The lock is static, so initializations are serialized across all initializers. Java locks
     * are reentrant, so the recursive dependency calls re-enter it on the same thread.
     */
    public static final Object lock = new Object();

    public final Context context;
    public final Set<Class<? extends Component<?>>> pending;
    public final Map<Class<?>, Object> initialized;

    public ComponentInitializer(Context context) {
        // Components receive the application context, not the context passed in.
        this.context = context.getApplicationContext();
        pending = new HashSet<>();
        initialized = new HashMap<>();
    }



    /**
     * Returns the cached value if the component was already created. Otherwise it builds the
     * component with its no-argument constructor, initializes any missing dependencies recursively
     * with the same initializing set, then calls create. Example: if A depends on B, initializing
     * holds {A} while B is created and cached; then A is created, cached and removed from the set.
     */
    @SuppressWarnings("unchecked")
    public <T> T initializeComponent(Class<? extends Component<?>> component,
                                     Set<Class<?>> initializing) {
        synchronized (lock) {
            boolean isTracingEnabled = Expressions.isTraceEnabled();
            try {
                if (isTracingEnabled) {
                    Trace.beginSection(component.getSimpleName());
                }
                // Finding the class already in the set means the chain has returned to it, as in
                // A→B→A.
                if (initializing.contains(component)) {
                    String message = String.format(
                            "Cannot initialize %s. Cycle detected.", component.getName()
                    );
                    throw new IllegalStateException(message);
                }
                Object result;
                if (!initialized.containsKey(component)) {
                    initializing.add(component);
                    try {
                        Object instance = (Component<?>) component.getDeclaredConstructor().newInstance();
                        List<Class<? extends Component<?>>> dependencies = ((Component<?>) instance).dependencies();
                        if (!dependencies.isEmpty()){
                            for (Class<? extends Component<?>> clazz : dependencies) {
                                if (!initialized.containsKey(clazz)) {
                                    initializeComponent(clazz, initializing);
                                }
                            }
                        }
                        result = ((Component<?>) instance).create(context);
                        initializing.remove(component);
                        initialized.put(component, result);
                    } catch (Throwable throwable) {
                        throw new InitializationException(throwable);
                    }
                } else {
                    result = initialized.get(component);
                }
                return (T) result;
            } finally {
                Trace.endSection();
            }
        }
    }
}
