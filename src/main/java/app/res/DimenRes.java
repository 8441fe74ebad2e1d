/*
 * Two public static int constants whose values differ by one.
 */
package app.res;

public abstract class DimenRes {
  public static int dimenA = 2131165297;

  public static int dimenB = 2131165298;
}
