// Stand-in for the androidx data-binding runtime's DataBindingUtil (databinding-runtime is not
// served): inflates a layout and binds it through the app's DataBinderMapperImpl (in the app's
// package, as the data-binding build names it) and the mappers it depends on.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.Deque;

public class DataBindingUtil {

    private DataBindingUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
                                                        ViewGroup parent, boolean attachToRoot) {
        int before = attachToRoot && parent != null ? parent.getChildCount() : 0;
        View view = inflater.inflate(layoutId, parent, attachToRoot);
        if (attachToRoot && parent != null) {
            // The library binds a layout that adds several views (a merge root) as one binding
            // over all of them; this stub accepts only one added view and throws otherwise.
            if (parent.getChildCount() - before != 1) {
                throw new IllegalStateException("A bound layout must add exactly one view");
            }
            view = parent.getChildAt(parent.getChildCount() - 1);
        }
        return (T) bind(view, layoutId);
    }

    public static ViewDataBinding bind(View root, int layoutId) {
        Deque<DataBinderMapper> mappers = new ArrayDeque<>();
        try {
            String name = root.getContext().getPackageName() + ".DataBinderMapperImpl";
            mappers.add((DataBinderMapper) Class.forName(name).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No data binding mapper in the app", e);
        }
        while (!mappers.isEmpty()) {
            DataBinderMapper mapper = mappers.poll();
            ViewDataBinding binding = mapper.getDataBinder(null, root, layoutId);
            if (binding != null) {
                return binding;
            }
            mappers.addAll(mapper.collectDependencies());
        }
        return null;
    }
}
