package o6;

import app.lambda.ImageException;

/**
 * Raised by the compress option checks that have no message of their own.
 */
public final class E_2 {
  public static void r() throws ImageException {
    throw new ImageException("E_INVALID_OPTIONS", "Compress options are invalid.", null);
  }
}
