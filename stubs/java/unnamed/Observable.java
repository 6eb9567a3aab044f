// Stand-in for the observable-stream type of an unidentified pub/sub client library (RequestLogger
// returns it). Only named by RequestLogger, so it has no members.
package unnamed;

public interface Observable<T> {
}
