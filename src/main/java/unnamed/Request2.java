/*
 * Describes one request by id, what code and extras, with its outcome delivered through
 * taskResult. complete sets a result and fail sets a RequestFailure as the exception on the same
 * completion. Subclasses say whether the request is one-way and how to handle a response Bundle.
 */
package unnamed;

import android.os.Bundle;
import android.util.Log;

public abstract class Request2<T> {

  public final int id;
  public final int what;
  public final Bundle extras;
  public final Subscription<T> taskResult = new Subscription<T>();

  public Request2(int id, int what, Bundle extras) {
    this.id = id;
    this.what = what;
    this.extras = extras;
  }

  public abstract boolean isOneWay();

  public abstract void handleResponse(Bundle response);

  public final void complete(T response) {
    if (Log.isLoggable("MessengerIpcClient", Log.DEBUG)) {
      String concat1 = String.valueOf(this);
      String concat2 = String.valueOf(response);
      concat1.length();
      concat2.length();
    }
    taskResult.completion.setResult(response);
  }

  public final void fail(RequestFailure requestFailure) {
    if (Log.isLoggable("MessengerIpcClient", Log.DEBUG)) {
      String concat1 = String.valueOf(this);
      String concat2 = String.valueOf(requestFailure);
      concat1.length();
      concat2.length();
    }
    taskResult.completion.setException(requestFailure);
  }

  @Override
  public String toString() {
    // For what 2, id 7 and a two-way request this gives "Request { what=2 id=7 oneWay=false}".
    int i = what;
    int i2 = id;
    boolean isOneWay = isOneWay();
    // 55 is only an initial capacity; longer text makes the builder grow.
    StringBuilder sb = new StringBuilder(55);
    sb.append("Request { what=");
    sb.append(i);
    sb.append(" id=");
    sb.append(i2);
    sb.append(" oneWay=");
    sb.append(isOneWay);
    sb.append("}");
    return sb.toString();
  }
}
