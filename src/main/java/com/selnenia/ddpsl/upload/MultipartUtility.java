package com.selnenia.ddpsl.upload;

import com.selnenia.ddgmobilesdk.DgFileInputStream;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends a multipart/form-data POST: form fields, and files that are decrypted as they are sent.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        boundary = "----" + System.currentTimeMillis();
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        outputStream = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED).append(value).append(LINE_FEED);
        writer.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        String type = URLConnection.guessContentTypeFromName(fileName);
        writer.append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.flush();
        InputStream inputStream = new DgFileInputStream(uploadFile);
        try {
            IOUtils.copy(inputStream, outputStream);
            outputStream.flush();
        } finally {
            inputStream.close();
        }
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Ends the request and returns the server's response body.
     *
     * @throws IOException when the server answers with a status other than 200 OK
     */
    public String finish() throws IOException {
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        writer.close();
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Server returned non-OK status: " + status);
        }
        StringBuilder response = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line).append('\n');
            }
        } finally {
            reader.close();
            connection.disconnect();
        }
        return response.toString();
    }
}
