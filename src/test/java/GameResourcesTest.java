import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game runs in the emulator started in this JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameResourcesTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        for(int i = 0;i < 300 && MainCanvas.loadingProgress < 100;i++)
        {
            Thread.sleep(100);
        }
    }

    private static Object field(String name) throws Exception
    {
        Field field = GameResources.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static Player music() throws Exception
    {
        return (Player) field("musicPlayer");
    }

    @Test
    public void job0StartLoadsEverythingAndPlaysMusic() throws Exception
    {
        assertEquals(100, MainCanvas.loadingProgress);
        assertEquals("Best race", GameResources.getString((short) -45));
        for(int i = 0;i < 7;i++)
        {
            assertNotNull(GameResources.menuImages[i]);
        }
        RecordStore store = RecordStore.openRecordStore("V2S", false);
        assertArrayEquals(GameResources.encodeScores(), store.getRecord(1));
        store.closeRecordStore();
        assertTrue(GameResources.sfxEnabled && GameResources.musicEnabled && !Racer.extraOption);
        assertEquals("GECI", GameResources.scoreNames[0][0][0]);
        assertEquals(9, ((Sound[]) field("sounds")).length);
        assertNotNull(((Sound[]) field("sounds"))[8]);
        assertEquals(Player.STARTED, music().getState());
    }
}
