/*
 * Stand-in for the GPU (renderer) under Robolectric: a shadow of libGDX's AndroidGraphics that
 * skips the EGL checks and hands libGDX a GL20 that draws nothing. Queries answer as a working
 * driver would (shaders compile and link, framebuffers are complete, objects get fresh ids); every
 * other call answers 0, false, "" or null. Part of the start command's harness, not of the game.
 */
package ru.nortarex.david.cgs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AndroidGraphics.class)
public class ShadowAndroidGraphics {

  private static int lastId;

  /** One object answering both GL20 (for libGDX) and GL10 (the surface callbacks' argument). */
  public static final Object NO_OP_GL = Proxy.newProxyInstance(GL20.class.getClassLoader(),
      new Class<?>[] {GL20.class, GL10.class}, (proxy, method, args) -> {
        String name = method.getName();
        Class<?> type = method.getReturnType();
        if ((name.startsWith("glCreate") || name.startsWith("glGen")) && type == int.class) return ++lastId;
        if (name.startsWith("glGen") && args.length == 2 && args[1] instanceof IntBuffer) {
          IntBuffer ids = (IntBuffer) args[1];
          for (int i = 0; i < (Integer) args[0]; i++) ids.put(ids.position() + i, ++lastId);
          return null;
        }
        if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv"))
            && ((Integer) args[1] == GL20.GL_COMPILE_STATUS || (Integer) args[1] == GL20.GL_LINK_STATUS)) {
          ((IntBuffer) args[2]).put(0, 1);
          return null;
        }
        if (name.equals("glGetIntegerv") && (Integer) args[0] == GL20.GL_MAX_TEXTURE_SIZE) {
          ((IntBuffer) args[1]).put(0, 4096);
          return null;
        }
        if (name.equals("glCheckFramebufferStatus")) return GL20.GL_FRAMEBUFFER_COMPLETE;
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == long.class) return 0L;
        if (type == String.class) return "";
        return null;
      });

  @RealObject private AndroidGraphics real;

  @Implementation
  protected boolean checkGL20() {
    return true;
  }

  @Implementation
  protected void setupGL(GL10 gl) {
    install();
  }

  @Implementation
  protected void onSurfaceCreated(GL10 gl, EGLConfig config) {
    install();
  }

  private void install() {
    real.setGL20((GL20) NO_OP_GL);
    Gdx.gl = Gdx.gl20 = (GL20) NO_OP_GL;
  }
}
