/*
 * Kinds of output step; MatrixSumProcessor marks its matrix-addition step as Text.
 */
package algebra;

public enum StepType {
    Text, Title, Divider, OptionalDivider, Graph, EditableMath, OptionalText, HighlightText, Spacer, SubSpacer,
    Subtitle, StepGroup, Error, Result, FinalResult, WrappingText, WatchAnAdOption
}
