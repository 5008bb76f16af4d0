/*
 * Loads a packed binary mesh from a raw resource into native-order direct buffers, then draws it
 * as indexed triangles. The constructor walks one byte array in a fixed order: an 8-byte header
 * holding the vertex and triangle counts, then positions, colours, normals and triangle indices.
 * createVBO optionally copies those buffers into GPU buffer objects once and sets a flag. When
 * that flag is set, draw reads from the buffer handles; otherwise it hands the Java buffers to
 * OpenGL directly.
 */
package com.dralaria.android.atomiccleanuplite;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * OpenGL model.
 * 
 * <br>Platform:</br> Assembled for use with Android(TM) Platform.
 * 
 */
public class Model {
	/**
	 * Read from the header; it sizes the position, colour and normal buffers.
	 */
	public int vertexTotal = 0;
	/**
	 * Triangle count; each triangle uses three indices, so draw passes polygonTotal * 3.
	 */
	public int polygonTotal = 0;
	public FloatBuffer vertexBuffer;
	public FloatBuffer colourBuffer;
	public FloatBuffer normalBuffer;
	public ShortBuffer polygonBuffer;
	/**
	 * Stays 0 until createVBO runs with a GL11 object; 1 makes draw use the buffer handles and
	 * makes later createVBO calls return at once.
	 */
	private int vboEnabled = 0;
	
	/**
	 * Buffer object handles from glGenBuffers, meaningful only once vboEnabled is 1.
	 */
	private int mVertexBufferIndex;
    private int mColourBufferIndex;
    private int mNormalBufferIndex;
	private int mPolygonBufferIndex;
	int modelID;
	
	/**
	 * Three dimensional model.
	 * @param context Context.
	 * @param resourceId Data resource id.
	 */
	public Model( Context context, int resourceId, int aID ) {
		modelID = aID;
		int i = 0;
		
		InputStream modelStream = context.getResources().openRawResource( resourceId );
		byte[] modelData = null;
		try {
			// The whole resource is read into one array sized by available().
			int modelLength = modelStream.available();
			modelData = new byte[ modelLength ];
			modelStream.read( modelData );
			modelStream.close();
		} catch( IOException e ) {
			e.printStackTrace();
		}
		ByteBuffer headerBlockBB;
		IntBuffer headerBlockIB;

		headerBlockBB = ByteBuffer.allocateDirect(8);
        // Native order means the file's ints, floats and shorts must already be in the device's
        // byte order.
        headerBlockBB.order( ByteOrder.nativeOrder() );
        headerBlockIB = headerBlockBB.asIntBuffer();
        headerBlockBB.put( modelData, i, 8 );
        
        i += 8;
        
		// Each get advances the view, so the first int is the vertex count and the second the
		// triangle count.
		vertexTotal = headerBlockIB.get();
		polygonTotal = headerBlockIB.get();
		
		// Sizes and offsets with vertexTotal 100: positions take 1200 bytes from offset 8, colours
		// 1600 bytes from 1208, normals 1200 bytes from 2808, and indices start at 4008.
		ByteBuffer vbb = ByteBuffer.allocateDirect( vertexTotal * 3 * 4 );
        vbb.order( ByteOrder.nativeOrder() );
        vertexBuffer = vbb.asFloatBuffer();
        vbb.put( modelData, i, vertexTotal * 3 * 4 );
        
        // The running offset i must advance by exactly each block's byte size or every later block
        // is misread.
        i += vertexTotal * 3 * 4;
        
        ByteBuffer cbb = ByteBuffer.allocateDirect( vertexTotal * 4 * 4 );
        cbb.order( ByteOrder.nativeOrder() );
        colourBuffer = cbb.asFloatBuffer();
        cbb.put( modelData, i, vertexTotal * 4 * 4 );
        
        i += vertexTotal * 4 * 4;
		
		ByteBuffer nbb = ByteBuffer.allocateDirect( vertexTotal * 3 * 4 );
        nbb.order( ByteOrder.nativeOrder() );
        normalBuffer = nbb.asFloatBuffer();
        nbb.put( modelData, i, vertexTotal * 3 * 4 );
        
        i += vertexTotal * 3 * 4;
				
		// Indices are 16-bit to match GL_UNSIGNED_SHORT in draw, so only vertices 0 to 65535 can
		// be addressed.
		ByteBuffer ibb = ByteBuffer.allocateDirect( polygonTotal * 3 * 2 );
        ibb.order( ByteOrder.nativeOrder() );
        polygonBuffer = ibb.asShortBuffer();
        ibb.put( modelData, i, polygonTotal * 3 * 2 );
        
        // Views are rewound so OpenGL reads each buffer from its first element.
        vertexBuffer.position( 0 );
        colourBuffer.position( 0 );
        normalBuffer.position( 0 );
        polygonBuffer.position( 0 );
	}
	
