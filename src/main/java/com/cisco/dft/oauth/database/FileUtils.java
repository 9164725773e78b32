/*
 * Persists one cookie string to a fixed file in the root of external storage, Base64-encoded, and
 * reads it back. storeCookie overwrites the whole file, and readCookie decodes whatever it finds.
 * DataHelper uses the pair to share the cookie when single sign-on is enabled; the context passed
 * to the constructor is not kept.
 */
package com.cisco.dft.oauth.database;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class FileUtils{

	private String mFileName = "";

	public FileUtils(Context ctx) {
		mFileName = "ciscodft.txt";
	}

	private File getPath() {
		return Environment.getExternalStorageDirectory();
	}

	boolean delete() {
		final File myFile = new File(getPath(), mFileName);
		return myFile.delete();
	}

	/**
	 * Stores cookie in Base64 encoded format.
	 * 
	 * @param response
	 */
	void storeCookie(String response) {
		try {
			final File myFile = new File(getPath(), mFileName);

			// Text is encoded with the platform default charset, and readCookie decodes with the
			// same default.
			final String data = Base64.encodeToString(response.getBytes(),
					Base64.DEFAULT);
			myFile.createNewFile();
			// Opening without append mode truncates the file, so only the latest cookie is kept.
			final FileOutputStream fileoutputStream = new FileOutputStream(
					myFile);// Output stream

			final OutputStreamWriter myOutWriter = new OutputStreamWriter(
					fileoutputStream);
			myOutWriter.append(data);

			myOutWriter.close();

			fileoutputStream.close();
		} catch (Exception e) {
			System.out.println(" Error is" + e.toString());
		}
	}

	/**
	 * Read the file and decode the cookie from Base64 format.
	 * 
	 * @return
	 */
	String readCookie() {
		final File myFile = new File(Environment.getExternalStorageDirectory(),
				mFileName);
		StringBuffer text = new StringBuffer();
		try {
			// Reads one byte at a time into a char. A missing or unreadable file leaves the text
			// empty and the error is ignored, so decoding proceeds on whatever was read.
			final FileInputStream fileInputStream = new FileInputStream(myFile);
			int i = 0;
			while ((i = fileInputStream.read()) != -1) {
				text.append((char) i);
			}
			fileInputStream.close();
		} catch (Exception e) {
		}
		// Decode
		final byte[] valueDecoded = Base64.decode(text.toString(),
				Base64.DEFAULT);

		return new String(valueDecoded);
	}
}
