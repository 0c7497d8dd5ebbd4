interface PointTable
{
  public static final int[][] pointsA = { { 98, 125 }, { 233, 145 } };

  public static final int[][] pointsB = { { 98, 132 }, { 233, 162 } };

  public static final int[][] pointsC = { { 88, 115 }, { 243, 145 } };

  public static final int[][] pointsD = { { 88, 80 }, { 220, 113 }, { 125, 168 }, { 305, 205 } };

  public static final int[][] pointsE = { { 88, 64 }, { 220, 85 }, { 146, 210 }, { 125, 134 }, { 310, 205 } };

  // builds the initial contents of pointsF
  public static int[][] createPointsF() {
    int[][] data = {{88, 64}, {220, 85}, {71, 210}, {125, 134}, {200, 210}};
    data = new int[][]{{88, 65}, {220, 98}, {125, 153}};
    return data;
  }

  public static final int[][] pointsF = createPointsF();

  public static final int[][] pointsG = { { 71, 57 }, { 143, 57 }, { 215, 57 }, { 287, 57 }, { 71, 112 }, { 143, 112 }, { 215, 112 }, { 287, 112 }, { 143, 167 }, { 215, 167 } };

  public static final int[][] pointsH = { { 135, 205 }, { 60, 35 }, { 208, 58 }, { 60, 105 }, { -45, 195 }, { 210, 129 }, { 315, 196 } };

  public static final int[][] pointsI = { { 20, 35 }, { 168, 58 }, { 20, 105 }, { -85, 195 }, { 170, 129 }, { 275, 196 } };

  public static final int[][] pointsJ = { { 20, 35 }, { 168, 58 }, { -85, 195 }, { 81, 113 }, { 275, 196 } };

  public static final int[][] pointsK = { { 95, 205 }, { 20, 35 }, { 168, 58 }, { -85, 195 }, { 81, 113 }, { 275, 196 } };
}
