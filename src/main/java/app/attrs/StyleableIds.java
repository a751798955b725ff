/*
 * Holds public constant integer arrays, one per name, and does no computing of its own. Every
 * array lists its identifiers in ascending order, with no value repeated inside one array. Several
 * arrays share entries, so one identifier can sit at different positions in different arrays. Two
 * names with identical contents are still separate array objects.
 */
package app.attrs;

/**
 * Has only static fields, and each array is built once when the class is initialized.
 */
public final class StyleableIds {
  /**
   * final fixes only the reference, so any code that can see a field can still overwrite its
   * elements, and every reader would see that change.
   */
  public static final int[] Badge = new int[] {
	  2130969097,
	  2130969098
  };
  public static final int[] Banner = new int[] {
	  2130969005
  };
  /**
   * To keep the ascending order used by every array here, add a new entry at its sorted place.
   * That shifts the position of every later entry, so anything reading these arrays by position
   * sees different slots.
   */
  public static final int[] Checkable = new int[] {
	  16843039,
	  16843840,
	  2130968646,
	  2130968657,
	  2130968658,
	  2130968659,
	  2130968660,
	  2130968661,
	  2130968663,
	  2130968664,
	  2130968665,
	  2130968957,
	  2130969235,
	  2130969237,
	  2130969238,
	  2130969241,
	  2130969305,
	  2130969308
  };
  /**
   * Shares 16843039 with Checkable, Switch and Toolbar, and contains Material's pair, but at a
   * different position than in those arrays.
   */
  public static final int[] Chip = new int[] {
	  16842804,
	  16842901,
	  16842904,
	  16842923,
	  16843039,
	  16843087,
	  16843237,
	  2130968712,
	  2130968713,
	  2130968716,
	  2130968717,
	  2130968719,
	  2130968720,
	  2130968721,
	  2130968723,
	  2130968724,
	  2130968725,
	  2130968726,
	  2130968727,
	  2130968728,
	  2130968729,
	  2130968734,
	  2130968735,
	  2130968736,
	  2130968738,
	  2130968746,
	  2130968747,
	  2130968748,
	  2130968749,
	  2130968750,
	  2130968751,
	  2130968752,
	  2130968887,
	  2130968968,
	  2130968981,
	  2130968986,
	  2130969289,
	  2130969305,
	  2130969308,
	  2130969315,
	  2130969425,
	  2130969429
  };
  public static final int[] CircleMenu = new int[] {
	  2130968711,
	  2130968730,
	  2130968731,
	  2130968732,
	  2130969303,
	  2130969321,
	  2130969322
  };
  public static final int[] Collapse = new int[] {
	  2130968742,
	  2130968745
  };
  /**
   * Its middle entry is also the only entry of Scroll.
   */
  public static final int[] Container = new int[] {
	  2130968743,
	  2130969164,
	  2130969304
  };
  public static final int[] Divider = new int[] {
	  2130968655,
	  2130968656
  };
  /**
   * Its single entry is the first entry of Divider, at position 0 in both.
   */
  public static final int[] Drawer = new int[] {
	  2130968655
  };
  public static final int[] Expand = new int[] {
	  2130969019,
	  2130969103
  };
  public static final int[] Fab = new int[] {
	  16843017,
	  16843264,
	  2130968954
  };
  public static final int[] Filter = new int[] {
	  16843296
  };
  public static final int[] Grid = new int[] {
	  16842964,
	  16843191,
	  16843192,
	  16843193,
	  16843194,
	  16843237,
	  2130968646,
	  2130968647,
	  2130968812,
	  2130968874,
	  2130968979,
	  2130968982,
	  2130968983,
	  2130968984,
	  2130968987,
	  2130968988,
	  2130969289,
	  2130969305,
	  2130969308,
	  2130969351,
	  2130969352
  };
  public static final int[] Header = new int[] {
	  2130968710,
	  2130969303,
	  2130969322
  };
  public static final int[] Icon = new int[] {
	  16843277,
	  2130968836,
	  2130968837,
	  2130968838,
	  2130968839,
	  2130969223,
	  2130969279,
	  2130969522,
	  2130969523,
	  2130969524
  };
  public static final int[] Item = new int[] {
	  16843191,
	  16843192,
	  16843193,
	  16843194,
	  2130969003,
	  2130969012,
	  2130969013,
	  2130969020,
	  2130969021,
	  2130969025
  };
  /**
   * Holds the same two values as Link, but as a separate array, so writing an element of one
   * leaves the other unchanged.
   */
  public static final int[] Label = new int[] {
	  2130968695,
	  2130969500
  };
  public static final int[] Link = new int[] {
	  2130968695,
	  2130969500
  };
  /**
   * Both values also appear in Checkable, Chip, Grid, Step and Toolbar; they are the last two
   * entries only in Checkable.
   */
  public static final int[] Material = new int[] {
	  2130969305,
	  2130969308
  };
  /**
   * Differs from Placeholder only in its first entry; the second and third entries match.
   */
  public static final int[] Panel = new int[] {
	  16843958,
	  16844159,
	  2130969102
  };
  public static final int[] Placeholder = new int[] {
	  16842804,
	  16844159,
	  2130969102
  };
  public static final int[] Radio = new int[] {
	  2130969217,
	  2130969356,
	  2130969459
  };
  public static final int[] Range = new int[] {
	  2130968646,
	  2130968874,
	  2130969002,
	  2130969007,
	  2130969008,
	  2130969011,
	  2130969023,
	  2130969024,
	  2130969025,
	  2130969032,
	  2130969179
  };
  public static final int[] Scroll = new int[] {
	  2130969164
  };
  public static final int[] Sheet = new int[] {
	  2130968662
  };
  public static final int[] Slider = new int[] {
	  2130968807,
	  2130968808,
	  2130968809,
	  2130968810,
	  2130968811,
	  2130968813,
	  2130968814,
	  2130968815,
	  2130968816,
	  2130968817
  };
  public static final int[] Step = new int[] {
	  2130968796,
	  2130968797,
	  2130968798,
	  2130968799,
	  2130968800,
	  2130968801,
	  2130968802,
	  2130969305,
	  2130969308,
	  2130969351,
	  2130969352
  };
  public static final int[] Switch = new int[] {
	  16843039,
	  2130968610,
	  2130968622,
	  2130968643,
	  2130968646,
	  2130968647,
	  2130968874,
	  2130969170
  };
  public static final int[] Tab = new int[] {
	  16842901,
	  16842902,
	  16842903,
	  16842904,
	  16842906,
	  16842907,
	  16843105,
	  16843106,
	  16843107,
	  16843108,
	  16843692,
	  16844165,
	  2130968942,
	  2130968951,
	  2130969400,
	  2130969428
  };
  public static final int[] Text = new int[] {
	  2130969426
  };
  /**
   * The largest array, with 65 entries. Its first five values are the small identifiers, and all
   * larger ones follow in ascending order.
   */
  public static final int[] Toolbar = new int[] {
	  16842766,
	  16842906,
	  16843039,
	  16843071,
	  16843088,
	  2130968672,
	  2130968673,
	  2130968674,
	  2130968675,
	  2130968676,
	  2130968677,
	  2130968678,
	  2130968679,
	  2130968680,
	  2130968681,
	  2130968682,
	  2130968818,
	  2130968819,
	  2130968820,
	  2130968821,
	  2130968822,
	  2130968823,
	  2130968879,
	  2130968880,
	  2130968881,
	  2130968882,
	  2130968883,
	  2130968884,
	  2130968888,
	  2130968889,
	  2130968890,
	  2130968891,
	  2130968892,
	  2130968893,
	  2130968894,
	  2130968897,
	  2130968963,
	  2130968964,
	  2130968965,
	  2130968966,
	  2130968971,
	  2130968972,
	  2130968973,
	  2130968974,
	  2130969246,
	  2130969247,
	  2130969248,
	  2130969249,
	  2130969250,
	  2130969259,
	  2130969260,
	  2130969261,
	  2130969267,
	  2130969268,
	  2130969269,
	  2130969305,
	  2130969308,
	  2130969337,
	  2130969338,
	  2130969339,
	  2130969340,
	  2130969341,
	  2130969360,
	  2130969361,
	  2130969362
  };
  public static final int[] Window = new int[] {
	  16842804,
	  2130968885,
	  2130968886
  };
}
