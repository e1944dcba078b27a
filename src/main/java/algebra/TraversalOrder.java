/*
 * Names the two tree-walk orders, PostOrder and PreOrder.
 */
package algebra;

public enum TraversalOrder {
    PostOrder, PreOrder
}
