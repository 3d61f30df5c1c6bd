/*
 * Packs a list of file paths into one ZIP archive at a given path. The constructor only stores the
 * list and the target path, and zip() does all the work: it copies each file through one shared
 * buffer into an entry named after the part of its path after the last slash. When one file fails,
 * the error is logged and the next file is tried instead of aborting the archive.
 */
package com.bribero.android.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Compress {

	private static final int BUFFER = 2048;

	private ArrayList<String> _files;
	private String _zipFile;

	public Compress(ArrayList<String> files, String zipFile) {
		_files = files;
		_zipFile = zipFile;
	}

	public void zip() {
		ZipOutputStream out = null;
		try {
			FileOutputStream dest = new FileOutputStream(_zipFile);
			out = new ZipOutputStream(dest);
			byte data[] = new byte[BUFFER];

			for (int i = 0; i < _files.size(); i++) {
				Logger.v("Compress", "Adding: " + _files.get(i));
				String p = _files.get(i);
				// A path with no slash is used whole, since lastIndexOf gives -1 and the substring
				// then starts at 0; "/sdcard/a/log.txt" becomes the entry "log.txt".
				String filePath = p.substring(p.lastIndexOf("/") + 1);
				Logger.i("Commpress path=" + filePath);
				FileInputStream fi = null;
				try {
					fi = new FileInputStream(_files.get(i));

					ZipEntry entry = new ZipEntry(filePath);
					out.putNextEntry(entry);
					int count;

					// read returns -1 at end of file, so copying stops on any count that is not
					// above zero.
					while ((count = fi.read(data)) > 0) {
						out.write(data, 0, count);
					}
				} catch (Exception e) {
					Logger.e("zip[" + i + "] file error:" + e.toString());
				} finally {
					// The entry is closed whether or not the copy finished, so the next file
					// always starts a fresh entry.
					if (out != null)
						out.closeEntry();
					if (fi != null)
						fi.close();
				}

			}
			out.close();
		} catch (Exception e) {

			e.printStackTrace();

		} finally {
			// Closing again after the close above does nothing; after a failure it frees the file.
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
