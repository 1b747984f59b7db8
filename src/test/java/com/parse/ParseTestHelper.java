package com.parse;

/**
 * Test helper: Parse.initialize throws when called twice in one JVM, and Robolectric builds the
 * Application again for each test; this lets the tests drop Parse's state in between.
 */
public class ParseTestHelper {
    /**
     * Call this after each test that used Parse, so the next test's Application can initialize it
     * again.
     */
    public static void destroy() {
        Parse.destroy();
    }
}
