/*
 * Public static int constants and int arrays, none of them final. Each array lists its values in
 * ascending order.
 */
package app.res;

public abstract class Styleables {
  /**
   * styleIndexA and styleIndexP both hold 9.
   */
  public static int styleIndexA = 9;

  public static int styleIndexC = 0;

  public static int styleIndexD = 1;

  public static int styleIndexE = 2;

  /**
   * styleIndexG through styleIndexR count from 0 to 11 without gaps.
   */
  public static int styleIndexG = 0;

  public static int styleIndexH = 1;

  public static int styleIndexI = 2;

  public static int styleIndexJ = 3;

  public static int styleIndexK = 4;

  public static int styleIndexL = 5;

  public static int styleIndexM = 6;

  public static int styleIndexN = 7;

  public static int styleIndexO = 8;

  public static int styleIndexP = 9;

  public static int styleIndexQ = 10;

  public static int styleIndexR = 11;

  public static int styleIndexT = 0;

  public static int styleIndexU = 1;

  public static int styleValueC = 0;

  public static int styleValueD = 1;

  public static int styleValueE = 2;

  public static int styleValueF = 3;

  public static int styleValueG = 4;

  public static int styleValueI = 0;

  public static int styleValueJ = 1;

  public static int styleValueK = 2;

  public static int styleValueL = 3;

  public static int styleValueM = 4;

  public static int styleValueN = 5;

  public static int styleValueO = 6;

  public static int styleValueP = 7;

  public static int styleValueR = 0;

  public static int styleValueS = 1;

  public static int styleValueT = 2;

  public static int styleValueU = 3;

  public static int styleValueV = 4;

  public static int styleValueW = 5;

  public static int styleValueX = 6;

  public static int styleValueY = 7;

  public static int styleValueZ = 8;

  public static int[] attrsGroupA = new int[] {
      2130969704, 2130969806
  };

  /**
   * The last two values equal AttrRefs.themeAttrA and AttrRefs.themeAttrB, so changing one place
   * without the other breaks that match.
   */
  public static int[] attrsGroupB = new int[] {
      16843173, 16843551, 16844359, 2130968632, 2130969327
  };

  public static int[] attrsGroupH = new int[] {
      2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200
  };

  /**
   * Ten entries, compared with eight in attrsGroupH and twelve in attrsGroupF.
   */
  public static int[] attrsGroupQ = new int[] {
      16844082, 16844083, 16844095, 16844143, 16844144, 2130969191, 2130969201, 2130969202, 2130969203, 2130970119
  };

  /**
   * Each value here also appears in another array: the first two in attrsGroupH and the third in
   * attrsGroupQ.
   */
  public static int[] attrsGroupBB = new int[] {
      2130969199, 2130969200, 2130969202
  };

  public static int[] attrsGroupF = new int[] {
      16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
  };

  public static int[] attrsGroupS = new int[] {
      16843173, 16844052
  };
}
