package com.sollalor.filter;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.android.grafika.gles.GlUtil;

import java.nio.FloatBuffer;

/**
 * Draws either the camera's external texture through the chosen {@link FilterType}, or a bitmap
 * (the personal ending picture) centred in the output, each with an alpha so the two can be
 * cross-faded. GL objects are made on first use, on the thread that holds the GL context.
 */
public class EffectRenderer
{
	/** Filters in the order of the filter list and of the service's filter ids 0 to 8. */
	public enum FilterType
	{
		NORMAL, BW, NEGATIVE, EDGE, VINTAGE, SKETCH, SEPIA, SHARPEN, X_RAY;

		public static FilterType fromIndex(int index)
		{
			FilterType[] types = values();
			return index >= 0 && index < types.length ? types[index] : NORMAL;
		}
	}

	private static final float[] FULL_RECT = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
	private static final float[] TEXTURE_COORDS = { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f };
	// A bitmap's first row is loaded at t = 0, so it is drawn with t flipped.
	private static final float[] BITMAP_TEXTURE_COORDS = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

	private final Bitmap bitmap;
	private int width;
	private int height;
	private FilterType filterType = FilterType.NORMAL;
	private GlFilter filter;
	private int textureId = -1;
	private float filterAlpha = 1f;
	private float alpha = 1f;

	/** A renderer of the camera's external texture. */
	public EffectRenderer()
	{
		bitmap = null;
	}

	/** A renderer of the bitmap, centred in an output of the given size. */
	public EffectRenderer(Bitmap bitmap, int width, int height)
	{
		this.bitmap = bitmap;
		this.width = width;
		this.height = height;
	}

	/** The texture this renderer draws; a new one after {@link #release()}. */
	public int getTextureId()
	{
		if (textureId < 0)
		{
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			textureId = textures[0];
			int target = bitmap == null ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
			GLES20.glBindTexture(target, textureId);
			GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			if (bitmap != null)
			{
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			}
			GLES20.glBindTexture(target, 0);
		}
		return textureId;
	}

	public synchronized void setFilterType(FilterType type)
	{
		if (type != filterType)
		{
			filterType = type;
			// the old program is released on the GL thread, at the next draw
			changed = true;
		}
	}

	private boolean changed;

	public void setFilterAlpha(float alpha)
	{
		filterAlpha = alpha;
	}

	public synchronized void drawTexture(int texId, float[] texMatrix)
	{
		if (changed || filter == null)
		{
			if (filter != null)
			{
				filter.release();
			}
			filter = createFilter(filterType);
			changed = false;
		}
		filter.setAlpha(filterAlpha);
		drawBlended(filter, texId, texMatrix, filterAlpha);
	}

	public void setAlpha(float alpha)
	{
		this.alpha = alpha;
	}

	/** Draws the bitmap. */
	public void draw()
	{
		if (bitmap == null)
		{
			return;
		}
		if (filter == null)
		{
			filter = new ShaderFilter(false, "color", bitmapRect());
		}
		filter.setAlpha(alpha);
		drawBlended(filter, getTextureId(), GlUtil.IDENTITY_MATRIX, alpha);
	}

	public void resize(int width, int height)
	{
		this.width = width;
		this.height = height;
		if (bitmap != null && filter != null)
		{
			filter.release();
			filter = null;
		}
	}

	public synchronized void release()
	{
		if (filter != null)
		{
			filter.release();
			filter = null;
		}
		if (textureId >= 0)
		{
			GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
			textureId = -1;
		}
	}

