/*
 * Marker type shared by token classes such as RelationToken; it declares no members.
 */
package algebra;

public interface Token {
}
