/*
 * Points the SDK at a server by setting two system properties, then runs HostRun through JUnit and
 * exits with status 0 on success and 1 on any failure.
 */
package com.torromex.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the example host app under Robolectric against the server at the given base URL (the
 * stand-in from stubs/ by default).
 */
public class Launcher {
    public static void main(String[] args) {
        String url = args.length > 0 ? args[0] : "http://127.0.0.1:8099/";
        System.setProperty("torromex.api.url", url);
        // Joined without adding a slash, so e.g. a base ending in "/" gives base + "firehose".
        System.setProperty("torromex.firehose.url", url + "firehose");

        Result result = JUnitCore.runClasses(HostRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getMessage());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
