/*
 * Checks that startAction and endAction each pass their name, description and address, in call
 * order, with upload off, by reading the lines logged under the FirebaseUserActions tag.
 */
package com.norrino.appindexing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppIndexingTest {

    @Test
    public void actionsReachTheIndexingServiceWithUploadOff() {
        AppIndexing indexing = new AppIndexing();
        indexing.startAction("Mars", "The red planet", "app://sky/mars");
        indexing.endAction("Mars", "The red planet", "app://sky/mars");

        // Only the messages are compared, so the assertion fixes both the order of the two calls
        // and the exact text of each one.
        List<String> handed = ShadowLog.getLogsForTag("FirebaseUserActions").stream()
                .map(item -> item.msg).collect(Collectors.toList());
        assertEquals(List.of("start Mars The red planet app://sky/mars upload=false",
                "end Mars The red planet app://sky/mars upload=false"), handed);
    }
}
