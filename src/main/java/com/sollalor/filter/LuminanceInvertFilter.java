package com.sollalor.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.android.grafika.gles.GlUtil;
import com.sollalor.util.AVerLog;

import java.nio.FloatBuffer;

/**
 * Draws an external OES texture as a full-viewport grey image of its inverted colour, with alpha
 * taken from setAlpha. The luminance weights sum to 1.0, so white becomes 0.0 (black) and black
 * becomes 1.0 (white).
 */
public class LuminanceInvertFilter extends GlFilter {

   /**
    * Triangle-strip order: bottom-left, bottom-right, top-left, top-right, two floats (8 bytes)
    * per vertex. These are already clip-space coordinates, and drawTexture passes an identity MVP
    * matrix, so the quad fills the viewport.
    */
   private static final float[] QUAD_VERTICES = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f,};
   /**
    * Pairs one to one with QUAD_VERTICES. The shader transforms them by texMatrix before sampling.
    */
   private static final float[] QUAD_TEX_COORDS = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f,};

   private FloatBuffer vertexBuffer;
   private FloatBuffer textureBuffer;
   /**
    * Sent to GL only when the program exposes uKernel.
    */
   private float[] kernel = new float[3 * 3];
   private float colorAdjust;
   private float alpha = 1f;
   private float[] texelOffsets;

   /**
    * Must match the samplerExternalOES in the fragment shader.
    */
   private int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

   private int programHandle;
   private int aPositionLoc;
   private int aTextureCoordLoc;
   private int uMVPMatrixLoc;
   private int uTexMatrixLoc;
   private int uKernelLoc;
   private int uTexOffsetLoc;
   private int uColorAdjustLoc;
   private int uAlphaLoc;

   private static final String VERTEX_SHADER =
         "uniform mat4 uMVPMatrix;\n" +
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

   // Inverts the colour, then outputs its luminance as grey with the given alpha.
   private static final String FRAGMENT_SHADER =
         "#extension GL_OES_EGL_image_external : require\n" +
               "precision mediump float;" +
               "varying float vAlpha;" +
               "varying vec2 vTextureCoord;" +
               "uniform samplerExternalOES sTexture;" +
               "const highp vec3 weight = vec3(0.2125, 0.7154, 0.0721);" +
               "void main() {" +
               "lowp vec4 color = texture2D(sTexture, vTextureCoord);" +
               "color = vec4((1.0 - color.rgb), color.w);" +
               "float luminance = dot(color.rgb, weight);" +
               "gl_FragColor = vec4(vec3(luminance), 1.0);" +
               "gl_FragColor.a = vAlpha ;" +
               "}";

   /**
    * Compiles the program, so it must run on a thread with a current GL context. It throws if
    * compiling or linking fails.
    */
   public LuminanceInvertFilter() {
      vertexBuffer = GlUtil.createFloatBuffer(QUAD_VERTICES);
      textureBuffer = GlUtil.createFloatBuffer(QUAD_TEX_COORDS);

      programHandle = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
      if (programHandle == 0) {
         throw new RuntimeException("Unable to create program");
      }

      // Each looked-up name must be used by the shaders. A compiler may drop unused inputs, and
      // checkLocation then sees a negative location.
      aPositionLoc = GLES20.glGetAttribLocation(programHandle, "aPosition");
      GlUtil.checkLocation(aPositionLoc, "aPosition");
      aTextureCoordLoc = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
      GlUtil.checkLocation(aTextureCoordLoc, "aTextureCoord");

      uMVPMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
      GlUtil.checkLocation(uMVPMatrixLoc, "uMVPMatrix");
      uTexMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uTexMatrix");
      GlUtil.checkLocation(uTexMatrixLoc, "uTexMatrix");
      uAlphaLoc = GLES20.glGetUniformLocation(programHandle, "uAlpha");
      GlUtil.checkLocation(uAlphaLoc, "uAlpha");
      uKernelLoc = GLES20.glGetUniformLocation(programHandle, "uKernel");
      // Kernel uniforms are optional. Without uKernel, all three locations stay -1 and drawTexture
      // skips uploading them. With uKernel, uTexOffset and uColorAdjust must also be present.
      if (uKernelLoc < 0) {
         // no kernel in this one
         uKernelLoc = -1;
         uTexOffsetLoc = -1;
         uColorAdjustLoc = -1;
      } else {
         // has kernel, must also have tex offset and color adj
         uTexOffsetLoc = GLES20.glGetUniformLocation(programHandle, "uTexOffset");
         GlUtil.checkLocation(uTexOffsetLoc, "uTexOffset");
         uColorAdjustLoc = GLES20.glGetUniformLocation(programHandle, "uColorAdjust");
         GlUtil.checkLocation(uColorAdjustLoc, "uColorAdjust");

         // initialize default values
         setKernel(new float[]{0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f}, 0f);
         // Default offsets are 1/256 = 0.00390625 until the real texture size is set.
         setTexelSize(256, 256);

      }
   }

   /**
    * Discards all resources held by this class, notably the compiled GLSL program.  Call this
    * before discarding the object reference.
    */
   @Override
   public void release() {
      AVerLog.d("deleting program " + programHandle);
      // Call on the GL thread that created the program.
      GLES20.glDeleteProgram(programHandle);
      programHandle = -1;
   }

   /**
    * Sets the size of the texture.  This is used to find adjacent texels when filtering.
    */
   public void setTexelSize(int width, int height) {
      // Offsets are in normalized texture coordinates, e.g. width 1920 gives rw ≈ 0.00052. A zero
      // size yields Infinity, not an exception.
      float rw = 1.0f / width;
      float rh = 1.0f / height;

      // Nine (x, y) pairs, row by row from the top-left neighbour, in the same order as the kernel
      // weights. This gives 18 floats for glUniform2fv with count 9.
      texelOffsets = new float[]{
            -rw, -rh, 0f, -rh, rw, -rh,
            -rw, 0f, 0f, 0f, rw, 0f,
            -rw, rh, 0f, rh, rw, rh
      };
   }

   @Override
   protected void setAlpha(float alpha) {
      // Written to gl_FragColor.a on every draw, whatever the texture's own alpha is.
      this.alpha = alpha;
   }

   /**
    * Configures the convolution filter values. This only has an effect for programs that use the
    * uKernel and uTexOffset uniforms.
    *
    * @param values     Normalized filter values; must be 9 elements.
    * @param colorAdj   The value to add to the color (x + colorAdj).
    */
   public void setKernel(float[] values, float colorAdj) {
      if (values.length != 3 * 3) {
         throw new IllegalArgumentException("Kernel size is " + values.length +
               " vs. " + (3 * 3));
      }
      // Copied, so later changes to the caller's array don't affect the stored kernel.
      System.arraycopy(values, 0, kernel, 0, 3 * 3);
      colorAdjust = colorAdj;
   }

   /**
    * This filter renders only through drawTexture, so the draw and resize hooks do nothing.
    */
   @Override
   protected void draw() {}

   @Override
   protected void resize(int width, int height) {}

   /**
    * Issues the GL calls to draw the texture.
    *
    * @param texId        Texture name to render from.
    * @param texMatrix    Texture transformation matrix (from SurfaceTexture).
    */
   @Override
   public void drawTexture(int texId, float[] texMatrix) {
      // Surfaces errors left by earlier GL calls so they aren't blamed on this draw.
      GlUtil.checkGlError("draw start");

      // Select the program.
      GLES20.glUseProgram(programHandle);
      GlUtil.checkGlError("glUseProgram");

      // Set the texture.
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      // sTexture is never set, so it keeps its default of unit 0, which is the unit activated just
      // above.
      GLES20.glBindTexture(textureTarget, texId);

      // Copy the model / view / projection matrix over.
      GLES20.glUniformMatrix4fv(uMVPMatrixLoc, 1, false, GlUtil.IDENTITY_MATRIX, 0);
      GlUtil.checkGlError("glUniformMatrix4fv");

      // Copy the texture transformation matrix over.
      GLES20.glUniformMatrix4fv(uTexMatrixLoc, 1, false, texMatrix, 0);
      GlUtil.checkGlError("glUniformMatrix4fv");

      // Enable the "aPosition" vertex attribute.
      GLES20.glEnableVertexAttribArray(aPositionLoc);
      GlUtil.checkGlError("glEnableVertexAttribArray");

      // Connect vertexBuffer to "aPosition".
      GLES20.glVertexAttribPointer(aPositionLoc, 2, GLES20.GL_FLOAT,
            false, 2 * 4, vertexBuffer);
      GlUtil.checkGlError("glVertexAttribPointer");

      // Enable the "aTextureCoord" vertex attribute.
      GLES20.glEnableVertexAttribArray(aTextureCoordLoc);
      GlUtil.checkGlError("glEnableVertexAttribArray");

      // Connect textureBuffer to "aTextureCoord".
      GLES20.glVertexAttribPointer(aTextureCoordLoc, 2, GLES20.GL_FLOAT,
            false, 2 * 4, textureBuffer);
      GlUtil.checkGlError("glVertexAttribPointer");

      // Populate the convolution kernel, if present.
      if (uKernelLoc >= 0) {
         GLES20.glUniform1fv(uKernelLoc, 3 * 3, kernel, 0);
         GLES20.glUniform2fv(uTexOffsetLoc, 3 * 3, texelOffsets, 0);
         GLES20.glUniform1f(uColorAdjustLoc, colorAdjust);
      }

      int uWeightsMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uWeightsMatrix");
      // Upload the "uWeightsMatrix" uniform.
      GLES20.glUniformMatrix3fv(uWeightsMatrixLoc, 1, false, getWeights(), 0);

      // Set alpha.
      GLES20.glUniform1f(uAlphaLoc, alpha);

      // Draw the rect.
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, QUAD_VERTICES.length / 2);
      // Four vertices (8 floats / 2).
      GlUtil.checkGlError("glDrawArrays");

      // Done -- disable vertex arrays, texture, and program.
      GLES20.glDisableVertexAttribArray(aPositionLoc);
      GLES20.glDisableVertexAttribArray(aTextureCoordLoc);
      GLES20.glBindTexture(textureTarget, 0);
      // Restores shared state so the next user of the context starts with no program or texture
      // bound.
      GLES20.glUseProgram(0);
   }

   private float[] getWeights() {
      float srcr1 = (0.3930664f);
      float srcr2 = (0.3491211f);
      float srcr3 = (0.27197266f);

      float srcg1 = (0.76904297f);
      float srcg2 = (0.68603516f);
      float srcg3 = (0.53564453f);

      float srcb1 = (0.18896484f);
      float srcb2 = (0.16796875f);
      float srcb3 = (0.13085938f);


      return new float[]{
            srcr1, srcr2, srcr3,
            srcg1, srcg2, srcg3,
            srcb1, srcb2, srcb3
      };
   }
}
