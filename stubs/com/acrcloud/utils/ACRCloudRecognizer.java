package com.acrcloud.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for ACRCloud's song recognition client, which is not served here. Recognition happens
 * on a remote server that cannot be rebuilt, so this answers as that server does when it knows no
 * song: the no-match JSON for a file it can read, an error status JSON for one it can't. Only a
 * test may set another answer, through setAnswerForTests.
 */
public class ACRCloudRecognizer {

    static final String NO_RESULT = "{\"status\":{\"msg\":\"No result\",\"code\":1,\"version\":\"1.0\"}}";
    static final String READ_ERROR = "{\"status\":{\"msg\":\"Can not read file\",\"code\":2,\"version\":\"1.0\"}}";

    private static volatile String answerForTests;

    /** The config (host, access_key, access_secret, timeout) only reaches the server, which is absent. */
    public ACRCloudRecognizer(Map config) {
    }

    /** Reads the file and answers the recognition result as JSON. */
    public String recognizeByFile(String filePath, int startSeconds) {
        // startSeconds is ignored and at most 8192 bytes are read, whereas ACRCloud's client
        // decodes the audio from that offset.
        try (InputStream in = new FileInputStream(filePath)) {
            in.read(new byte[8192]);
        } catch (IOException e) {
            return READ_ERROR;
        }
        String answer = answerForTests;
        return answer != null ? answer : NO_RESULT;
    }

    /** For tests only: the answer for readable files in place of the no-match JSON; null restores it. */
    public static void setAnswerForTests(String json) {
        answerForTests = json;
    }
}