	private static void drawBlended(GlFilter filter, int texId, float[] texMatrix, float alpha)
	{
		if (alpha < 1f)
		{
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
		filter.drawTexture(texId, texMatrix);
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	/** The bitmap's rectangle in clip space, centred, at its own size in the output. */
	private float[] bitmapRect()
	{
		float x = width > 0 ? Math.min(1f, (float) bitmap.getWidth() / width) : 1f;
		float y = height > 0 ? Math.min(1f, (float) bitmap.getHeight() / height) : 1f;
		return new float[] { -x, -y, x, -y, -x, y, x, y };
	}

	private static GlFilter createFilter(FilterType type)
	{
		switch (type)
		{
			case BW:
				return new ShaderFilter(true, "vec4(vec3(dot(color.rgb, W)), color.a)", FULL_RECT);
			case NEGATIVE:
				return new ShaderFilter(true, "vec4(1.0 - color.rgb, color.a)", FULL_RECT);
			case EDGE:
				return new ShaderFilter(true, "vec4(vec3(1.0 - clamp(length(vec2("
						+ "dot(texture2D(sTexture, vTextureCoord + vec2(S.x, 0.0)).rgb - texture2D(sTexture, vTextureCoord - vec2(S.x, 0.0)).rgb, W), "
						+ "dot(texture2D(sTexture, vTextureCoord + vec2(0.0, S.y)).rgb - texture2D(sTexture, vTextureCoord - vec2(0.0, S.y)).rgb, W)"
						+ ")) * 4.0, 0.0, 1.0)), color.a)", FULL_RECT);
			case VINTAGE:
				return new VignetteFilter();
			case SKETCH:
				return new SketchFilter();
			case SEPIA:
				return new ShaderFilter(true, "vec4(clamp(vec3(dot(color.rgb, vec3(0.393, 0.769, 0.189)), "
						+ "dot(color.rgb, vec3(0.349, 0.686, 0.168)), dot(color.rgb, vec3(0.272, 0.534, 0.131))), 0.0, 1.0), color.a)", FULL_RECT);
			case SHARPEN:
				return new SharpenFilter();
			case X_RAY:
				return new LuminanceInvertFilter();
			case NORMAL:
			default:
				return new ShaderFilter(true, "color", FULL_RECT);
		}
	}

	/**
	 * A program whose fragment colour is one expression of the sampled {@code color}; W is the
	 * luma weights and S one texel step. The program is built at the first draw.
	 */
	private static final class ShaderFilter extends GlFilter
	{
		private static final String VERTEX_SHADER = ""
				+ "uniform mat4 uMVPMatrix;\n"
				+ "uniform mat4 uTexMatrix;\n"
				+ "attribute vec4 aPosition;\n"
				+ "attribute vec4 aTextureCoord;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "void main() {\n"
				+ "    gl_Position = uMVPMatrix * aPosition;\n"
				+ "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
				+ "}\n";

		private final boolean external;
		private final String fragmentShader;
		private final FloatBuffer vertexBuffer;
		private final FloatBuffer textureBuffer;
		private int program;
		private float alpha = 1f;

		ShaderFilter(boolean external, String expression, float[] rect)
		{
			this.external = external;
			fragmentShader = (external ? "#extension GL_OES_EGL_image_external : require\n" : "")
					+ "precision mediump float;\n"
					+ "varying vec2 vTextureCoord;\n"
					+ (external ? "uniform samplerExternalOES sTexture;\n" : "uniform sampler2D sTexture;\n")
					+ "uniform float uAlpha;\n"
					+ "const vec3 W = vec3(0.299, 0.587, 0.114);\n"
					+ "const vec2 S = vec2(0.00052083336, 0.0009259259);\n"
					+ "void main() {\n"
					+ "    vec4 color = texture2D(sTexture, vTextureCoord);\n"
					+ "    gl_FragColor = " + expression + ";\n"
					+ "    gl_FragColor.a = uAlpha;\n"
					+ "}\n";
			vertexBuffer = GlUtil.createFloatBuffer(rect);
			textureBuffer = GlUtil.createFloatBuffer(external ? TEXTURE_COORDS : BITMAP_TEXTURE_COORDS);
		}

		@Override
		public void release()
		{
			if (program > 0)
			{
				GLES20.glDeleteProgram(program);
			}
			program = 0;
		}

		@Override
		public void drawTexture(int texId, float[] texMatrix)
		{
			if (program == 0)
			{
				program = GlUtil.createProgram(VERTEX_SHADER, fragmentShader);
				if (program == 0)
				{
					return;
				}
			}
			int target = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
			int position = GLES20.glGetAttribLocation(program, "aPosition");
			int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");

			GLES20.glUseProgram(program);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(target, texId);
			GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, GlUtil.IDENTITY_MATRIX, 0);
			GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
			GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAlpha"), alpha);
			GLES20.glEnableVertexAttribArray(position);
			GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 2 * 4, vertexBuffer);
			GLES20.glEnableVertexAttribArray(textureCoord);
			GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 2 * 4, textureBuffer);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			GlUtil.checkGlError("glDrawArrays");

			GLES20.glDisableVertexAttribArray(position);
			GLES20.glDisableVertexAttribArray(textureCoord);
			GLES20.glBindTexture(target, 0);
			GLES20.glUseProgram(0);
		}

		@Override
		protected void setAlpha(float alpha)
		{
			this.alpha = alpha;
		}

		@Override
		protected void draw()
		{
		}

		@Override
		protected void resize(int width, int height)
		{
		}
	}
}
