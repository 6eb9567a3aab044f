/*
 * Dependency error whose message lists, in list order, the components forming a detected
 * dependency cycle.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import com.google.firebase.components.Component;
import com.google.firebase.components.DependencyException;

public class DependencyCycleException extends DependencyException {
    public DependencyCycleException(List<Component<?>> cycle) {
        super("Dependency cycle detected: " + Arrays.toString(cycle.toArray()));
    }
}
