package com.peldavo.nplayer.media;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU probe, run before any native library is loaded.
 */
public class CpuFeatures {

	/**
	 * True on an ARMv7 CPU whose VFPv3 unit has only 16 double registers (vfpv3d16 without neon),
	 * which needs the VFPv3-D16 build of the decoder. Any other CPU (arm64, x86) gives false.
	 */
	public static boolean hasVFP3d16() {
		String arch = System.getProperty("os.arch", "");
		if (!arch.startsWith("arm") || arch.contains("64"))
			return false;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("Features")) {
						return line.contains("vfpv3d16") && !line.contains("neon");
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
