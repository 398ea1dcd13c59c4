/*
 * Unchecked exception built from a message, a cause or both. The constructor that takes an int
 * ignores that int and keeps only the message.
 */
package app.core;

public final class AppException extends RuntimeException {

  public AppException(String message) {
    super(message);
  }

  public AppException(String message, Exception cause) {
    super(message, cause);
  }

  public AppException(String message, int dummy) {
    super(message);
  }

  public AppException(String message, Throwable cause) {
    super(message, cause);
  }

  public AppException(Throwable cause) {
    super(cause);
  }
}
