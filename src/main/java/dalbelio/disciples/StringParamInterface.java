/*
 * Declares an empty interface with no members in this package.
 */
package dalbelio.disciples;

public interface StringParamInterface {
}
