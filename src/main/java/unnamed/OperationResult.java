/*
 * Two-valued outcome of an operation: success or failure.
 */
package unnamed;

public enum OperationResult {
    SUCCESSFUL,
    FAILED
}
