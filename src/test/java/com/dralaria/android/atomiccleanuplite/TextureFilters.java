package com.dralaria.android.atomiccleanuplite;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** A GL10, and not a GL11, that keeps, for each texture it generates, the minification filter set while that texture was bound. */
class TextureFilters {
	/**
	 * Ids start at 1, leaving 0 as no texture; a texture given no filter stays null.
	 */
	final List<Float> minFilters = new ArrayList<>(); // texture n at n - 1
	int bound;
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				switch (method.getName()) {
				case "glGenTextures":
					for (int i = 0; i < (Integer) args[0]; i++) {
						minFilters.add(null);
						((int[]) args[1])[(Integer) args[2] + i] = minFilters.size();
					}
					break;
				case "glBindTexture":
					bound = (Integer) args[1];
					break;
				case "glTexParameterf":
					if ((Integer) args[1] == GL10.GL_TEXTURE_MIN_FILTER && bound > 0) {
						minFilters.set(bound - 1, (Float) args[2]);
					}
					break;
				}
				// Every call returns null, so a GL10 method with a primitive result, such as
				// glGetError, would throw NullPointerException here.
				return null;
			});

	static List<Float> nearest(int textures) {
		return Collections.nCopies(textures, (float) GL10.GL_NEAREST);
	}
}
