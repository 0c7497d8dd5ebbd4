/**
 * Groups constant int tables as public static arrays; each X-named or E-named array has a Y-named
 * or F-named partner of equal length (4, 5, 7 and 3 entries), and unlockThresholds holds two
 * values.
 */
final class ArrayTable
{
  public static final int[] mainMenuOffsetX = { -65, 75, -20, 158 };

  public static final int[] mainMenuOffsetY = { 0, 0, 18, 7 };

  public static final int[] mainMenuExtendedOffsetX = { -65, 75, 0, -20, 55 };

  public static final int[] mainMenuExtendedOffsetY = { 0, -15, 68, -35, -2 };

  public static final int[] valuesE = { -2, -75, 75, -75, -188, 75, 179 };

  public static final int[] valuesF = { 170, -25, -35, -15, 55, -52, 9 };

  public static final int[] menuY = { 80, 115, 167 };

  public static final int[] menuX = { 135, 275, 180 };

  public static final int[] unlockThresholds = { 12, 27 };
}
