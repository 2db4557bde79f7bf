/*
 * Finds OpenCL devices that can share objects with OpenGL and, for a chosen one, builds a context
 * tied to the current LWJGL display together with the idct program. enumerate prints each
 * platform's and device's properties and returns one unbuilt instance per device whose platform
 * and device both list a GL sharing extension. init then loads idct.cl from this class's
 * resources, compiles it and keeps context and program only when both the build call and the build
 * status report success; until then the getters return null. release frees both, after which init
 * can run again.
 */
package de.elnerio.mjpegreceiver.opencl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.opencl.CL;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CLContext;
import org.lwjgl.opencl.CLDevice;
import org.lwjgl.opencl.CLPlatform;
import org.lwjgl.opencl.CLProgram;
import org.lwjgl.opencl.OpenCLException;
import org.lwjgl.opencl.Util;
import org.lwjgl.opengl.Display;

public class IDCTOpenCL
{
	private final CLPlatform platform;
	private final CLDevice device;
	/**
	 * Null until init succeeds; hasOpenCL and init's early return test it.
	 */
	private CLProgram program;
	private CLContext context;

	/**
	 * Private, so instances come only from enumerate.
	 */
	private IDCTOpenCL(CLPlatform platform, CLDevice device)
	{
		super();
		this.platform = platform;
		this.device = device;
	}

	public static ArrayList<IDCTOpenCL> enumerate()
	{
		ArrayList<IDCTOpenCL> result = new ArrayList<IDCTOpenCL>();
		try{
			// CL.create loads the native OpenCL library; if it throws, the stack trace is printed
			// and the list as built so far is returned, which is empty.
			CL.create();

			List<CLPlatform> platforms = CLPlatform.getPlatforms();
			for(CLPlatform platform : platforms){
				System.out.println("===");
				System.out.println(platform.getInfoString(CL10.CL_PLATFORM_NAME));
				System.out.println(platform.getInfoString(CL10.CL_PLATFORM_VENDOR));
				System.out.println(platform.getInfoString(CL10.CL_PLATFORM_VERSION));
				System.out.println(platform.getInfoString(CL10.CL_PLATFORM_PROFILE));
				System.out.println(platform.getInfoString(CL10.CL_PLATFORM_EXTENSIONS));

				// Extension strings are space separated; set lookup avoids matching inside longer
				// extension names.
				HashSet<String> platformExtensions = parseExtensions(platform.getInfoString(CL10.CL_PLATFORM_EXTENSIONS));
				boolean platformSupportsGLsharing =
					platformExtensions.contains("cl_khr_gl_sharing") ||
					platformExtensions.contains("cl_APPLE_gl_sharing");
				if(!platformSupportsGLsharing){
					System.out.println("  => Platform doesn't support OpenGl sharing - skipping");
					continue;
				}

				// first only controls the "---" separator between devices of one platform.
				boolean first = true;

				List<CLDevice> devices = platform.getDevices(CL10.CL_DEVICE_TYPE_ALL);
				for(CLDevice device : devices){
					if(!first){
						System.out.println("  ---");
					}

					System.out.println("  Name:           " + device.getInfoString(CL10.CL_DEVICE_NAME));
					System.out.println("  Available:      " + device.getInfoBoolean(CL10.CL_DEVICE_AVAILABLE));
					System.out.println("  Little Endian:  " + device.getInfoBoolean(CL10.CL_DEVICE_ENDIAN_LITTLE));
					System.out.println("  Max Clock Freq: " + device.getInfoInt(CL10.CL_DEVICE_MAX_CLOCK_FREQUENCY) + " MHz");
					System.out.println("  Max Comp Units: " + device.getInfoInt(CL10.CL_DEVICE_MAX_COMPUTE_UNITS));
					System.out.println("  Max Const Size: " + device.getInfoLong(CL10.CL_DEVICE_MAX_CONSTANT_BUFFER_SIZE)/1024 + " KB");
					System.out.println("  GMem Cache Line:" + device.getInfoInt(CL10.CL_DEVICE_GLOBAL_MEM_CACHELINE_SIZE));
					System.out.println("  GMem Cache Size:" + device.getInfoLong(CL10.CL_DEVICE_GLOBAL_MEM_CACHE_SIZE));
					System.out.println("  Global mem size:" + device.getInfoSize(CL10.CL_DEVICE_GLOBAL_MEM_SIZE)/(1024*1024) + " MB");
					System.out.println("  Mem base align: " + device.getInfoInt(CL10.CL_DEVICE_MEM_BASE_ADDR_ALIGN));
					System.out.println("  Pref float vec: " + device.getInfoInt(CL10.CL_DEVICE_PREFERRED_VECTOR_WIDTH_FLOAT));
					System.out.println("  Profiling res:  " + device.getInfoSize(CL10.CL_DEVICE_PROFILING_TIMER_RESOLUTION) + " ns");
					System.out.println("  Type:           " + device.getInfoInt(CL10.CL_DEVICE_TYPE));
					System.out.println("  Extensions:     " + device.getInfoString(CL10.CL_DEVICE_EXTENSIONS));

					// Cleared before the sharing check, so a skipped device still puts a separator
					// before the next one.
					first = false;

					// Check if Device support the GL sharing
					HashSet<String> deviceExtensions = parseExtensions(device.getInfoString(CL10.CL_DEVICE_EXTENSIONS));
					boolean deviceSupportsGLsharing =
						deviceExtensions.contains("cl_khr_gl_sharing") ||
						deviceExtensions.contains("cl_APPLE_gl_sharing");
					if(!deviceSupportsGLsharing){
						System.out.println("  => Device doesn't support OpenGl sharing - skipping");
						continue;
					}

					result.add(new IDCTOpenCL(platform, device));
				}
			}
		}catch(LWJGLException ex){
			ex.printStackTrace();
		}

		return result;
	}

