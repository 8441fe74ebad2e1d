/*
 * Three public static int constants that are not final and can be reassigned.
 */
package app.res;

public abstract class AttrRefs {
  public static int themeAttrA = 2130968632;

  public static int themeAttrB = 2130969327;

  public static int themeAttrC = 2130969620;
}
