/**
 * A touch item of KeypadController's list.
 */
final class Item {
}
