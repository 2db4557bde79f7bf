package de.elnerio.mjpegreceiver;

import static org.lwjgl.opengl.GL11.GL_TRUE;
import static org.lwjgl.opengl.GL20.*;

import java.nio.FloatBuffer;

/**
 * Wraps a GL program built from an optional vertex and an optional fragment source. The
 * constructor compiles and attaches each given stage, then links. On any compile or link failure
 * it frees whatever it created and throws with the driver's info log. bound enforces paired bind
 * and unbind calls and that uniforms are set only while bound. release zeroes each handle, so
 * calling it again does nothing, and a later bind throws.
 */
public final class GLShader {
	private int program;
	private int vertexShader;
	private int fragmentShader;
	private boolean bound;

	public GLShader(CharSequence vertexShaderSrc, CharSequence fragmentShaderSrc) throws ShaderException {
		// At least one stage is required.
		if (vertexShaderSrc == null && fragmentShaderSrc == null)
			throw new IllegalArgumentException("no source specified");
		program = glCreateProgram();
		try {
			if (vertexShaderSrc != null) {
				vertexShader = compileShader(GL_VERTEX_SHADER, vertexShaderSrc);
				glAttachShader(program, vertexShader);
			}
			if (fragmentShaderSrc != null) {
				fragmentShader = compileShader(GL_FRAGMENT_SHADER, fragmentShaderSrc);
				glAttachShader(program, fragmentShader);
			}
			glLinkProgram(program);
			if (glGetProgram(program, GL_LINK_STATUS) != GL_TRUE) {
				int infoLogLength = glGetProgram(program, GL_INFO_LOG_LENGTH);
				String infoLog = glGetProgramInfoLog(program, infoLogLength);
				throw new ShaderException(infoLog);
			}
		} catch (ShaderException ex) {
			// Frees the program and any shader already compiled. A shader that failed to compile
			// was deleted in compileShader and never stored.
			release();
			throw ex;
		}
	}

	public void release() {
		if (vertexShader != 0) {
			glDeleteShader(vertexShader);
			vertexShader = 0;
		}
		if (fragmentShader != 0) {
			glDeleteShader(fragmentShader);
			fragmentShader = 0;
		}
		if (program != 0) {
			glDeleteProgram(program);
			program = 0;
		}
	}

	public void bind() {
		ensureValid();
		// Tracks only this instance's binding, not which program GL actually has in use.
		if (bound) throw new IllegalStateException("already bound");
		glUseProgram(program);
		bound = true;
	}

	public void unbind() {
		ensureBound();
		glUseProgram(0);
		bound = false;
	}

	public boolean uniform1i(String name, int value) {
		ensureBound();
		int location = glGetUniformLocation(program, name);
		// A name that is not an active uniform gives location -1, and the method returns false.
		if (location >= 0) {
			glUniform1i(location, value);
			return true;
		}
		return false;
	}

	public boolean uniformMatrix3(String name, FloatBuffer fb) {
		ensureBound();
		int location = glGetUniformLocation(program, name);
		if (location >= 0) {
			// false means no transpose, so fb must be in column-major order.
			glUniformMatrix3(location, false, fb);
			return true;
		}
		return false;
	}

	private int compileShader(int type, CharSequence src) throws ShaderException {
		int shader = glCreateShader(type);
		glShaderSource(shader, src);
		glCompileShader(shader);
		// The failed shader is deleted before throwing, since the caller never receives its
		// handle.
		if (glGetShader(shader, GL_COMPILE_STATUS) != GL_TRUE) {
			int infoLogLen = glGetShader(shader, GL_INFO_LOG_LENGTH);
			String infoLog = glGetShaderInfoLog(shader, infoLogLen);
			glDeleteShader(shader);
			throw new ShaderException(infoLog);
		}
		return shader;
	}

	private void ensureValid() {
		if (program == 0)
			throw new IllegalStateException("Already released");
	}

	private void ensureBound() throws IllegalStateException {
		if (!bound) throw new IllegalStateException("not bound");
	}

	public static class ShaderException extends Exception {
		public ShaderException(String message) {
			super(message);
		}
	}
}
