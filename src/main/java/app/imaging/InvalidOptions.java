package app.imaging;

import app.lambda.ImageException;

/**
 * Raised by the compress option checks that have no message of their own.
 */
public final class InvalidOptions {
  public static void raise() throws ImageException {
    throw new ImageException("E_INVALID_OPTIONS", "Compress options are invalid.", null);
  }
}
