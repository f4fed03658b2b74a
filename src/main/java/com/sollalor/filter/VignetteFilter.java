/*
 * Blends an external OES texture toward vignetteColor, black by default, by an amount that grows
 * with each fragment's distance from a centre point, drawn on a full-screen quad. The vignette
 * settings are fields with fixed defaults. They are uploaded on every drawTexture call, together
 * with the matrices and the alpha from setAlpha. The constructor builds the program and caches
 * locations, and release deletes it after the last draw.
 */
package com.sollalor.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.android.grafika.gles.GlUtil;
import com.sollalor.util.AVerLog;

import java.nio.FloatBuffer;

/***
 * 
 * GlFilter - Vignette Filter
 *
 */
public class VignetteFilter extends GlFilter
{
	private static final float VERTEX_COORDS[] =
		{
				-1.0f, -1.0f,	// 0 bottom left
				 1.0f, -1.0f,	// 1 bottom right
				-1.0f,  1.0f,	// 2 top left
				 1.0f,  1.0f,	// 3 top right
		};

	private static final float TEXTURE_COORDS[] =
		{
				0.0f, 0.0f,		// 0 bottom left
				1.0f, 0.0f,		// 1 bottom right
				0.0f, 1.0f,		// 2 top left
				1.0f, 1.0f,		// 3 top right
		};
	
	/**
	 * Forwards the transformed texture coordinate and the alpha; the vignette is computed per
	 * fragment.
	 */
	private static final String VERTEX_SHADER = "" +
		      "uniform mat4 uMVPMatrix;\n" +			// Model*View*Projection matrix
		      "uniform float uAlpha;\n" +
		      "varying float vAlpha;\n" +
		      "uniform mat4 uTexMatrix;\n" +
		      "attribute vec4 aPosition;\n" +
		      "attribute vec4 aTextureCoord;\n" +
		      "varying vec2 vTextureCoord;\n" +
		      "void main() {\n" +
		      "    vAlpha = uAlpha;\n" +
		      "    gl_Position = uMVPMatrix * aPosition;\n" +
		      "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
		      "}\n";
	
	
	/**
	 * d is the distance from vignetteCenter in texture coordinates after uTexMatrix. smoothstep
	 * maps d to 0 below vignetteStart and to 1 past vignetteEnd, with a smooth ramp in between.
	 * With the defaults the centre keeps its colour. A corner at d ≈ 0.707 gives t = (0.707 - 0.2)
	 * / 0.65 ≈ 0.78 and percent = t²(3 - 2t) ≈ 0.88, so it lies about 88% of the way to the
	 * vignette colour. The 1.0 alpha is then overwritten by vAlpha.
	 */
	private static final String FRAGMENT_SHADER = "" +
	"#extension GL_OES_EGL_image_external : require\n" +
    "precision mediump float;" +
		 "varying float vAlpha;" +
		 "varying vec2 vTextureCoord;" +
		 "uniform samplerExternalOES sTexture;" +
		 "uniform lowp vec2 vignetteCenter;" +
		 "uniform lowp vec3 vignetteColor;" +
		 "uniform highp float vignetteStart;" +
		 "uniform highp float vignetteEnd;" +
		 "void main() {" +
		 "lowp vec3 rgb = texture2D(sTexture, vTextureCoord).rgb;" +
		 "lowp float d = distance(vTextureCoord, vec2(vignetteCenter.x, vignetteCenter.y));" +
		 "lowp float percent = smoothstep(vignetteStart, vignetteEnd, d);" +
		 "gl_FragColor = vec4(mix(rgb.x, vignetteColor.x, percent), mix(rgb.y, vignetteColor.y, percent), mix(rgb.z, vignetteColor.z, percent), 1.0);" +
		 "gl_FragColor.a = vAlpha ;" +
	     "}";
	
	
	/**
	 * A 3x3 kernel, giving 9 weights and 9 offset pairs.
	 */
	private static final int KLEN = 3;
	private static final int KERNEL_SIZE = KLEN * KLEN;

	private int textureTarget;

