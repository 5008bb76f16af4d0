package com.dralaria.android.atomiccleanuplite;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL texture mapping.
 * 
 * <br>Platform:</br> Assembled for use with Android(TM) Platform.
 */
public class TextureSet {
	public int[] textures = null;
	private FloatBuffer[] textureCoords = null; //texture coordinate buffer.
	private FloatBuffer[] vertexCoords = null; //vertex coordinate buffer.
	private ShortBuffer polygonIndices = null; //polygon index buffer.
	private float[][] textureSizes = null; //size of each texture in pixels.
	public int texturesTotal; //total number of textures.
	private float sizeMultiplierTexX; //x conversion factor from pixel to texel unit.
	private float sizeMultiplierTexY; //y conversion factor from pixel to texel unit.
	public float sizeMultiplierX; //x conversion factor from pixel to vertex unit.
	public float sizeMultiplierY; //y conversion factor from pixel to vertex unit.

	/**
	 * Sprite sheet loader and sprite container.
	 * Minification filter is GL_NEAREST, magnification filter is GL_LINEAR.
	 * @param context Context.
	 * @param gl OpenGL reference.
	 * @param textureCount Total sprites.
	 * @param aBitmap Sprite sheet bitmap.
	 */
	public TextureSet( Context context, GL10 gl, int textureCount, Bitmap aBitmap ) {
		int i;
		
		// Fields start null in a new object, so setup runs on construction.
		if( textures != null )
			return;
		
		//set global texture constants.
		texturesTotal = textureCount;
		textureSizes = new float[ texturesTotal ][ 2 ];
		
		//number of vertices and indices.
		int verticesTotal = 4;
		int indecicesTotal = 6;
		
		//set texture containers.
		textureCoords = new FloatBuffer[ texturesTotal ];
		vertexCoords = new FloatBuffer[ texturesTotal ];
		
		//buffers for texture definition.
		ByteBuffer[] textureCoordBB = new ByteBuffer[ texturesTotal ];
		ByteBuffer[] vertexCoordBB = new ByteBuffer[ texturesTotal ];
		for( i = 0; i < texturesTotal; i++ ){
			//vertex coordinates are bound to actual pixel size.
			vertexCoordBB[i] = ByteBuffer.allocateDirect( verticesTotal * 3 * 4 );
			vertexCoordBB[i].order( ByteOrder.nativeOrder() );
			vertexCoords[i] = vertexCoordBB[i].asFloatBuffer();
			
			//texture coordinates are defined normalized.
			textureCoordBB[i] = ByteBuffer.allocateDirect( verticesTotal * 3 * 4 );
			textureCoordBB[i].order( ByteOrder.nativeOrder() );
			textureCoords[i] = textureCoordBB[i].asFloatBuffer();
		}
		
		//buffer for polygon index list.
		ByteBuffer polygonIndicesBB = ByteBuffer.allocateDirect( indecicesTotal * 2 );
		polygonIndicesBB.order( ByteOrder.nativeOrder() );
		polygonIndices = polygonIndicesBB.asShortBuffer();
		
		// Vertex 0 is the origin, 1 is (0,h), 2 is (w,0) and 3 is (w,h). The triangles 0-1-2 and
		// 1-3-2 share the edge 1-2.
		short[] polygonIndiciesMap = { 0, 1, 2, 1, 3, 2 };
		polygonIndices.put( polygonIndiciesMap );
		polygonIndices.position( 0 );
		
		//vertex scale follows display density; texel scale follows bitmap size.
		sizeMultiplierX = context.getResources().getDisplayMetrics().density;
		sizeMultiplierY = sizeMultiplierX;
		sizeMultiplierTexX = sizeMultiplierX;
		sizeMultiplierTexY = sizeMultiplierX;
		// This replaces the density value set just above. For a 256-wide bitmap, x = 64 maps to
		// texel 0.25.
		sizeMultiplierTexX = 1.0f / aBitmap.getWidth();
		sizeMultiplierTexY = 1.0f / aBitmap.getHeight();
		
		//convert bitmap to a texture.
		textures = new int[1];
		gl.glGenTextures( 1, textures, 0 );
		gl.glBindTexture( GL10.GL_TEXTURE_2D, textures[0] );
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST );
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
		

		// The bitmap goes into level 0 of the texture bound above.
		GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, aBitmap, 0 );

	}
	
	/**
	 * Create texture.
	 * @param textureIndex Texture index.
	 * @param x x pixel.
	 * @param y y pixel.
	 * @param x2 x2 pixel.
	 * @param y2 y2 pixel.
	 */
	public void create( int textureIndex, float x, float y, float x2, float y2 ){
		// Indices at or above the count are ignored, leaving that sprite's buffers zeroed.
		if( textureIndex >= texturesTotal )
			return;
		
		// The quad is anchored at the origin and scaled by density. draw moves it into place with
		// a translation.
		float[] vertexCoordsMap = { 0, 0, 0f, 0, (y2-y) * sizeMultiplierY, 0f, (x2-x) * sizeMultiplierX, 0, 0f, (x2-x) * sizeMultiplierX, (y2-y) * sizeMultiplierY, 0f };
		vertexCoords[textureIndex].put( vertexCoordsMap );
		vertexCoords[textureIndex].position( 0 );
		
		// Texel coordinates use the bitmap size only and are not scaled by density.
		float[] textureCoordsMap = { (sizeMultiplierTexX * x), (sizeMultiplierTexY * y), 0f, (sizeMultiplierTexX * x), (sizeMultiplierTexY * y2), 0f, (sizeMultiplierTexX * x2), (sizeMultiplierTexY * y), 0f, (sizeMultiplierTexX * x2), (sizeMultiplierTexY * y2), 0f };
		textureCoords[textureIndex].put( textureCoordsMap );
		textureCoords[textureIndex].position( 0 );
		
		// Sizes are stored after density scaling, so getWidth and getHeight return vertex units.
		textureSizes[textureIndex][0] = (x2-x) * sizeMultiplierX;
		textureSizes[textureIndex][1] = (y2-y) * sizeMultiplierY;
	}
	
	/** Get sprite width in pixels. */
	public float getWidth( int textureIndex ) { return textureSizes[textureIndex][0]; }
	
	/** Get sprite height in pixels. */
	public float getHeight( int textureIndex ) { return textureSizes[textureIndex][1]; }
		
	/** Bind texture to OpenGL context. */
	public void bind( GL10 gl ){
		// All sprites share this single texture.
		gl.glBindTexture( GL10.GL_TEXTURE_2D, textures[0] );
	}
	
	/**
	 * Draw texture.
	 * @param gl OpenGL reference.
	 * @param textureIndex Texture index.
	 * @param x x location.
	 * @param y y location.
	 */
	public void draw( GL10 gl, int textureIndex, float x, float y ){
		// The current matrix is reset, so any transform set by the caller is discarded before the
		// translation.
		gl.glLoadIdentity();
		gl.glTranslatef( x, y, 0 );
		gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, vertexCoords[textureIndex] );
		gl.glTexCoordPointer( 3, GL10.GL_FLOAT, 0, textureCoords[textureIndex] );
		gl.glDrawElements( GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, polygonIndices );
	}
}
