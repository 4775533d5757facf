/*
 * Holds one x, y sample pair, narrowing both doubles to float when constructed.
 */
package com.selrora.minis.path;

public class SamplePoint
{
  public float x;
  float y;

  public SamplePoint (double x, double y)
  {
    this.x = (float) x;
    this.y = (float) y;
  }

  public float getX()
  {
    return x;
  }

  public float getY()
  {
    return y;
  }
}
