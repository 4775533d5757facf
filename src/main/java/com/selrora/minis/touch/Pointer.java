/*
 * Tracks one touch point by id: where it started, where it is now, and when it was created or last
 * reset. Each new Pointer registers itself in the static pointers table under its id, replacing
 * any earlier entry; ids must be 0 to 9, and larger ones throw ArrayIndexOutOfBoundsException.
 */
package com.selrora.minis.touch;

public class Pointer
{
  private int id;

  public static Pointer []pointers = new Pointer [10];

  private Vec2 start;
  private Vec2 position;
  private long timestamp;

  public Pointer (float x, float y, int index)
  {
    id = index;
    start = new Vec2(x, y);
    position = new Vec2(x, y);
    timestamp = System.currentTimeMillis();

    pointers [index] = this;

  }

  public int getId()
  {
    return id;
  }

  public void setPosition (float x, float y)
  {
    position.set(x, y);
  }

  public void setId (int idx)
  {
    id = idx;
  }

  public Vec2 getPosition ()
  {
    return position;
  }

  public Vec2 getOffset ()
  {
    return position.subtract(start);
  }

  public long getAge()
  {
    return System.currentTimeMillis() - timestamp;
  }

  public void resetTime()
  {
    timestamp = System.currentTimeMillis();
  }
}
