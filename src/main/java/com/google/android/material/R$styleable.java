/*
 * Holds static int arrays of attribute ids, one per styleable group; the values are fixed and
 * index positions in each array matter, so entries must not be reordered or edited.
 */
package com.google.android.material;

public abstract class R$styleable {
    public static final int[] BottomSheetBehavior_Layout = {
        16843039, 16843040, 16843840, 2130903117, 2130903131,
        2130903132, 2130903133, 2130903134, 2130903135, 2130903137,
        2130903138, 2130903139, 2130903518, 2130903724, 2130903725,
        2130903726, 2130903856, 2130903858, 2130903859, 2130903862,
        2130903944, 2130903952
    };
    public static final int[] ExtendedFloatingActionButton_Behavior_Layout = {
        2130903129, 2130903130
    };
    public static final int[] FloatingActionButton_Behavior_Layout = {
        2130903129
    };
    /**
     * Its two entries also close BottomSheetBehavior_Layout, and
     * FloatingActionButton_Behavior_Layout repeats the first entry of the extended variant.
     */
    public static final int[] MaterialShape = {
        2130903944, 2130903952
    };
    public static final int[] ScrollingViewBehavior_Layout = {
        2130903136
    };
    public static final int[] ShapeAppearance = {
        2130903318, 2130903319, 2130903320, 2130903321, 2130903322,
        2130903324, 2130903325, 2130903326, 2130903327, 2130903328
    };
}
