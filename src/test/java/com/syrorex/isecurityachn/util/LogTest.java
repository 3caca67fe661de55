/*
 * Checks that Log writes messages at or above the configured level to a file named from
 * log.file.path, the logger name and today's date. It also checks that Log.main writes a line
 * naming the WARN priority to the "log" file of the same day.
 */
package com.syrorex.isecurityachn.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class LogTest {

    @Test
    void writesAtOrAboveTheLevelToTheDatedFile() throws Exception {
        ResourceBundle bundle = ResourceBundle.getBundle("isecachn");
        // The assertions below assume the level is INFO, so this fails early if the bundle says
        // otherwise.
        assertTrue(bundle.getString("log.level").equalsIgnoreCase("INFO"));
        // log.file.path is joined directly to the file name, so it must end with a separator.
        File file = new File(bundle.getString("log.file.path") + "logtest-"
                + Log.getTimeByFormat("yyyy-MM-dd") + ".log");
        // Deleting first means the file holds only this run's lines; deleting a missing file just
        // returns false.
        file.delete();
        Log log = new Log("logtest", "LogTest");
        log.debug("f", "below the level");
        log.info("f", "at the level");
        log.error("f", "above the level");
        String text = new String(Files.readAllBytes(file.toPath()));
        assertTrue(text.contains("INFO") && text.contains("at the level"));
        assertTrue(text.contains("ERROR") && text.contains("above the level"));
        assertFalse(text.contains("below the level"));

        File mainFile = new File(bundle.getString("log.file.path") + "log-"
                + Log.getTimeByFormat("yyyy-MM-dd") + ".log");
        mainFile.delete();
        // Deleting mainFile first means the WARN line checked below must come from this call.
        Log.main(new String[0]);
        assertTrue(new String(Files.readAllBytes(mainFile.toPath())).contains("priority set to WARN"));
    }
}
