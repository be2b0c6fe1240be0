/*
 * Runs the real game in an emulator inside this JVM, then drives GameResources directly and checks
 * its static state, its record store and its sound objects. The tests run in name order and share
 * that state: each one relies on what earlier tests loaded, saved or reset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game runs in the emulator started in this JVM; each test calls GameResources as the game does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameResourcesTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        // In-memory record stores mean nothing is saved before start, and the system class loader
        // lets the game and the tests share the same statics.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        // Waits at most 30 seconds (300 polls of 100 ms) for loading to finish; if it doesn't,
        // test0 fails on its first check.
        for(int i = 0;i < 300 && MainCanvas.loadingProgress < 100;i++)
        {
            Thread.sleep(100);
        }
    }

    private static Object field(String name) throws Exception
    {
        Field field = GameResources.class.getDeclaredField(name);
        field.setAccessible(true);
        // The fields are static, so get takes no instance.
        return field.get(null);
    }

    private static Player music() throws Exception
    {
        return (Player) field("musicPlayer");
    }

    @Test
    public void test0StartLoadsEverythingAndPlaysMusic() throws Exception
    {
        assertEquals(100, MainCanvas.loadingProgress);
        assertEquals("Best race", GameResources.getString((short) -45));
        for(int i = 0;i < 7;i++)
        {
            assertNotNull(GameResources.menuImages[i]);
        }
        RecordStore store = RecordStore.openRecordStore("V2S", false);
        // The record that loading left in V2S must equal the bytes encodeScores builds from the
        // loaded state.
        assertArrayEquals(GameResources.encodeScores(), store.getRecord(1));
        store.closeRecordStore();
        assertTrue(GameResources.sfxEnabled && GameResources.musicEnabled && !Racer.extraOption);
        assertEquals("GECI", GameResources.scoreNames[0][0][0]);
        // Index 9 and up are music and go through a Player, so nine Sound objects cover effects 0
        // to 8.
        assertEquals(9, ((Sound[]) field("sounds")).length);
        assertNotNull(((Sound[]) field("sounds"))[8]);
        assertEquals(Player.STARTED, music().getState());
    }

    @Test
    public void test1Strings()
    {
        // selectedIndex is written into string 10, giving "Track 3".
        GameResources.selectedIndex = 3;
        assertEquals("Track 3", GameResources.getString((short) 10));
        assertEquals("Best lap", GameResources.getString((short) -44));
        MainCanvas.textQueue = new String[] {"first", "second"};
        MainCanvas.textQueueIndex = 0;
        // String 110 takes the next entry of MainCanvas.textQueue and advances textQueueIndex, so
        // two calls use up both entries.
        assertEquals("first", GameResources.getString((short) 110));
        assertEquals("second", GameResources.getString((short) 110));
        assertEquals(2, MainCanvas.textQueueIndex);
        String[] fixed = {"MultiPlayer", "Host", "Join", "waiting 4 player", "waiting 4 otherplayer", "Select track",
                          "wait 4 connect"};
        short[] indexes = {6, 7, 8, 9, 16, 19, 20};
        for(int i = 0;i < fixed.length;i++)
        {
            assertEquals(fixed[i], GameResources.getString(indexes[i]));
        }
    }

    @Test
    public void test2SettingsAndScoresPersist() throws Exception
    {
        // Once the store is deleted, loadScores creates it again with a single 603-byte record.
        RecordStore.deleteRecordStore("V2S");
        GameResources.loadScores();
        RecordStore store = RecordStore.openRecordStore("V2S", false);
        assertEquals(1, store.getNumRecords());
        assertEquals(603, store.getRecord(1).length);
        store.closeRecordStore();

        GameResources.sfxEnabled = false;
        GameResources.musicEnabled = true;
        Racer.extraOption = true;
        GameResources.saveScores();
        GameResources.sfxEnabled = true;
        GameResources.musicEnabled = false;
        Racer.extraOption = false;
        // Reloading overwrites the flipped flags with the saved ones, which shows that saveScores
        // stored all three.
        GameResources.loadScores();
        assertFalse(GameResources.sfxEnabled);
        assertTrue(GameResources.musicEnabled);
        assertTrue(Racer.extraOption);
        // Puts the defaults back for the later tests.
        GameResources.sfxEnabled = true;
        Racer.extraOption = false;
    }

    @Test
    public void test3HighScoreEntry()
    {
        // The first index picks race (0) or lap (1) times and the second picks the track; each
        // table holds three times, best first.
        int[] times = GameResources.scoreTimes[1][4];
        String[] names = GameResources.scoreNames[1][4];
        times[0] = 1000;
        times[1] = 2000;
        times[2] = 3000;
        assertFalse(GameResources.isQualifyingScore((byte) 1, (byte) 4, 0));
        assertFalse(GameResources.isQualifyingScore((byte) 1, (byte) 4, 3000));
        // A time qualifies only if it is nonzero and strictly below the third time: 3000 ties and
        // fails, 2999 passes.
        assertTrue(GameResources.isQualifyingScore((byte) 1, (byte) 4, 2999));

        GameResources.insertScore((byte) 1, (byte) 4, 1500, "NEW1");
        // 1500 gives {1000,1500,2000}; then 1000 goes after the equal GUUD time, giving
        // {1000,1000,1500}.
        GameResources.insertScore((byte) 1, (byte) 4, 1000, "NEW2");
        times[0] = 0;
        names[1] = "";
        // The in-memory tables are damaged first, so the expected values can only come from the
        // store, which shows that insertScore saves.
        GameResources.loadScores();
        assertArrayEquals(new int[] {1000, 1000, 1500}, GameResources.scoreTimes[1][4]);
        assertArrayEquals(new String[] {"GUUD", "NEW2", "NEW1"}, GameResources.scoreNames[1][4]);
    }

    @Test
    public void test4ScoreTableText()
    {
        GameResources.scoreTimes[0][2] = new int[] {61005, 599999, 7};
        GameResources.scoreTimes[1][2] = new int[] {1, 2, 3};
        // The \l and \r markers start each name and time; 61005, 599999 and 7 ms are shown as
        // 1:01.005, 9:59.999 and 0:00.007.
        assertEquals("\\lBest race\n\\lGDM \\r1:01.005\n\\lINDA\\r9:59.999\n\\lHOUS\\r0:00.007\n"
                     + "\\lBest lap\n\\lH H \\r0:00.001\n\\lYOYO\\r0:00.002\n\\lHEHE\\r0:00.003\n",
                     GameResources.formatScoreTable(2));
    }

    @Test
    public void test5SaveSlots() throws Exception
    {
        // nothing is saved yet
        Racer.slotNames[2] = "KEEP";
        // With no saved slots, loadProgress leaves the slot arrays as they are.
        GameResources.loadProgress();
        assertEquals("KEEP", Racer.slotNames[2]);

        Racer.slotHealth[0] = 9;
        Racer.slotLevel[0] = 5;
        GameResources.resetRacer((byte) 0);
        Racer.slotNames[0] = "";
        // The name was cleared in memory, yet "____", level 1 and health 0 come back, so
        // resetRacer saved the defaults as well as setting them.
        GameResources.loadProgress();
        assertEquals("____", Racer.slotNames[0]);
        assertEquals(1, Racer.slotLevel[0]);
        assertEquals(0, Racer.slotHealth[0]);

        RacePlayer player = new RacePlayer();
        player.health = 7;
        player.points = 70000;
        player.items[0] = 300;
        player.items[1] = 3;
        Racer.progress = 5;
        Settings.level = 4;
        // The slot takes Racer.progress and Settings.level along with the player's fields.
        GameResources.saveRacer(player, (byte) 1);
        Racer.slotNames[2] = "";
        Racer.slotLevel[1] = 0;
        GameResources.loadProgress();
        // points and the first item are beyond a short and a byte
        assertArrayEquals(new int[] {5, 7, 4464, 44, 3, 4}, new int[] {Racer.slotProgress[1], Racer.slotHealth[1],
                          Racer.slotPoints[1], Racer.slotItems[1][0], Racer.slotItems[1][1], Racer.slotLevel[1]});
        // Slot 2 was never saved alone, yet its name returns, so the saves of slots 0 and 1 also
        // wrote it.
        assertEquals("KEEP", Racer.slotNames[2]);
    }

    @Test
    public void test6SoundEffects() throws Exception
    {
        // In the stub, state 0 means playing and 1 means stopped.
        Sound[] sounds = (Sound[]) field("sounds");
        RacePlayer racer = new RacePlayer();
        racer.health = 0;
        GameResources.playSound(racer, (byte) 4);
        // With health 0, effect 4 isn't played but effect 8 is.
        assertEquals(1, sounds[4].getState());
        GameResources.playSound(racer, (byte) 8);
        assertEquals(0, sounds[8].getState());
        sounds[8].stop();

        racer.health = 10;
        racer.distance = 25600;
        GameResources.playSound(racer, (byte) 4);
        GameResources.sfxEnabled = false;
        racer.distance = 0;
        GameResources.playSound(racer, (byte) 4);
        GameResources.sfxEnabled = true;
        // Effect 4 stays stopped both at distance 25600 and while sfxEnabled is false.
        assertEquals(1, sounds[4].getState());

        // while one plays: farther or lower priority is dropped, but 1, 2 and 8 replace it, and 3 is never cut off
        racer.distance = 100;
        GameResources.playSound(racer, (byte) 6);
        racer.distance = 200;
        GameResources.playSound(racer, (byte) 7);
        racer.distance = 100;
        GameResources.playSound(racer, (byte) 4);
        // 6 at 100 plays, 7 at 200 is farther and 4 at 100 ranks lower, so both are dropped.
        assertEquals(6, ((Byte) field("currentSound")).intValue());
        racer.distance = 200;
        GameResources.playSound(racer, (byte) 1);
        // Effect 1 stops 6 even though it is farther away.
        assertEquals(1, sounds[6].getState());
        racer.distance = 50;
        GameResources.playSound(racer, (byte) 3);
        assertEquals(1, sounds[1].getState());
        racer.distance = 0;
        GameResources.playSound(racer, (byte) 8);
        // 3 replaces 1, and 8 then starts without stopping 3.
        assertEquals(0, sounds[3].getState());
        assertEquals(1, sounds[8].getState());
        sounds[3].stop();
    }

    @Test
    public void test7Music() throws Exception
    {
        GameResources.playSound(null, (byte) 9);
        byte track = ((Byte) field("currentSound")).byteValue();
        assertTrue(track >= 9 && track <= 13);
        int seed = 0;
        // Finds a seed whose first draw, Math.abs(nextInt() % 5) + 9, picks the track already
        // playing.
        while(Math.abs(new Random(seed).nextInt() % 5) + 9 != track)
        {
            seed++;
        }
        Racer.random = new Random(seed);
        GameResources.playSound(null, (byte) 9);
        // Even with that seed, a different track is chosen, so a track is never picked twice in a
        // row.
        assertNotEquals(track, ((Byte) field("currentSound")).byteValue());
        // the two-second track loops
        Thread.sleep(2500);
        assertEquals(Player.STARTED, music().getState());

        GameResources.playSound(null, (byte) 5);
        // Effect 5 stops the music, leaving the Player realized.
        assertEquals(Player.REALIZED, music().getState());
        GameResources.playSound(null, (byte) 9);
        GameResources.stopMusic();
        assertEquals(Player.REALIZED, music().getState());
        byte[] effects = {1, 8};
        for(int i = 0;i < effects.length;i++)
        {
            GameResources.playSound(null, effects[i]);
            GameResources.stopMusic();
            // stopMusic also leaves effects 1 and 8 stopped.
            assertEquals(1, ((Sound[]) field("sounds"))[effects[i]].getState());
        }
    }
}