	public boolean init()
	{
		// Once a build has succeeded, later calls return at once; a failed init leaves program
		// null, so the next call retries in full.
		if(program != null) return true;

		String source;
		try {
			// A resource that cannot be read makes init return false without printing anything.
			source = readSource(IDCTOpenCL.class.getResource("idct.cl"));
		}catch(IOException ex){
			return false;
		}

		// Only slot 0 is read, holding the error code of the last create call.
		IntBuffer retCode = BufferUtils.createIntBuffer(16);

		System.out.println();
		System.out.println("Trying to use platform '" + platform.getInfoString(CL10.CL_PLATFORM_NAME) + "' with device '" + device.getInfoString(CL10.CL_DEVICE_NAME) + "'");

		CLContext ctx = null;
		CLProgram pgm = null;

		boolean success = false;

		try{
			// Passing Display.getDrawable() ties the context to the current OpenGL drawable, which
			// is what lets work buffers wrap GL pixel buffers.
			ctx = CLContext.create(platform, Collections.singletonList(device), null, Display.getDrawable(), retCode);
			// checkCLError throws OpenCLException for a non-success code, caught below.
			Util.checkCLError(retCode.get(0));

			pgm = CL10.clCreateProgramWithSource(ctx, source, retCode);
			Util.checkCLError(retCode.get(0));

			System.out.println("Compiling kernel:");
			// Build failure comes back as a return code rather than an exception, so the code and
			// the build status are both checked below.
			int error = CL10.clBuildProgram(pgm, device, "-cl-no-signed-zeros -cl-mad-enable -cl-finite-math-only", null);
			String info = pgm.getBuildInfoString(device, CL10.CL_PROGRAM_BUILD_LOG);
			int status = pgm.getBuildInfoInt(device, CL10.CL_PROGRAM_BUILD_STATUS);
			System.out.println("  result = " + errorToString(error));
			System.out.println("  status = " + compileStatusToString(status));
			if(info != null){
				info = info.trim();
				if(!info.isEmpty()){
					System.out.println("  info   = " + info);
				}
			}

			// On success ownership moves to the fields and the locals are cleared, so the finally
			// block frees ctx and pgm only on failure paths.
			if(error == CL10.CL_SUCCESS && status == CL10.CL_BUILD_SUCCESS){
				success = true;
				context = ctx;
				program = pgm;
				ctx = null;
				pgm = null;
			}

		}catch(LWJGLException ex){
			ex.printStackTrace();
		}catch(OpenCLException ex){
			ex.printStackTrace();
		}finally{
			if(pgm != null){
				CL10.clReleaseProgram(pgm);
			}
			if(ctx != null){
				CL10.clReleaseContext(ctx);
			}
		}

		return success;
	}

