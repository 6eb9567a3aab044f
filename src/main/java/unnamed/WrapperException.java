/*
 * Exception whose only constructor passes a wrapped cause to NestedException.
 */
package unnamed;

public class WrapperException extends NestedException {
  
  public WrapperException(Throwable cause) {
    super(cause);
  } 

}
