package com.selrora.minis.path;

import android.graphics.Path;

public class WavePath
{
  public float [] segments;
  public Path path;
  int sampleCount = 100;

  public SamplePoint [] points;

  public WavePath ()
  {
    points = new SamplePoint [sampleCount];
    path = new Path();
  }

  // Samples five periods of a sine wave; each point keeps the value and the x step
  public void fillWave (double length, double frequency)
  {
    // Five periods of the input frequency, e.g. frequency 2 gives a period of 0.5 and xRange 2.5.
    double xRange = 5 * (1 / frequency);
    for (int index = 0; index < sampleCount; ++index)
    {
      // Every point stores the same step in y, e.g. xRange 2.5 over 100 samples gives 0.025.
      points [index] = new SamplePoint(length * Math.sin(2 * Math.PI * frequency * index / sampleCount * xRange), xRange / sampleCount);
    }
  }

  // Builds one line segment (four floats) between each pair of consecutive samples
  public void buildSegments (float canvasWidth, float canvasHeight)
  {
    path.addCircle(0, 0, 10, Path.Direction.CW);

    // Four floats per segment and one segment fewer than points, so 100 points give 396 floats.
    segments = new float [(points.length * 4) - 4];

    float x = 0;
    for (int point = 0; point < points.length - 1; ++point)
    {
      SamplePoint a = points [point];
      SamplePoint b = points [point + 1];

      // x sums the steps stored in y, so each segment spans one step past the last.
      x += b.getY();

      segments [(point * 4) + 0] = x;
      segments [(point * 4) + 1] = a.getX();
      segments [(point * 4) + 2] = (a.getY() + x);
      segments [(point * 4) + 3] = b.getX();
    }
  }
}