	public boolean hasOpenCL()
	{
		return program != null;
	}

	public CLPlatform getPlatform()
	{
		return platform;
	}

	public CLDevice getDevice()
	{
		return device;
	}

	public CLContext getContext()
	{
		return context;
	}

	public CLProgram getProgram()
	{
		return program;
	}

	public String getPlatformName()
	{
		return safeTrim(platform.getInfoString(CL10.CL_PLATFORM_NAME));
	}

	public String getDeviceName()
	{
		return safeTrim(device.getInfoString(CL10.CL_DEVICE_NAME));
	}

	/**
	 * Fields are nulled after freeing, so repeat calls do nothing and hasOpenCL turns false.
	 */
	public void release()
	{
		if(program != null){
			CL10.clReleaseProgram(program);
			program = null;
		}
		if(context != null){
			CL10.clReleaseContext(context);
			context=null;
		}
	}

	/**
	 * Reads the whole content as UTF-8 into a char array that grows as needed.
	 */
	private static String readSource(URL url) throws IOException{
		InputStream is = url.openStream();
		try {
			char[] buffer = new char[1024];
			int length = 0;

			InputStreamReader isr = new InputStreamReader(is, "UTF8");
			for(;;){
				int read = isr.read(buffer, length, buffer.length-length);
				// read returns -1 at end of stream; the array always has free space, so a request
				// for zero chars does not occur.
				if(read <= 0){
					return new String(buffer, 0, length);
				}else{
					length += read;
					// Doubling once full keeps room for the next read: after 1024 chars the array
					// becomes 2048 and the next read asks for up to 1024 more.
					if(length == buffer.length){
						buffer = Arrays.copyOf(buffer, length*2);
					}
				}
			}
		}finally{
			// The stream is closed on both the return and the exception path.
			is.close();
		}
	}

	/**
	 * Null input gives an empty set, so missing extension info counts as no GL sharing.
	 */
	private static HashSet<String> parseExtensions(String extensions)
	{
		HashSet<String> result = new HashSet<String>();
		if(extensions != null){
			StringTokenizer tokenizer = new StringTokenizer(extensions);
			while(tokenizer.hasMoreTokens()){
				String ext = tokenizer.nextToken();
				result.add(ext);
			}
		}
		return result;
	}

	private static String compileStatusToString(int status)
	{
		switch(status){
			case CL10.CL_BUILD_SUCCESS: return "SUCCESS";
			case CL10.CL_BUILD_ERROR: return "ERROR";
			case CL10.CL_BUILD_IN_PROGRESS: return "IN_PROGRESS";
			case CL10.CL_BUILD_NONE: return "NONE";

			case CL10.CL_BUILD_PROGRAM_FAILURE:
				return "PROGRAM_FAILURE";

			default:
				return "Unknown " + status;
		}
	}

	/**
	 * Any code not listed shows as "Unknown" followed by the number.
	 */
	private static String errorToString(int error)
	{
		switch(error){
			case CL10.CL_SUCCESS: return "SUCCESS";

			case CL10.CL_BUILD_PROGRAM_FAILURE:
				return "PROGRAM_FAILURE";

			case CL10.CL_COMPILER_NOT_AVAILABLE:
				return "COMPILER_NOT_AVAILABLE";

			case CL10.CL_OUT_OF_HOST_MEMORY:
				return "OUT_OF_HOST_MEMORY";

			case CL10.CL_INVALID_DEVICE:
				return "INVALID_DEVICE";

			case CL10.CL_INVALID_BUILD_OPTIONS:
				return "INVALID_BUILD_OPTIONS";

			case CL10.CL_INVALID_VALUE:
				return "INVALID_VALUE";

			case CL10.CL_INVALID_PROGRAM:
				return "INVALID_PROGRAM";

			default:
				return "Unknown " + error;
		}
	}

	/**
	 * Null becomes an empty string, so the name getters never return null.
	 */
	private static String safeTrim(String str)
	{
		if(str == null) return "";
		return str.trim();
	}


}
