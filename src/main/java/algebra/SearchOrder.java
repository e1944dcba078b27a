/*
 * Seven search-order options: three ranks, each in forward and reverse, plus None.
 */
package algebra;

public enum SearchOrder {
    First,
    FirstReverse,
    Second,
    SecondReverse,
    Third,
    ThirdReverse,
    None
}
