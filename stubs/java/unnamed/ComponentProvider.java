// Stand-in for Firebase components' ComponentFactory: creates a component from the container's other ones.
package unnamed;

import com.google.firebase.components.ComponentContainer;

/** Creates a component from the container's other components. */
public interface ComponentProvider {
  Object get(ComponentContainer container);
}
