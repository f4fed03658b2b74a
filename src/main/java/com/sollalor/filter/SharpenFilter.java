/*
 * Draws an external OES texture onto a full-screen quad through a four-neighbour sharpening
 * shader. The constructor compiles the program and caches attribute and uniform locations.
 * drawTexture then binds the texture and uploads the matrices, the fixed step and sharpness
 * values, and the alpha from setAlpha, before drawing a four-vertex triangle strip. Every GL call
 * needs a current GL context, and release deletes the program, so it belongs after the last draw.
 */
package com.sollalor.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.android.grafika.gles.GlUtil;
import com.sollalor.util.AVerLog;

import java.nio.FloatBuffer;

/***
 * 
 * GlFilter - SharpenFilter
 *
 */
public class SharpenFilter extends GlFilter
{
	/**
	 * Full-screen quad in clip space with two floats per vertex, ordered so the strip's triangles
	 * are vertices 0-1-2 and 1-2-3.
	 */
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
	 * Computes per vertex the centre coordinate, the four neighbours one step left, right, up and
	 * down, and the weights. With sharpness s the centre weight is 1 + 4s and each neighbour
	 * weight is s. The weights sum to 1, so flat areas keep their colour.
	 */
	private static final String VERTEX_SHADER = "" +
		      "uniform mat4 uMVPMatrix;" +			// Model*View*Projection matrix
		      "uniform float uAlpha;" +
	          "varying float vAlpha;" +
		      "uniform mat4 uTexMatrix;" +
		      "attribute vec4 aPosition;" +
		      "attribute vec4 aTextureCoord;" +
		      "uniform float imageWidthFactor;" +
			  "uniform float imageHeightFactor;" +
			  "uniform float sharpness;" +
			  "varying highp vec2 textureCoordinate;" +
			  "varying highp vec2 leftTextureCoordinate;" +
			  "varying highp vec2 rightTextureCoordinate;" +
			  "varying highp vec2 topTextureCoordinate;" +
			  "varying highp vec2 bottomTextureCoordinate;" +
			  "varying float centerMultiplier;" +
			  "varying float edgeMultiplier;" +
		      "void main() {" +
		      "vAlpha = uAlpha;" +
		      "gl_Position = uMVPMatrix * aPosition;" +
              "mediump vec2 widthStep = vec2(imageWidthFactor, 0.0);" +
              "mediump vec2 heightStep = vec2(0.0, imageHeightFactor);" +
              "textureCoordinate       = (uTexMatrix * aTextureCoord).xy;" +
              "leftTextureCoordinate   = textureCoordinate - widthStep;" +
              "rightTextureCoordinate  = textureCoordinate + widthStep;" +
              "topTextureCoordinate    = textureCoordinate + heightStep;" +
              "bottomTextureCoordinate = textureCoordinate - heightStep;" +
              "centerMultiplier = 1.0 + 4.0 * sharpness;" +
              "edgeMultiplier = sharpness;" +
		      "}";
	
	/**
	 * Output is centre*(1+4s) minus s times the sum of the four neighbours. With s = 1, five
	 * samples of 0.5 give 2.5 - 2.0 = 0.5, which is unchanged. A centre of 0.6 among neighbours of
	 * 0.5 gives 3.0 - 2.0 = 1.0, which raises local contrast. The #extension line ends in \n
	 * because a preprocessor directive needs a line of its own.
	 */
	private static final String FRAGMENT_SHADER = "" +
	     "#extension GL_OES_EGL_image_external : require\n" +
	     "precision highp float;" +
		 "varying float vAlpha;" +
		 "uniform samplerExternalOES sTexture;" +
		 "varying highp vec2 textureCoordinate;" +
		 "varying highp vec2 leftTextureCoordinate;" +
		 "varying highp vec2 rightTextureCoordinate;" +
		 "varying highp vec2 topTextureCoordinate;" +
		 "varying highp vec2 bottomTextureCoordinate;" +
		 "varying float centerMultiplier;" +
		 "varying float edgeMultiplier;" +
		 "void main() {" +
		 "mediump vec3 textureColor       = texture2D(sTexture, textureCoordinate).rgb;" +
         "mediump vec3 leftTextureColor   = texture2D(sTexture, leftTextureCoordinate).rgb;" +
		 "mediump vec3 rightTextureColor  = texture2D(sTexture, rightTextureCoordinate).rgb;" +
		 "mediump vec3 topTextureColor    = texture2D(sTexture, topTextureCoordinate).rgb;" +
		 "mediump vec3 bottomTextureColor = texture2D(sTexture, bottomTextureCoordinate).rgb;" +
		 "gl_FragColor = vec4((textureColor * centerMultiplier - " +
		                          "(leftTextureColor * edgeMultiplier + rightTextureColor * edgeMultiplier + topTextureColor * edgeMultiplier + bottomTextureColor * edgeMultiplier)), " +
		                          "texture2D(sTexture, bottomTextureCoordinate).w);" +
		 "gl_FragColor.a = vAlpha ;" +
		 "}";
	
