/*
 * Stand-in for the AWS Kinesis Firehose recorder (aws-android-sdk-kinesis), which is not served
 * here. Only what the SDK calls: records are kept as files under the given directory, one folder
 * per delivery stream, and submitAllRecords sends them as a PutRecordBatch-like JSON POST per
 * stream to the system property "torromex.firehose.url" (the stand-in server's "firehose" path).
 * Region and credentials are taken and not used.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicLong;

public class KinesisFirehoseRecorder {
    private static final AtomicLong COUNTER = new AtomicLong();
    private final File folder;

    public KinesisFirehoseRecorder(File directory, Regions region, AWSCredentialsProvider provider) {
        folder = new File(directory, "kinesis_firehose_records");
    }

    /** Keeps one record for the stream; it stays until a submit has it accepted. */
    public void saveRecord(byte[] data, String streamName) {
        File streamFolder = new File(folder, streamName);
        streamFolder.mkdirs();
        String name = String.format("%013d-%09d", System.currentTimeMillis(), COUNTER.incrementAndGet());
        try {
            Files.write(new File(streamFolder, name).toPath(), data);
        } catch (IOException e) {
            throw new AmazonClientException("Could not save record", e);
        }
    }

    /** Sends every kept record, one request per stream, and deletes the accepted ones. */
    public void submitAllRecords() {
        File[] streams = folder.listFiles();
        if (streams == null)
            return;
        for (File stream : streams) {
            File[] files = stream.listFiles();
            if (files == null || files.length == 0)
                continue;
            Arrays.sort(files);
            try {
                JsonArray records = new JsonArray();
                for (File file : files) {
                    JsonObject record = new JsonObject();
                    record.addProperty("Data", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
                    records.add(record);
                }
                JsonObject batch = new JsonObject();
                batch.addProperty("DeliveryStreamName", stream.getName());
                batch.add("Records", records);

                JsonArray responses = JsonParser.parseString(post(batch.toString()))
                        .getAsJsonObject().getAsJsonArray("RequestResponses");
                for (int i = 0; i < files.length && i < responses.size(); i++) {
                    if (!responses.get(i).getAsJsonObject().has("ErrorCode"))
                        files[i].delete();
                }
            } catch (IOException | RuntimeException e) {
                throw new AmazonClientException("Could not submit records of " + stream.getName(), e);
            }
        }
    }

    private static String post(String json) throws IOException {
        URL url = new URL(System.getProperty("torromex.firehose.url", "YOUR_FIREHOSE_ENDPOINT"));
        // Requests here go out unsigned and ignore the region. The real recorder signs each
        // PutRecordBatch with the given credentials and sends it to the Firehose endpoint of that
        // region.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            if (connection.getResponseCode() != 200)
                throw new IOException("Firehose answered " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return bytes.toString(StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
