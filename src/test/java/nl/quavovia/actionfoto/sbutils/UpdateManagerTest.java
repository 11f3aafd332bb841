/*
 * Checks that compare reads versions part by part as numbers, treats missing trailing parts as
 * equal to zero ("1.0.0" against "1.0" is LATEST), and gives UNAVAILABLE for text that is not a
 * version, or for null.
 */
package nl.quavovia.actionfoto.sbutils;

import org.junit.jupiter.api.Test;

import static nl.quavovia.actionfoto.sbutils.UpdateManager.VersionResponse.FOUND_NEW;
import static nl.quavovia.actionfoto.sbutils.UpdateManager.VersionResponse.LATEST;
import static nl.quavovia.actionfoto.sbutils.UpdateManager.VersionResponse.THIS_NEWER;
import static nl.quavovia.actionfoto.sbutils.UpdateManager.VersionResponse.UNAVAILABLE;
import static org.junit.jupiter.api.Assertions.assertEquals;

class UpdateManagerTest {

    @Test
    void versionsCompareAsNumbersPartByPart() {
        assertEquals(FOUND_NEW, UpdateManager.compare("1.0.0", "1.0.1"));
        assertEquals(LATEST, UpdateManager.compare("1.0.0", "1.0"));
        assertEquals(THIS_NEWER, UpdateManager.compare("2.1", "2.0.9"));
        // As numbers 10 is greater than 9, so 1.10 is newer, although as text "1.10" sorts before
        // "1.9".
        assertEquals(FOUND_NEW, UpdateManager.compare("1.9", "1.10"));
        assertEquals(UNAVAILABLE, UpdateManager.compare("1.0.0", "<html>"));
        assertEquals(UNAVAILABLE, UpdateManager.compare("1.0.0", null));
    }
}
