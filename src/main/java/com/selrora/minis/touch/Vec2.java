package com.selrora.minis.touch;

public class Vec2
{
  // x coordinate
  private float x;

  // y coordinate
  private float y;

  /**
   * Create a new Coordinate
   *
   * @param x x-coordinate
   * @param y y-coordinate
   */
  public Vec2 (float x, float y)
  {
    this.x = x;
    this.y = y;
  }

  /**
   * Calculate the midpoint between two points
   *
   * @param a The first point
   * @param b The second point
   * @return The midpoint between `a` and `b`
   */

  static public Vec2 midpoint (Vec2 a, Vec2 b)
  {
    return new Vec2((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2);
  }

  // region getters/setters
  public float getX ()
  {
    return x;
  }

  public Vec2 subtract (Vec2 other)
  {
    // Returns a new vector, this minus other; neither operand is changed.
    return new Vec2(this.getX() - other.getX(), this.getY() - other.getY());
  }

  /**
   * Mutates in place, so every holder of this instance, such as a Pointer's position, sees the
   * change.
   */
  public void set (float x, float y)
  {
    this.x = x;
    this.y = y;
  }

  public float getY ()
  {
    return y;
  }

  public float length ()
  {
    // Squares are summed in float before the square root, e.g. (3, 4) gives 5.
    return (float) Math.sqrt((double) (x * x + y * y));
  }
  // endregion

  /**
   * @return String formatted string with dimensions shown
   */
  public String toString ()
  {
    // Two decimals each in the default locale, e.g. (1.5, 2) prints as ( 1.50 , 2.00 ).
    return String.format("( %.2f , %.2f )", x, y);
  }
}
