// Stand-in for kotlinx-coroutines' TaskContext.
package unnamed;

/** What a task carries about its origin (kotlinx-coroutines' TaskContext). */
public interface TaskState {
    /** 0: the task does not block; 1: it probably blocks. */
    int getTaskMode();

    /** Called after a task of this origin has finished. */
    void afterTask();
}
