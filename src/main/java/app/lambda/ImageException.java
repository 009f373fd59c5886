/*
 * Coded exception that pairs an error code with a message and an optional cause.
 */
package app.lambda;

import expo.modules.kotlin.exception.CodedException;

public final class ImageException extends CodedException {
  public ImageException(String code, String message, Throwable cause) {
    super(code, message, cause);
  }
}