	private float kernel[] = new float[KERNEL_SIZE];
	private float colorAdjust;
	private int program;
	private int kernelLocation;
	private int positionLocation;
	private int textureCoordLocation;
	private float texOffsets[];
	private int texOffsetLocation;
	private int colorAdjustLocation;
	private int mvpMatrixLocation;
	private int texMatrixLocation;
	private float alpha=1f;
	private int alphaLocation;
	
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;
	/**
	 * Centre in texture coordinates; 0.5, 0.5 is the middle of the frame when tex_matrix is the
	 * identity.
	 */
	private float vignetteCenterX = 0.5f;
	private float vignetteCenterY = 0.5f;
	/**
	 * Target RGB, each channel from 0 to 1.
	 */
	private float[] vignetteColor = new float[]{0f,0f,0f};
	/**
	 * Distances where the fade begins and where it reaches full strength. vignetteStart must stay
	 * below vignetteEnd, because GLSL smoothstep is undefined otherwise.
	 */
	private float vignetteStart = 0.2f;
	private float vignetteEnd = 0.85f;
	
	/**
	 * Requires a current GL context, since it compiles the program; a program id of 0 is turned
	 * into a RuntimeException. Kernel and offset setup happens only if the program declares
	 * uKernel.
	 */
	public VignetteFilter()
	{
		textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

		vertexBuffer = GlUtil.createFloatBuffer(VERTEX_COORDS);
		textureBuffer = GlUtil.createFloatBuffer(TEXTURE_COORDS);
		
		program = GlUtil.createProgram(VERTEX_SHADER,FRAGMENT_SHADER);
		if (program == 0) {
			throw new RuntimeException("Unable to create program");
		}

		// get locations of attributes and uniforms

		positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
		GlUtil.checkLocation(positionLocation,"aPosition");
		textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
		GlUtil.checkLocation(textureCoordLocation,"aTextureCoord");
		mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		GlUtil.checkLocation(mvpMatrixLocation,"uMVPMatrix");
		texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
		GlUtil.checkLocation(texMatrixLocation,"uTexMatrix");
		alphaLocation = GLES20.glGetUniformLocation(program, "uAlpha");
		GlUtil.checkLocation(alphaLocation,"uAlpha");

		kernelLocation = GLES20.glGetUniformLocation(program, "uKernel");
		if (kernelLocation < 0)
		{
			// no convolution
			kernelLocation = -1;
			texOffsetLocation = -1;
			colorAdjustLocation = -1;
		}
		else
		{
			// get locations of the convolution matrix stuff

			texOffsetLocation = GLES20.glGetUniformLocation(program, "uTexOffset");
			GlUtil.checkLocation(texOffsetLocation,"uTexOffset");
			colorAdjustLocation = GLES20.glGetUniformLocation(program, "uColorAdjust");
			GlUtil.checkLocation(colorAdjustLocation,"uColorAdjust");

			setKernel(new float[] { 0f, 0f, 0f,
									0f, 1f, 0f,
									0f, 0f, 0f }, 0f);
			
			setTexelSize(256,256);
		}
		
	}

	/**
	 * Deletes the program on the current context; the id becomes -1, so no draw may follow.
	 */
	@Override
	public void release()
	{
		AVerLog.d( "deleting program " + program );
		GLES20.glDeleteProgram(program);
		program = -1;
	}
	
	/**
	 * Rejects any length other than KERNEL_SIZE with IllegalArgumentException, then copies the
	 * values and keeps colorAdj for the next upload.
	 */
	public void setKernel(final float[] values, final float colorAdj)
	{
		if (values.length != KERNEL_SIZE)
		{
			throw new IllegalArgumentException("Kernel size is " + values.length);
		}
		System.arraycopy(values, 0, kernel, 0, KERNEL_SIZE);
		colorAdjust = colorAdj;
	}

	
	/**
	 * Fills texOffsets with nine (x, y) pairs one texel apart in a 3x3 grid, centred on (0, 0).
	 * Because the division is in floats, a zero size gives infinite offsets rather than an
	 * exception.
	 */
	public void setTexelSize( final int w ,final int h )
	{
		final float x = 1.0f / w;

		final float y = 1.0f / h;

		texOffsets =
			new float[] {
					-x, -y, 0f, -y, x, -y,
					-x,  0f, 0f,  0f, x,  0f,
					-x,  y, 0f,  y, x,  y
				};
	}
	
