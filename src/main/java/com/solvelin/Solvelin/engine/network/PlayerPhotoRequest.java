/*
 * Downloads a player's image from the URL held by the PlayerSeason and keeps the raw bytes for
 * getImage, which stays null until a response is parsed.
 */
package com.solvelin.Solvelin.engine.network;

import com.solvelin.Solvelin.model.PlayerSeason;
import com.solvelin.Solvelin.util.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PlayerPhotoRequest extends NetworkRequest {

    private final String requestUrl;
    private byte[] image;

    public PlayerPhotoRequest(PlayerSeason playerSeason) {
        super();
        this.requestUrl = playerSeason.getImageUrl();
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
        return requestUrl;
    }

    @Override
    public void parseRequest(InputStream inputStream, int statusCode) throws IOException {

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] bytes = new byte[1024];
        int readBytes;
        try {
            // Reads up to 1 KB at a time until no more data comes; a 2500-byte image takes reads
            // of 1024, 1024 and 452 bytes.
            while ((readBytes = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, readBytes);
            }
        } finally {
            // Closing a ByteArrayOutputStream keeps its contents, so toByteArray still works
            // afterwards.
            IOUtil.closeSilently(outputStream);
        }

        image = outputStream.toByteArray();
    }

    public byte[] getImage() {
        return image;
    }

}
