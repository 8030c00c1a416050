/*
 * Declares an empty final class with no fields or methods.
 */
package abtest.client;

public final class Placeholder {
}
