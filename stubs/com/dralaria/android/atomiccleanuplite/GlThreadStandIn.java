package com.dralaria.android.atomiccleanuplite;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the phone's GL thread and its OpenGL ES driver, which Robolectric lacks.
 * Its GL10/GL11 draws nothing: every call returns its type's default value.
 * Like the GL thread it calls onSurfaceCreated and onSurfaceChanged once, then
 * onDrawFrame once every 34 ms of wall time, here on the caller's thread.
 */
public class GlThreadStandIn {
	static final long FRAME_INTERVAL = 34;

	final GLSurfaceView.Renderer renderer;
	static final GL10 gl = (GL10) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class },
			(proxy, method, args) -> {
				Class<?> type = method.getReturnType();
				return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
			});

	public GlThreadStandIn(GLSurfaceView.Renderer renderer, int width, int height) {
		this.renderer = renderer;
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, width, height);
	}

	public void frames(int count) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			Thread.sleep(FRAME_INTERVAL);
			renderer.onDrawFrame(gl);
		}
	}
}
