/*
 * Adds no members, so it behaves exactly as KeyIdentifier.
 */
package FenvaNex;

class DefaultMessage extends KeyIdentifier
{
}
