package core.startup;

import android.content.Context;

import java.util.List;

/**
 * A start-up component: creates its value once its dependencies have been created.
 */
public interface Component<T> {

    T create(Context context);

    /**
     * These components must have been created before create of this one is called.
     */
    List<Class<? extends Component<?>>> dependencies();
}
