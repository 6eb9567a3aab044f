/*
 * Packages a request handler and task request as a Callable, so RequestHandler.handle(owner,
 * request) can run on an executor.
 */
package unnamed;

import java.util.concurrent.Callable;

public class TaskCallable implements Callable {
    @Override
    public Object call() {
        return RequestHandler.handle(owner, request);
    }

    public final TaskRequest request;
    public final RequestHandler owner;

    public TaskCallable(RequestHandler handler, TaskRequest taskRequest) {
        owner = handler;
        request = taskRequest;
    }
}
