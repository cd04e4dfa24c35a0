/*
 * Downloads the raw bytes at a given URL with a GET and keeps them in memory for getImage.
 */
package com.solvelin.Solvelin.engine.network;

import com.solvelin.Solvelin.util.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageRequest extends NetworkRequest {
	
	private byte[] image;
	private String url;
	
	public ImageRequest(String url) {
		this.url = url;
	}

	@Override
	byte[] getBody() {
		return null;
	}

	@Override
	String getMethod() {
		return "GET";
	}

	@Override
	String getRequestURL() {
		return url;
	}

	@Override
	public void parseRequest(InputStream sin, int responseCode) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] tmp = new byte[1024];
		int read = -1;
		
		try {
			// Reads in 1024-byte chunks until read returns 0 or -1. The buffer is closed in
			// finally and its contents are then copied out.
			while ((read = sin.read(tmp)) > 0) {
				bos.write(tmp, 0, read);
			}
		} finally {
			IOUtil.closeSilently(bos);
		}
		image = bos.toByteArray();
	}
	
	/**
	 * Null until parseRequest has run.
	 */
	public byte[] getImage() {
		return this.image;
	}
	
	@Override
        public boolean isErrorRecoverable() {
            return true;
        }

}
