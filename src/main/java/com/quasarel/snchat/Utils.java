package com.quasarel.snchat;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Utils {
	/** The whole content of a file, e.g. a cropped photo before it is uploaded. */
	public static byte[] readFile(File file) throws IOException {
		byte[] buf = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(buf);
		} finally {
			in.close();
		}
		return buf;
	}
}
