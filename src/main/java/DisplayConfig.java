/**
 * How the screen is drawn: rotated is false on this landscape screen.
 */
final class DisplayConfig {
  static boolean rotated;
}
