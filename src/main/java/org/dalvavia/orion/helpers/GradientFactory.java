package org.dalvavia.orion.helpers;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A builder pattern factory to create gradient objects with customizable number of colors and locations
 */
public class GradientFactory {
  /**
   * Orientation codes for build(). Any other value, such as 0, gives a vertical gradient from
   * bottom to top.
   */
  public static int BR_TL = 1;
  public static int BL_TR = 2;

  private GradientType type;

  private float  radius  = -1;
  private float  pointX  = -1;
  private float  pointY  = -1;

  /**
   * These are parallel lists that every addColor() grows together. Android's gradient shaders need
   * the color and position arrays to be the same length, with at least two colors.
   */
  private List<Integer> colors = new ArrayList<Integer>();
  private List<Float> locations = new ArrayList<Float>();

  public enum GradientType {
    LINEAR_GRADIENT,
    RADIAL_GRADIENT
  }

  /**
   * Create a new LinearGradient
   * @return GradientFactory
   */
  public static GradientFactory LinearGradient() {
    GradientFactory gf = new GradientFactory();
    gf.type            = GradientType.LINEAR_GRADIENT;
    return gf;
  }

  /**
   * Create a new linear gradient from a set of template colors via Gradient Colors
   * An array of GradientColor objects with the constructor (alpha, red, green, blue, position%)
   * @param template GradientColors 
   * @return GradientFactory
   */
  public static GradientFactory LinearGradient(GradientColor[] template) {
    GradientFactory gf = new GradientFactory();
    gf.type            = GradientType.LINEAR_GRADIENT;
    gf.setTemplate(template);
    return gf;
  }
  
  /**
   * Static method for creating and applying a new gradient to a background in one line
   * @param view
   * @param template
   */
  public static void setBackgroundGradient(View view, GradientColor[] template) {
    view.setBackgroundDrawable(LinearGradient(template).build(0));
  }
    
  /**
  * Static method for creating and applying a new gradient to a background in one line with orientation declaration
  * @param view
  * @param template
  * @param orientation
  */
  public static void setBackgroundGradient(View view, GradientColor[] template, int orientation) {
    view.setBackgroundDrawable(LinearGradient(template).build(orientation));
  }

  /**
   * Creates a new RadialGradient. A negative value keeps the default: the radius is the largest dimension (width or height), the point is the center.
   * @param radius
   * @param pointX
   * @param pointY
   * @return GradientFactory
   */
  public static GradientFactory RadialGradient(int radius, int pointX, int pointY) {
    GradientFactory gf = new GradientFactory();
    gf.type            = GradientType.RADIAL_GRADIENT;
    gf.radius          = radius;
    gf.pointX          = pointX;
    gf.pointY          = pointY;
    return gf;
  }
  
  /**
   * Configure the GradientFactory using a new template
   * An array of GradientColor objects with the constructor (alpha, red, green, blue, position%)
   * @param template GradientColors
   */
  public GradientFactory setTemplate(GradientColor[] template) {
    // Earlier colors are cleared first, so a template replaces the existing stops instead of
    // extending them.
    reset();
    for (int i=0; i <template.length; i++) {
      addColor(template[i].getColor(), template[i].getPosition());
    }
    return this;
  }

  public GradientFactory addColor(int color, float location) {
    colors.add(color);
    locations.add(location);
    return this;
  }

  public GradientFactory addColor(String htmlColor, float location) {
    colors.add(Color.parseColor(htmlColor));
    locations.add(location);
    return this;
  }

  public GradientFactory addColor(int alpha, int red, int green, int blue, float location) {
    colors.add(Color.argb(alpha, red, green, blue));
    locations.add(location);
    return this;
  }
  
  /**
   * In case you want to reset the settings on a gradient factory and use a brand new for anotherbuild
   * @return GradientFactory
   */
  public GradientFactory reset() {
    colors.clear();
    locations.clear();
    return this;
  }

  /**
   * Finalize and build the Gradient
   * @param orientation to set which direction the gradient is attached to
   * @return PaintDrawable 
   */
  public PaintDrawable build(int orientation) {
    // The lists are copied into arrays captured by the shader factory, so addColor() calls made
    // after build() do not change a drawable already built.
    final int[] intColors = new int[colors.size()];
    for (int i=0;i<colors.size();i++) {
      intColors[i] = colors.get(i);
    }

    final float[] floatLocations = new float[locations.size()];
    for (int i=0;i<locations.size();i++) {
      floatLocations[i] = locations.get(i);
    }

    final PaintDrawable p = new PaintDrawable();
    p.setShape(new RectShape());


    // The default constructor leaves type null. A factory made that way returns a plain
    // PaintDrawable with no shader.
    if (this.type == GradientType.LINEAR_GRADIENT) {
      ShapeDrawable.ShaderFactory sf;

      if (orientation == GradientFactory.BR_TL) {
        // resize() receives the drawable's bounds, so the gradient is rebuilt to fit whenever the
        // view's size changes.
        sf = new ShapeDrawable.ShaderFactory() {
          @Override
          public Shader resize(int width, int height) {
            return new LinearGradient(width, height, 0, 0, intColors, floatLocations, Shader.TileMode.CLAMP);
          }
        };
      }
      else if (orientation == GradientFactory.BL_TR) {
        sf = new ShapeDrawable.ShaderFactory() {
          @Override
          public Shader resize(int width, int height) {
            return new LinearGradient(0, height, width, 0, intColors, floatLocations, Shader.TileMode.CLAMP);
          }
        };
      }
      else {
        sf = new ShapeDrawable.ShaderFactory() {
          @Override
          public Shader resize(int width, int height) {
            return new LinearGradient(0, height, 0, 0, intColors, floatLocations, Shader.TileMode.CLAMP);
          }
        };
      }

      p.setShaderFactory(sf);
    }

    else if (this.type == GradientType.RADIAL_GRADIENT) {
      // Copied like the colors, so each drawable keeps the values it was built with.
      final float builtRadius = radius, builtX = pointX, builtY = pointY;
      ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
        @Override
        public Shader resize(int width, int height) {
          // A negative value means unset and is worked out from each new size. The integer
          // division means width 101 gives 50.
          float radius = builtRadius, pointX = builtX, pointY = builtY;
          if (radius < 0) {
            radius = Math.max(width, height);
          }

          if (pointX < 0) {
            pointX = width / 2;
          }

          if (pointY < 0) {
            pointY = height / 2;
          }

          return new RadialGradient(pointX, pointY, radius, intColors, floatLocations, Shader.TileMode.CLAMP);
        }
      };
      p.setShaderFactory(sf);
    }

    return p;
  }
}
