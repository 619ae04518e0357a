/*
 * Declares an empty abstract class, which can be subclassed but never instantiated directly.
 */
package app.errors;

public abstract class AbstractTask {
}
