/**
 * Holds fixed screen positions, one {x, y} pair per button, for the dialogs and menus. drawDialog
 * picks one of the three dialog tables by state and menu id, then centres each yes or no label 40
 * pixels right of and 30 pixels below its pair.
 */
final class ButtonLayout
{
  /**
   * Pair 0 places yes and pair 1 places no, in the order of dialogItems, so here yes is centred at
   * (138, 155).
   */
  public static final int[][] dialogButtons = { { 98, 125 }, { 233, 145 } };

  public static final int[][] dialogButtonsAlt = { { 98, 132 }, { 233, 162 } };

  public static final int[][] dialogButtonsDefault = { { 88, 115 }, { 243, 145 } };

  public static final int[][] mainMenuButtons = { { 88, 80 }, { 220, 113 }, { 125, 168 }, { 305, 205 } };

  public static final int[][] mainMenuButtonsExtended = { { 88, 64 }, { 220, 85 }, { 146, 210 }, { 125, 134 }, { 310, 205 } };

  public static final int[][] optionsMenuButtons = { { 88, 65 }, { 220, 98 }, { 125, 153 } };

  public static final int[][] levelButtons = { { 71, 57 }, { 143, 57 }, { 215, 57 }, { 287, 57 }, { 71, 112 }, { 143, 112 }, { 215, 112 }, { 287, 112 }, { 143, 167 }, { 215, 167 } };

  public static final int[][] profilePauseMenuButtons = { { 135, 205 }, { 60, 35 }, { 208, 58 }, { 60, 105 }, { -45, 195 }, { 210, 129 }, { 315, 196 } };

  public static final int[][] pauseMenuButtons = { { 20, 35 }, { 168, 58 }, { 20, 105 }, { -85, 195 }, { 170, 129 }, { 275, 196 } };

  public static final int[][] pauseMenuButtonsShort = { { 20, 35 }, { 168, 58 }, { -85, 195 }, { 81, 113 }, { 275, 196 } };

  public static final int[][] profilePauseMenuButtonsShort = { { 95, 205 }, { 20, 35 }, { 168, 58 }, { -85, 195 }, { 81, 113 }, { 275, 196 } };
}
