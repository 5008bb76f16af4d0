/*
 * Draws a textured rectangular on-screen button with OpenGL ES 1.0 and tracks touches on it. The
 * constructor uploads three bitmaps as textures and builds a fixed quad. draw renders the quad at
 * a given spot and remembers that spot, and pressTest uses it as the corner of the hit area, so
 * draw must run before touches are tested. pressTest latches a press and starts a short highlight
 * timer, and isPressed hands the latch to the caller once and clears it. The enabled flag selects
 * the disabled texture and keeps presses from latching.
 */
package com.dralaria.android.atomiccleanuplite;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Button {
  private FloatBuffer vertexBuffer;
  private FloatBuffer textureBuffer;
  private ShortBuffer polygonBuffer;

  static final int TEXTURE_NORMAL = 0;
  static final int TEXTURE_PRESSED = 1;
  static final int TEXTURE_DISABLED = 2;
  static final int TEXTURES_TOTAL = 3;
  private int textures[] = null;

  private float posX, posY;
  /**
   * Time in ms until which draw keeps showing the pressed texture. pressTest sets it to now plus
   * PRESSED_EFFECT_TIMEOUT, so a touch at 1000 keeps the highlight until 1250, even after
   * isPressed has cleared pressed.
   */
  private long pressEffectTimer;
  static final long PRESSED_EFFECT_TIMEOUT = 250;

  boolean pressed;
  boolean enabled;

  public float sizeX, sizeY;

  public Button(GL10 gl, float sizeMultiplier, float new_sizeX, float new_sizeY, Bitmap pngNormal, Bitmap pngPressed, Bitmap pngDisabled) {
    if (textures == null) {
      // A zero size means the bitmap's own size is used. A 64-pixel-wide normal bitmap with
      // multiplier 1.5 gives sizeX 96, while new_sizeX 50 with the same multiplier gives 75.
      if (new_sizeX == 0) {
        sizeX = pngNormal.getWidth() * sizeMultiplier;
      } else {
        sizeX = new_sizeX * sizeMultiplier;
      }
      if (new_sizeY == 0) {
        sizeY = pngNormal.getHeight() * sizeMultiplier;
      } else {
        sizeY = new_sizeY * sizeMultiplier;
      }

      textures = new int[TEXTURES_TOTAL];

      gl.glGenTextures(TEXTURES_TOTAL, textures, 0);

      // 0
      gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_NORMAL]);
      // Each texture must be bound before its parameters and image are set, since both apply to
      // the currently bound texture. texImage2D uploads the bitmap as mipmap level 0.
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
      GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pngNormal, 0);

      // 1
      gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_PRESSED]);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
      GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pngPressed, 0);

      // 2
      gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_DISABLED]);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
      GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pngDisabled, 0);

      final int numVerticies = 4;
      final int numIndecies = 6;

      // Direct, native-order buffers let GL read the data. 4 vertices × 3 floats × 4 bytes = 48
      // bytes. The texture buffer also holds three components per vertex, the third always 0.
      ByteBuffer vbb = ByteBuffer.allocateDirect(numVerticies*3*4);
      vbb.order(ByteOrder.nativeOrder());
      vertexBuffer = vbb.asFloatBuffer();

      ByteBuffer tbb = ByteBuffer.allocateDirect(numVerticies*3*4);
      tbb.order(ByteOrder.nativeOrder());
      textureBuffer = tbb.asFloatBuffer();

      ByteBuffer ibb = ByteBuffer.allocateDirect(numIndecies*2);
      ibb.order(ByteOrder.nativeOrder());
      polygonBuffer = ibb.asShortBuffer();

      // Corners in order (0,0), (0,sizeY), (sizeX,0), (sizeX,sizeY). The drawn size is fixed here,
      // and setSize does not change it.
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

      // Triangles 0-1-2 and 1-3-2 together cover the whole rectangle.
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

      // put leaves each position at the end, so the buffers are rewound for GL to read from the
      // first element.
      vertexBuffer.position(0);
      textureBuffer.position(0);
      polygonBuffer.position(0);

      pressed = false;
      enabled = true;
    }
  }

  public void enable() {
    enabled = true;
  }

  public void disable() {
    enabled = false;
  }

  /**
   * Changes only the area that pressTest checks; the drawn quad keeps its constructor size.
   */
  public void setSize(float new_x, float new_y) {
    sizeX = new_x;
    sizeY = new_y;
  }

  public void pressTest(float xPos, float yPos) {
    if (xPos >= posX && xPos <= posX + sizeX && yPos >= posY && yPos <= posY + sizeY) {
      // A disabled button still restarts the timer but never latches pressed.
      this.pressed = enabled;
      pressEffectTimer = System.currentTimeMillis() + PRESSED_EFFECT_TIMEOUT;
    }
  }

  /**
   * The coordinates are ignored. The method returns the latched press and clears it, so each press
   * is reported once.
   */
  public boolean isPressed(float xPos, float yPos) {
    boolean temp = pressed;
    pressed = false;

    return temp;
  }

  public void draw(GL10 gl, float posX, float posY) {
    // Resets the current matrix, then moves the quad's (0,0) corner to (posX, posY).
    gl.glLoadIdentity();
    gl.glTranslatef(posX, posY, 0.0f);

    if (enabled) {
      if (pressed || pressEffectTimer > System.currentTimeMillis())
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_PRESSED]);
      else
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_NORMAL]);
    } else {
      gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[TEXTURE_DISABLED]);
    }

    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
    gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, textureBuffer);
    gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, polygonBuffer);

    // Saved for the next pressTest, so hit testing follows where the button was last drawn.
    this.posX = posX;
    this.posY = posY;
  }
}
