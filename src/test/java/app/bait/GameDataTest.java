/*
 * Tests two GameData rules on a game started by GameFixture. A save file that cannot be parsed
 * makes loadSave report failure and leaves the file's bytes as they were. Each daily offer slot
 * counts as bought only on the day it was bought.
 */
package app.bait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galleto.gms.GameFixture;
import com.galleto.gms.activities.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the save model that its callers rely on. */
@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
    @Test
    public void anUnreadableSaveIsLeftForARestoreNotReplaced() throws Exception {
        MainActivity main = GameFixture.start();
        File save = new File(main.getFilesDir(), GameFixture.PACK + ".savedata");
        // The text is a JSON object cut off after its first key, so parsing it must fail.
        Files.write(save.toPath(), "{\"generalRecords\":".getBytes(StandardCharsets.UTF_8));
        // loadSave(false) has to return false here, and the next assertion checks that the file on
        // disk still holds exactly the cut text.
        assertFalse(GameData.loadSave(false));
        assertEquals("{\"generalRecords\":", new String(Files.readAllBytes(save.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void dailyOffersAreBoughtOncePerDay() throws Exception {
        GameFixture.start();
        int[] today = {2026, 3, 14};
        int[] tomorrow = {2026, 3, 15};
        GameData.addDailyItem("Potion", 0, today);
        assertTrue(GameData.isDailySlotBought(today, 0));
        // Buying slot 0 marks only that slot, so slot 1 stays open on the same day.
        assertFalse(GameData.isDailySlotBought(today, 1));
        assertFalse(GameData.isDailySlotBought(tomorrow, 0));
        // The same slot can be bought again on the next day, and the test expects the two
        // purchases to add up to a count of two.
        GameData.addDailyItem("Potion", 0, tomorrow);
        assertTrue(GameData.isDailySlotBought(tomorrow, 0));
        assertEquals(2, GameData.getItemCount("Potion"));
    }
}
