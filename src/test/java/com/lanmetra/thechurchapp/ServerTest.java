/*
 * Base for the app tests that need the server: one StubServer per test class, serving files from
 * the stubs content folder, stopped after the class and reset before every test. Tests run at a
 * phone-sized configuration, which a test can override. serve adds a rule so that one path answers
 * with a given body.
 */
package com.lanmetra.thechurchapp;

import com.google.gson.Gson;
import com.lanmetra.driver.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/** A test of the app on a phone against the API server stand-in: one server for the class, reset before each test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class ServerTest {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The field is static, so every test method in the class talks to the same server.
        server = StubServer.start("stubs/server/content");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void resetServerSwitchesAndLog() throws Exception {
        server.reset();
    }

    /** The server answers path with body instead of the content folder's file. */
    protected static void serve(String path, String body) throws Exception {
        // Status is always 200 here; tests that need a content type or a different status write
        // the rule JSON themselves.
        Map<String, Object> rule = new HashMap<>();
        rule.put("path", path);
        rule.put("status", 200);
        rule.put("body", body);
        server.rule(new Gson().toJson(rule));
    }
}
