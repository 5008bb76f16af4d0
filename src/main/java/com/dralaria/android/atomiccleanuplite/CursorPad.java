/*
 * Draws a direction pad with OpenGL ES 1.0 and turns a touch into one of four directions. The
 * constructor uploads five bitmaps, one for the rest state and one per direction, and builds a
 * quad sized from the rest bitmap. draw renders the quad at a spot, picks the texture from the
 * current press and remembers the spot for pressTest. pressTest splits the pad into four triangles
 * that meet at its centre, plus optional strips beyond two edges, and latches the matching
 * direction. isPressed returns the latch once and clears it, and reset clears it without reading
 * it.
 */
package com.dralaria.android.atomiccleanuplite;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class CursorPad {
  private FloatBuffer vertexBuffer;
  private FloatBuffer textureBuffer;
  private ShortBuffer polygonBuffer;

  static final int TEXTURE_NORMAL = 0;
  static final int TEXTURE_LEFT = 1;
  static final int TEXTURE_RIGHT = 2;
  static final int TEXTURE_UP = 3;
  static final int TEXTURE_DOWN = 4;

  static final int TEXTURES_TOTAL = 5;

  /**
   * Texture names from glGenTextures, indexed by the TEXTURE_ constants.
   */
  int textures[] = null;

  private float posX, posY;

  /**
   * Holds one of the PRESSED_ constants. pressTest sets it, draw reads it, and isPressed and reset
   * clear it.
   */
  public int pressed;
  static final int PRESSED_NOT_PRESSED = 0;
  static final int PRESSED_LEFT = 1;
  static final int PRESSED_RIGHT = 2;
  static final int PRESSED_UP = 3;
  static final int PRESSED_DOWN = 4;

  public float sizeX, sizeY;
  public float oversizeMultiplier;              // size of area to detect touch events. 1.0f means 100% = it's equal to real size of this button. 1.2f means 120%.

  public CursorPad(GL10 gl, float sizeMultiplier, Bitmap pngNormal, Bitmap pngLeft, Bitmap pngRight, Bitmap pngUp, Bitmap pngDown) {
    if (textures == null) {
      // The size comes only from the rest bitmap, so every direction texture is drawn at that
      // size.
      sizeX = pngNormal.getWidth() * sizeMultiplier;
      sizeY = pngNormal.getHeight() * sizeMultiplier;

      textures = new int[TEXTURES_TOTAL];

      gl.glGenTextures(TEXTURES_TOTAL, textures, 0);

      // 0
      gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_NORMAL]);
      // Binding comes first because the parameters and the level-0 image apply to the currently
      // bound texture.
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
      GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pngNormal, 0);

      // 1
      gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_LEFT]);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
      GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pngLeft, 0);

      // 2
      gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_RIGHT]);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
      GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pngRight, 0);

      // 3
      gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_UP]);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
      GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pngUp, 0);

      // 4
      gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_DOWN]);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
      GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pngDown, 0);

      int numVerticies = 4;
      final int numIndecies = 6;

      // Direct, native-order buffers for GL. Vertices take 4 × 3 floats × 4 bytes = 48 bytes, and
      // the texture buffer also uses three components per vertex.
      ByteBuffer vbb = ByteBuffer.allocateDirect(numVerticies*3*4);
      vbb.order(ByteOrder.nativeOrder());
      vertexBuffer = vbb.asFloatBuffer();

      ByteBuffer tbb = ByteBuffer.allocateDirect(numVerticies*3*4);
      tbb.order(ByteOrder.nativeOrder());
      textureBuffer = tbb.asFloatBuffer();

      // Index buffer: 6 shorts × 2 bytes = 12 bytes.
      ByteBuffer ibb = ByteBuffer.allocateDirect(numIndecies*2);
      ibb.order(ByteOrder.nativeOrder());
      polygonBuffer = ibb.asShortBuffer();

      // Corners in order (0,0), (0,sizeY), (sizeX,0), (sizeX,sizeY), drawn as triangles 0-1-2 and
      // 1-3-2.
      float vertCoords[] = {
            0.0f, // x0
            0.0f, // y0
            0.0f, // z0
            0.0f, // x1
            sizeY, // y1
            0.0f, // z1
            sizeX, // x2
            0.0f, // y2
            0.0f, // z2
            sizeX, // x3
            sizeY, // y3
            0.0f, // z3
      };

      short indicesArray[] = {
            0, 1, 2,
            1, 3, 2,
      };

      float txtrCoords[] = {
            0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f,
            1.0f, 0.0f, 0.0f,
            1.0f, 1.0f, 0.0f,
      };

      vertexBuffer.put(vertCoords);
      textureBuffer.put(txtrCoords);
      polygonBuffer.put(indicesArray);

      // Rewinds each buffer after put so that GL reads from the first element.
      vertexBuffer.position(0);
      textureBuffer.position(0);
      polygonBuffer.position(0);

      // With multiplier 0, neither extra strip in pressTest can match; the right strip, for
      // example, would need xPos > sizeX and xPos < 0. A caller has to set a value above 1 to
      // enable the strips.
      oversizeMultiplier = 0.0f;
      pressed = PRESSED_NOT_PRESSED;
    }
  }

  public void reset() {
    pressed = PRESSED_NOT_PRESSED;
  }

  // (x, y) is inside or on the triangle (x1, y1), (x2, y2), (x3, y3) when its edge functions share a sign
  public boolean is_inside_triangle(Float x, Float y, Float x1, Float y1, Float x2, Float y2, Float x3, Float y3) {
    Float fAB = ((y - y1) * (x2 - x1) - (x - x1) * (y2 - y1));
    Float fCA = ((y - y3) * (x1 - x3) - (x - x3) * (y1 - y3));
    Float fBC = ((y - y2) * (x3 - x2) - (x - x2) * (y3 - y2));

    // Zero products let points on an edge count as inside. On a 100×100 pad, point (50,10) against
    // the up triangle (0,0),(100,0),(50,50) gives fAB = 1000, fCA = 2000 and fBC = 2000, all
    // positive, so the point is inside.
    if (fAB * fBC >= 0 && fBC * fCA >=0 && fAB * fCA >= 0)
      return true;

    return false;
  }

  public void pressTest(float xPos, float yPos) {
    Float halfSizeX = sizeX / 2;
    Float halfSizeY = sizeY / 2;
    // Converts the touch to pad-local coordinates, using the position saved by the last draw.
    xPos -= posX;
    yPos -= posY;

    // The triangles share the centre, and the first match wins, so the centre and the diagonals
    // resolve in the order up, down, left, right. The edge at y = 0 is treated as up. A touch that
    // matches nothing leaves pressed unchanged.
    if (is_inside_triangle(xPos, yPos, 0.0f, 0.0f, sizeX, 0.0f, halfSizeX, halfSizeY)) {
      pressed = PRESSED_UP;
    } else if (is_inside_triangle(xPos, yPos, halfSizeX, halfSizeY, sizeX, sizeY, 0.0f, sizeY)) {
      pressed = PRESSED_DOWN;
    } else if (is_inside_triangle(xPos, yPos, 0.0f, 0.0f, halfSizeX, halfSizeY, 0.0f, sizeY)) {
      pressed = PRESSED_LEFT;
    } else if (is_inside_triangle(xPos, yPos, sizeX, 0.0f, sizeX, sizeY, halfSizeX, halfSizeY)) {
      pressed = PRESSED_RIGHT;
    } else if (xPos > sizeX && xPos < sizeX * oversizeMultiplier && yPos > 0 && yPos < sizeY) {
      pressed = PRESSED_RIGHT;
    } else if (xPos > 0 && xPos < sizeX && yPos < 0 && yPos > sizeY - sizeY * oversizeMultiplier) {
      pressed = PRESSED_UP;
    }
  }

  /**
   * The coordinates are ignored. The method returns the latched direction and clears it, so each
   * press is reported once.
   */
  public int isPressed(float xPos, float yPos) {
    int temp = pressed;
    pressed = PRESSED_NOT_PRESSED;

    return temp;
  }

  public void draw(GL10 gl, float posX, float posY) {
    // Resets the current matrix, then moves the pad's (0,0) corner to (posX, posY).
    gl.glLoadIdentity();
    gl.glTranslatef(posX, posY, 0.0f);

    // Any value other than the four directions shows the rest texture.
    switch (pressed) {
      case PRESSED_LEFT:
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_LEFT]);
        break;
      case PRESSED_RIGHT:
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_RIGHT]);
        break;
      case PRESSED_UP:
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_UP]);
        break;
      case PRESSED_DOWN:
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_DOWN]);
        break;
      default:
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_NORMAL]);
    }

    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
    gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureBuffer);
    gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, polygonBuffer);

    // Saved for the next pressTest, which measures touches relative to this corner.
    this.posX = posX;
    this.posY = posY;
  }
}
