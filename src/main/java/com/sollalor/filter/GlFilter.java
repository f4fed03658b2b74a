package com.sollalor.filter;

/**
 * One GL program that draws a texture: the camera filters and the renderer's own programs. Each
 * must be created, used and released on the thread that holds the GL context.
 */
public abstract class GlFilter
{
	public abstract void release();

	/** Draws the texture over the whole viewport, with the given texture transform. */
	public abstract void drawTexture(int texId, float[] texMatrix);

	protected abstract void setAlpha(float alpha);

	/** Draws the filter's own texture, for filters that hold one. */
	protected abstract void draw();

	protected abstract void resize(int width, int height);
}