	/**
	 * The kernel is KLEN by KLEN, so kernel holds 9 weights and texOffsets holds 9 (x, y) pairs.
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
	 * Compiles and links the shaders, so it needs a current GL context. A program id of 0 means
	 * creation failed; it is raised here as a RuntimeException instead of surfacing later at draw
	 * time.
	 */
	public SharpenFilter()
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

		// The convolution uniforms are looked up only when the program exposes uKernel. Otherwise
		// all three locations are held at -1 so that drawTexture skips uploading them.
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

			setKernel(new float[] {}, 0f);
			
			setTexelSize(256,256);
		}
		
	}

	/**
	 * Deletes the program in the current context and sets the id to -1, so drawTexture must not
	 * run after this.
	 */
	@Override
	public void release()
	{
		AVerLog.d( "deleting program " + program );
		GLES20.glDeleteProgram(program);
		program = -1;
	}
	
	/**
	 * Requires exactly KERNEL_SIZE values and otherwise throws IllegalArgumentException. The
	 * values are copied into the owned kernel array, so the caller may reuse its own array;
	 * colorAdj is uploaded together with them.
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
	 * Builds the 3x3 grid of offsets one texel apart, row by row from (-1/w, -1/h) to (1/w, 1/h).
	 * For w = h = 256 each step is 0.00390625. A w or h of 0 gives infinite offsets rather than an
	 * exception, because the division is in floats.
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
	 * Draws tex_id over the whole viewport, and tex_matrix, at least 16 floats, transforms each
	 * texture coordinate. The MVP stays the identity because the quad already spans clip space. At
	 * the end it unbinds the texture, disables both arrays and clears the program.
	 */
	@Override
	public void drawTexture( final int tex_id ,float[] tex_matrix )
	{
		GlUtil.checkGlError("draw start");

		GLES20.glUseProgram(program);
		GlUtil.checkGlError("glUseProgram");


		// Set the texture.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// sTexture is never assigned a unit, so it reads unit 0, which is why the texture is bound
		// on GL_TEXTURE0.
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
					2*4, // stride
					textureBuffer);
		GlUtil.checkGlError("glVertexAttribPointer");

		// Populate the convolution kernel, if present.
		if (kernelLocation >= 0)
		{
			GLES20.glUniform1fv(kernelLocation, KERNEL_SIZE, kernel, 0);
			GLES20.glUniform2fv(texOffsetLocation, KERNEL_SIZE, texOffsets, 0);
			GLES20.glUniform1f(colorAdjustLocation, colorAdjust);
		}

		// The neighbour step is passed as fixed texture-space fractions, independent of
		// setTexelSize and resize. Sharpness is fixed at 1, which gives the weights 5 and 1. These
		// locations are looked up by name on every draw.
		GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "imageWidthFactor"), 0.00052083336f);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "imageHeightFactor"), 0.0009259259f);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "sharpness"), 1f);
		
		// uAlpha passes through the vertex shader as vAlpha and replaces the sampled alpha.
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
	 * Only stores the value for the next drawTexture and makes no GL call.
	 */
	@Override
	protected void setAlpha(float alpha)
	{
		this.alpha = alpha;
	}


	/**
	 * Drawing here goes through drawTexture; draw and resize do nothing.
	 */
	@Override
	protected void draw(){}


	@Override
	protected void resize(int w, int h){}


}
