/*
 * Holds one gradient stop, pairing an ARGB color with its position along the gradient.
 */
package org.dalvavia.orion.helpers;

import android.graphics.Color;

public class GradientColor {
  private int _alpha; 
  private int _red;
  private int _green;
  private int _blue;
  private float _position;
  
  public GradientColor(int alpha, int red, int green, int blue, int position) {
    _alpha    = alpha;
    _red      = red;
    _green    = green;
    _blue     = blue;
    // Percent becomes a fraction: 50 gives 0.5, 100 gives 1.0.
    _position = (float) position / 100;
  }
  
  public int getColor() {
    return Color.argb(_alpha, _red, _green, _blue);
  }
  
  public float getPosition() {
    return _position;
  }
}