	/**
	 * Release buffers back to garbage collector.
	 */
	public void release(){
		vertexBuffer = null;
		colourBuffer = null;
		normalBuffer = null;
		polygonBuffer = null;
	}
	
	/**
	 * Create vertex buffer object.
	 * Note: Not all hardware supports VBO objects.
	 * @param gl OpenGL reference.
	 */
	public void createVBO( GL10 gl ){
		if( vboEnabled == 1 )
			return;
		
		// Buffer objects need the GL11 interface; with a plain GL10 object nothing is uploaded and
		// draw keeps using client-side arrays.
		if( gl instanceof GL11 ){
			vboEnabled = 1;
			GL11 gl11 = (GL11)gl;
            int[] buffer = new int[1];
            
            gl11.glGenBuffers( 1, buffer, 0 );
            mVertexBufferIndex = buffer[0];
            gl11.glBindBuffer( GL11.GL_ARRAY_BUFFER, mVertexBufferIndex );
            // Capacity counts floats, so bytes are capacity * 4; 100 vertices give 300 floats and
            // 1200 bytes.
            int size = vertexBuffer.capacity() * 4;
            gl11.glBufferData( GL11.GL_ARRAY_BUFFER, size, vertexBuffer, GL11.GL_STATIC_DRAW );
            
            int[] buffer2 = new int[1];
            gl11.glGenBuffers( 1, buffer2, 0 );
            mColourBufferIndex = buffer2[0];
            gl11.glBindBuffer( GL11.GL_ARRAY_BUFFER, mColourBufferIndex );
            size = colourBuffer.capacity() * 4;
            gl11.glBufferData( GL11.GL_ARRAY_BUFFER, size, colourBuffer, GL11.GL_STATIC_DRAW );
            
            int[] buffer3 = new int[1];
            gl11.glGenBuffers( 1, buffer3, 0 );
            mNormalBufferIndex = buffer3[0];
            gl11.glBindBuffer( GL11.GL_ARRAY_BUFFER, mNormalBufferIndex );
            size = normalBuffer.capacity() * 4;
            gl11.glBufferData( GL11.GL_ARRAY_BUFFER, size, normalBuffer, GL11.GL_STATIC_DRAW );
            
            int[] buffer4 = new int[1];
            gl11.glGenBuffers( 1, buffer4, 0 );
            mPolygonBufferIndex = buffer4[0];
            gl11.glBindBuffer( GL11.GL_ARRAY_BUFFER, mPolygonBufferIndex );
            // Indices are shorts, so 2 bytes each.
            size = polygonBuffer.capacity() * 2;
            gl11.glBufferData( GL11.GL_ARRAY_BUFFER, size, polygonBuffer, GL11.GL_STATIC_DRAW );
		}
	}
	
	/**
	 * Draw triangles.
	 * @param gl OpenGL reference.
	 */
	public void draw( GL10 gl ) {
		// Pointer offsets of 0 refer to the start of the currently bound buffer object, not to a
		// Java buffer.
		if( vboEnabled == 1 ){
			GL11 gl11 = (GL11) gl;
			gl11.glBindBuffer( GL11.GL_ARRAY_BUFFER, mVertexBufferIndex );
            gl11.glVertexPointer( 3, GL10.GL_FLOAT, 0, 0 );
            
            gl11.glBindBuffer( GL11.GL_ARRAY_BUFFER, mColourBufferIndex );
            gl11.glColorPointer( 4, GL10.GL_FLOAT, 0, 0 );
            
            gl11.glBindBuffer( GL11.GL_ARRAY_BUFFER, mNormalBufferIndex );
            gl11.glNormalPointer( GL10.GL_FLOAT, 0, 0 );
            
            gl11.glBindBuffer( GL11.GL_ELEMENT_ARRAY_BUFFER, mPolygonBufferIndex );
            // The count is indices, not triangles: 50 triangles give 150.
            gl11.glDrawElements( GL10.GL_TRIANGLES, polygonTotal * 3, GL10.GL_UNSIGNED_SHORT, 0 );
		} else {
			gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, vertexBuffer );
	        gl.glNormalPointer( GL10.GL_FLOAT, 0, normalBuffer );
	        gl.glColorPointer( 4, GL10.GL_FLOAT, 0, colourBuffer );
	        gl.glDrawElements( GL10.GL_TRIANGLES, polygonTotal * 3, GL10.GL_UNSIGNED_SHORT, polygonBuffer );
		}
    }
}