	/**
	 * Draws tex_id over the whole viewport with an identity MVP, since the quad already spans clip
	 * space. tex_matrix needs at least 16 floats. Both coordinate arrays are packed float pairs
	 * with a stride of 2*4 bytes, and the texture, arrays and program are released at the end.
	 */
	@Override
	public void drawTexture( final int tex_id ,float[] tex_matrix )
	{
		GlUtil.checkGlError("draw start");

		GLES20.glUseProgram(program);
		GlUtil.checkGlError("glUseProgram");


		// Set the texture.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// The sampler is never pointed at another unit, so the texture must sit on unit 0.
		GLES20.glBindTexture(textureTarget, tex_id);


		// Copy the model / view / projection matrix over.
		GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, GlUtil.IDENTITY_MATRIX, 0);
		GlUtil.checkGlError("glUniformMatrix4fv");

		// Copy the texture transformation matrix over.
		GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, tex_matrix, 0);
		GlUtil.checkGlError("glUniformMatrix4fv");


		// Enable the "aPosition" vertex attribute.
		GLES20.glEnableVertexAttribArray(positionLocation);
		GlUtil.checkGlError("glEnableVertexAttribArray");

		// Connect vertexBuffer to "aPosition".
		GLES20.glVertexAttribPointer(positionLocation, 2,			// coords per vertex
					GLES20.GL_FLOAT, false,
					2*4,				// stride
					vertexBuffer);
		GlUtil.checkGlError("glVertexAttribPointer");

		// Enable the "aTextureCoord" vertex attribute.
		GLES20.glEnableVertexAttribArray(textureCoordLocation);
		GlUtil.checkGlError("glEnableVertexAttribArray");

		// Connect texBuffer to "aTextureCoord".
		GLES20.glVertexAttribPointer(textureCoordLocation, 2,			// coords per vertex
					GLES20.GL_FLOAT, false,
					2*4,  // stride
					textureBuffer);
		GlUtil.checkGlError("glVertexAttribPointer");

		// Populate the convolution kernel, if present.
		if (kernelLocation >= 0)
		{
			GLES20.glUniform1fv(kernelLocation, KERNEL_SIZE, kernel, 0);
			GLES20.glUniform2fv(texOffsetLocation, KERNEL_SIZE, texOffsets, 0);
			GLES20.glUniform1f(colorAdjustLocation, colorAdjust);
		}
		
		// Each vignette uniform is looked up by name on every draw and filled from the fields
		// above.
		GLES20.glUniform2f(GLES20.glGetUniformLocation( program ,"vignetteCenter" ) ,vignetteCenterX , vignetteCenterY);
		GLES20.glUniform3fv(GLES20.glGetUniformLocation( program ,"vignetteColor" ) ,0 ,vignetteColor ,0);
		GLES20.glUniform1f(GLES20.glGetUniformLocation( program ,"vignetteStart" ) ,vignetteStart);
		GLES20.glUniform1f(GLES20.glGetUniformLocation( program ,"vignetteEnd" ) ,vignetteEnd);
		// Opacity reaches the fragment through vAlpha.
		GLES20.glUniform1f(alphaLocation, alpha);

		// Draw the rect.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COORDS.length / 2);
		GlUtil.checkGlError("glDrawArrays");


		// Done -- disable vertex array, texture, and program.
		GLES20.glDisableVertexAttribArray(positionLocation);
		GLES20.glDisableVertexAttribArray(textureCoordLocation);
		GLES20.glBindTexture(textureTarget, 0);
		GLES20.glUseProgram(0);
	}

	/**
	 * Saves the opacity for the next draw; it needs no GL context.
	 */
	@Override
	protected void setAlpha(float alpha)
	{
		this.alpha = alpha;
	}

	/**
	 * Rendering runs through drawTexture; draw and resize have no body.
	 */
	@Override
	protected void draw(){}

	@Override
	protected void resize(int w, int h){}

}
