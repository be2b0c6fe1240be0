/*
 * Loads and keeps the game's shared resources: menu images, a localized string table, nine tone
 * effects and five MIDI tracks, and it stores settings, best times and three save slots in two
 * record stores. loadScores and encodeScores share one byte layout for the "V2S" store, and
 * saveProgress and loadProgress share another for "V2G", so each pair must change together.
 * playSound and stopMusic share currentSound, musicPlayer and the sounds array, and soundParams is
 * read in groups of four per sound index. loadSounds must run before sounds are played, and
 * loadScores before saveScores, so that record 1 exists.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so all state here is shared by whichever code calls it.
 */
final class GameResources
{
    // highscores:
    public static String[][][] scoreNames =
    {
        {
            {"GECI" , "DECI" , "PREC"},
            {"KING" , "LEAR" , "DEAD"},
            {"GDM " , "INDA" , "HOUS"},
            {"TEXS" , "DRVR" , "LAST"},
            {"EROL" , "DIAH" , "MCDO"},
            {"KILU" , "KOLY" , "KELT"},
            {"YOHO" , "XOHO" , "SOHO"},
            {"JAIM" , "BDIM" , "KRIM"},
            {"CAPT" , "LOOK" , "TOOK"},
            {"SNOW" , "WHIT" , "CSTL"}
        },
        {
            {"MICH" , "VAIL" , "DUAL"},
            {"LONG" , "LIVE" , "KING"},
            {"H H " , "YOYO" , "HEHE"},
            {"VLRJ" , "FAST" , "DRVR"},
            {"GUUD" , "CHES" , "PLYR"},
            {"GILE" , "STRT" , "FGHT"},
            {"BGST" , "MOJO" , "HOUS"},
            {"JABA" , "DABA" , "DOOH"},
            {"ARIM" , "BDUL" , "JBAR"},
            {"EON " , "MEGA" , "ZHUR"}
        }
    };

    /**
     * Indexed as [table][track][place], where place 0 is the lowest time; insertScore keeps each
     * row sorted ascending. Every entry starts at 599999, so any positive time below that
     * qualifies on a fresh table.
     */
    public static int scoreTimes[][][] =
    {
        {
            {599999,599999,599999},
            {599999,599999,599999},
            {599999,599999,599999},
            {599999,599999,599999},
            {599999,599999,599999},
            {599999,599999,599999},
            {599999,599999,599999},
            {599999,599999,599999},
            {599999,599999,599999},
            {599999,599999,599999}
        },
        {
            {599999,599999,599999},
            {599999,599999,599999},
            {599999,599999,599999},
            {599999,599999,599999},
            {599999,599999,599999},
            {599999,599999,599999},
            {599999,599999,599999},
            {599999,599999,599999},
            {599999,599999,599999},
            {599999,599999,599999}
        }
    };

    // UI resources:
    public static Image[] menuImages;
    public static Image titleImage;
    public static Image cursorImage;

    /**
     * loadImages allocates six entries but leaves them null.
     */
    public static Image[] frames;

    // localized strings:
    private static String[] strings;

    // game variables
    public static byte selectedIndex = 0;

    /**
     * Shared scratch buffer: formatScoreTable clears it on each call, and the Strings it returned
     * earlier stay intact because toString copies the contents.
     */
    public static StringBuffer textBuffer = new StringBuffer();

    // game settings
    public static boolean musicEnabled = true;
    public static boolean sfxEnabled = true;

    // sound
    private static byte currentSound = -1;
    /**
     * Created anew for every music start in playSound and released by stop, deallocate and close
     * there or in stopMusic.
     */
    private static Player musicPlayer;
    /**
     * Distance of the effect last started; playSound compares a new effect's distance against it
     * to decide whether that effect may interrupt. currentSound is -1 for nothing, 0–8 for an
     * effect and 9–13 for a music track.
     */
    private static int currentSoundDistance = 0;

    /**
     * Indices 0–8 are tone effects decoded into sounds; 9–13 are MIDI files streamed by playSound,
     * so sounds holds only nine entries.
     */
    private static String soundFiles[];
    private static Sound sounds[];

    // four values per sound: gain/volume, priority, tone data size, unused here
    private static int soundParams[] =
    {
        160 , 16 , 22 , 550 ,
        150 , 12 , 15 , 450 ,
        150 , 12 , 16 , 450 ,
        160 , 16 , 39 , 500 ,
        170 , 16 , 26 , 800 ,
        150 , 16 , 26 , 650 ,
        160 , 18 , 25 , 350 ,
        165 , 19 , 34 , 600 ,
        170 , 20 , 52 , 700 ,
        // music
        60 , 10 , 0 , 48500 ,
        60 , 10 , 0 , 27500 ,
        60 , 10 , 0 , 51500 ,
        60 , 10 , 0 , 25500 ,
        60 , 10 , 0 , 27500
    };

    /**
     * Reopened and closed again on every load and save rather than held open.
     */
    private static RecordStore scoreStore;
    
    /**
     * Fills seven of the ten menu slots and raises MainCanvas.loadingProgress to 55, 60 and 70
     * between groups so the loading screen can advance.
     */
    public static final void loadImages(MainCanvas canvas) throws IOException
    {
        menuImages = new Image[10];
        menuImages[0] = Image.createImage("/a1.png");
        menuImages[1] = Image.createImage("/a2.png");
        MainCanvas.loadingProgress = 55;
        menuImages[2] = Image.createImage("/a3.png");
        menuImages[3] = Image.createImage("/a4.png");
        
        MainCanvas.loadingProgress = 60;
        menuImages[4] = Image.createImage("/ups.png");
        menuImages[5] = Image.createImage("/s.png");
        menuImages[6] = Image.createImage("/s1.png");

        MainCanvas.loadingProgress = 70;
        frames = new Image[6];
    }
    
    public static final void loadStrings() throws Exception
    {
        // Object's class is used only as a resource loader, with a path taken from the archive
        // root.
        InputStream inputStream = new Object().getClass().getResourceAsStream("/lang.dat");
        DataInputStream dataInput = new DataInputStream(inputStream);
        // The table is an int count followed by that many UTF strings; a shorter file makes
        // readUTF throw before close is reached.
        int count = dataInput.readInt();
        strings = new String[count];
        for(short i = 0;i < count;i++)
        {
            strings[i] = dataInput.readUTF();
        }

        dataInput.close();
    }

    /**
     * Table entries are addressed with an offset of 128, so index -128 reads strings[0]. For
     * example, 10 reads strings[138] and appends selectedIndex, giving that text followed by "3"
     * when selectedIndex is 3.
     */
    public static final String getString(short index)
    {
        if(index == 110)
        {
            // Index 110 never reaches the table: each call returns the next queued text and
            // advances MainCanvas.textQueueIndex, so two calls yield two different entries.
            return MainCanvas.textQueue[MainCanvas.textQueueIndex++];
        }
        switch(index)
        {

            // Indices 6–9, 16, 19 and 20 return fixed English text instead of table entries.
            case 8:
                return "Join";
            case 7:
                return "Host";
            case 6:
                return "MultiPlayer";
            case 9:
                return "waiting 4 player";
            case 19:
                return "Select track";
            case 16:
                return "waiting 4 otherplayer";
            case 20:
                return "wait 4 connect";
            case 10:
                return (new StringBuffer()).append(strings[index + 128]).append(selectedIndex).toString();
            default:
                return strings[index + 128];
        }
    }

    public static final void loadScores()
    {
        try
        {
            // The second argument creates the store when it is missing; on a first run the current
            // defaults are written, so getRecord(1) below always has a record to read.
            GameResources.scoreStore = RecordStore.openRecordStore("V2S", true);
            if(GameResources.scoreStore.getNumRecords() == 0)
            {
                byte[] data = encodeScores();
                GameResources.scoreStore.addRecord(data, 0, data.length);
            }

            // Record 1 is the first record added to a new record store.
            byte[] data = GameResources.scoreStore.getRecord(1);
            ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
            DataInputStream dataInput = new DataInputStream(byteInput);

            // The read order must match encodeScores exactly; a failure partway leaves some fields
            // already overwritten and goes to printStackTrace.
            sfxEnabled = dataInput.readBoolean();
            musicEnabled = dataInput.readBoolean();
            // The third flag is stored with the settings but belongs to Racer.
            Racer.extraOption = dataInput.readBoolean();
            for(byte i = 0;i < 2;i++)
            {
                for(byte j = 0;j < 10;j++) for(byte k = 0;k < 3;k++)
                {
                    scoreTimes[i][j][k] = dataInput.readInt();
                    scoreNames[i][j][k] = dataInput.readUTF();
                }
            }

            dataInput.close();
            byteInput.close();
            GameResources.scoreStore.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Layout: three booleans, then for 2 tables × 10 tracks × 3 places an int time and a UTF name.
     * With four-letter ASCII names each entry takes 4 + 2 + 4 = 10 bytes, so the record is 3 + 600
     * = 603 bytes.
     */
    public static final byte[] encodeScores() throws IOException
    {
        // settings first, then the score tables:
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteOutput);

        dataOutput.writeBoolean(sfxEnabled);
        dataOutput.writeBoolean(musicEnabled);

        dataOutput.writeBoolean(Racer.extraOption);

        for(byte i = 0;i < 2;i++)
        {
            for(byte j = 0;j < 10;j++) for(byte k = 0;k < 3;k++)
            {
                dataOutput.writeInt(scoreTimes[i][j][k]);
                dataOutput.writeUTF(scoreNames[i][j][k]);
            }
        }

        dataOutput.close();
        byteOutput.close();

        // Closing a ByteArrayOutputStream does not discard its bytes, so reading them after close
        // works.
        return byteOutput.toByteArray();
    }

    public static final void saveScores()
    {
        try
        {
            // Overwrites record 1 in place, which relies on loadScores having created it;
            // otherwise setRecord throws and the exception is only printed.
            GameResources.scoreStore = RecordStore.openRecordStore("V2S", true);

            byte[] data = encodeScores();
            GameResources.scoreStore.setRecord(1, data, 0, data.length);
            GameResources.scoreStore.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static final boolean isQualifyingScore(byte table, byte track, int time)
    {
        // A time qualifies only if it is positive and strictly below third place. With third place
        // at 599999, the time 599998 qualifies but 599999 does not.
        if(time <= 0 || time >= scoreTimes[table][track][2])
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public static final void insertScore(byte table, byte track, int time, String name)
    {
        // The time goes into the first place it strictly beats, so a tie lands after the existing
        // equal time. Example: {100,200,300} with 150 gives place 1, 200 moves to place 2, 300
        // drops out, and the row becomes {100,150,200}.
        for(int place = 0;place < 3;place++)
        {
            if(time < scoreTimes[table][track][place])
            {
                for(byte k = 2;k > place;k--)
                {
                    scoreTimes[table][track][k] = scoreTimes[table][track][k - 1];
                    scoreNames[table][track][k] = scoreNames[table][track][k - 1];
                }

                scoreTimes[table][track][place] = time;
                scoreNames[table][track][place] = name;
                // Saves only when something was inserted; a time that beats no place changes
                // nothing. Zero or negative times are not rejected here; isQualifyingScore does
                // that.
                saveScores();
                break;
            }
        }
    }

    public static final String formatScoreTable(int track)
    {
        textBuffer.delete(0, textBuffer.length());
        // Each line opens with a literal backslash-l marker, and score lines put backslash-r
        // between the name and the formatted time; track must be 0–9.
        textBuffer.append("\\l");
        // getString maps -45 to strings[83] and -44 to strings[84].
        textBuffer.append(getString((short) -45));
        textBuffer.append("\n");

        for(int j = 0;j < 3;j++)
        {
            textBuffer.append("\\l");
            textBuffer.append(scoreNames[0][track][j]);
            textBuffer.append("\\r");
            textBuffer.append(MainCanvas.formatTime(scoreTimes[0][track][j]));
            textBuffer.append("\n");
        }

        textBuffer.append("\\l");
        textBuffer.append(getString((short) -44));
        textBuffer.append("\n");

        for(int i = 0;i < 3;i++)
        {
            textBuffer.append("\\l");
            textBuffer.append(scoreNames[1][track][i]);
            textBuffer.append("\\r");
            textBuffer.append(MainCanvas.formatTime(scoreTimes[1][track][i]));
            textBuffer.append("\n");
        }

        return textBuffer.toString();
    }

    /******* GAME PROGRESS ***********/

    public static final void resetRacer(byte slot)
    {
        // Resets the name to four underscores, zeroes the progress, health, points and items, and
        // sets the level to 1.
        Racer.slotNames[slot] = "";

        for(int i = 0; i < 4; ++i)
        {
            Racer.slotNames[slot] = (new StringBuffer()).append(Racer.slotNames[slot]).append("_").toString();
        }

        Racer.slotProgress[slot] = 0;
        Racer.slotHealth[slot] = 0;
        Racer.slotPoints[slot] = 0;
        Racer.slotItems[slot][0] = 0;
        Racer.slotItems[slot][1] = 0;
        Racer.slotLevel[slot] = 1;
        // saveProgress writes all three slots, not only the one reset.
        saveProgress();
    }

    public static final void saveRacer(Racer racer, byte slot) throws Exception
    {
        // Progress comes from a static Racer field rather than from the racer passed in; health
        // and points need the racer to be a RacePlayer, or the cast throws.
        Racer.slotProgress[slot] = Racer.progress;
        Racer.slotHealth[slot] = ((RacePlayer) racer).health;
        Racer.slotPoints[slot] = ((RacePlayer) racer).points;

        Racer.slotItems[slot][0] = racer.items[0];
        Racer.slotItems[slot][1] = racer.items[1];
        Racer.slotLevel[slot] = Settings.level;
        saveProgress();
    }

    /**
     * Each slot is written as a UTF name, three shorts and three bytes, so values are truncated to
     * 16 and 8 bits. With a four-underscore name a slot takes 6 + 6 + 3 = 15 bytes, 45 for all
     * three.
     */
    public static final void saveProgress()
    {
        try
        {
            RecordStore racerStore = RecordStore.openRecordStore("V2G", true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(output);

            for(int i = 0;i < 3;i++)
            {
                dataOutput.writeUTF(Racer.slotNames[i]);
                dataOutput.writeShort(Racer.slotProgress[i]);
                dataOutput.writeShort(Racer.slotHealth[i]);
                dataOutput.writeShort(Racer.slotPoints[i]);
                dataOutput.writeByte(Racer.slotItems[i][0]);
                dataOutput.writeByte(Racer.slotItems[i][1]);
                dataOutput.writeByte(Racer.slotLevel[i]);
            }

            byte[] data = output.toByteArray();
            // The first save adds the record and later saves overwrite record 1. Any exception is
            // swallowed, so a failed save reports nothing.
            if(racerStore.getNumRecords() == 0)
            {
                racerStore.addRecord(data, 0, data.length);
            }
            else
            {
                racerStore.setRecord(1, data, 0, data.length);
            }

            dataOutput.close();
            output.close();
            racerStore.closeRecordStore();
        }
        catch(Exception e)
        {
            // ignore
        }
    }

    /**
     * Unlike saveProgress, this method lets exceptions reach the caller; with an empty store the
     * slot arrays keep their current values.
     */
    public static final void loadProgress() throws Exception
    {
        RecordStore racerStore = RecordStore.openRecordStore("V2G", true);
        if(racerStore.getNumRecords() > 0)
        {
            byte[] data = racerStore.getRecord(1);
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            DataInputStream dataInput = new DataInputStream(input);

            for(int i = 0;i < 3;i++)
            {
                Racer.slotNames[i] = dataInput.readUTF();
                // readShort sign-extends, so a value above 32767 that was saved comes back
                // negative.
                Racer.slotProgress[i] = dataInput.readShort();
                Racer.slotHealth[i] = dataInput.readShort();
                Racer.slotPoints[i] = dataInput.readShort();
                Racer.slotItems[i][0] = dataInput.readByte();
                Racer.slotItems[i][1] = dataInput.readByte();
                Racer.slotLevel[i] = dataInput.readByte();
            }

            dataInput.close();
            input.close();
            racerStore.closeRecordStore();
        }
    }

    public static final void loadSounds(MainCanvas canvas)
    {
        soundFiles = new String[14];

        soundFiles[0] = "SFX_Bonus_Repair.ott";
        soundFiles[1] = "SFX_Road_Beep_1.ott";
        soundFiles[2] = "SFX_Road_Beep_2.ott";
        soundFiles[3] = "SFX_Road_Gravel.ott";
        soundFiles[4] = "SFX_Road_Nitro.ott";
        soundFiles[5] = "SFX_Road_Oil.ott";
        soundFiles[6] = "SFX_Vehicle_Crash_1.ott";
        soundFiles[7] = "SFX_Vehicle_Crash_2.ott";
        soundFiles[8] = "SFX_Vehicle_Explosion.ott";

        soundFiles[9] = "Vaillant2_-_Music_More.mid";
        soundFiles[10] = "Vaillant2_-_Music_Theme.mid";
        soundFiles[11] = "Vaillant2_-_Music_ThemeP1.mid";
        soundFiles[12] = "Vaillant2_-_Music_ThemeP2.mid";
        soundFiles[13] = "Vaillant2_-_Music_ThemeP3.mid";

        try
        {
            Class resourceAccessor = new Object().getClass();
            GameResources.sounds = new Sound[9];
            for(int i = 0;i < 9;i++)
            {
                InputStream is = resourceAccessor.getResourceAsStream("/" +
                                 GameResources.soundFiles[i]);
                // The buffer size comes from the third value of the sound's group; sound 3, for
                // example, uses soundParams[14] = 39 bytes and gain soundParams[12] = 160.
                byte[] buffer = new byte[soundParams[(i << 2) + 2]];
                is.read(buffer);
                is.close();

                GameResources.sounds[i] = new Sound(buffer, Sound.FORMAT_TONE);
                GameResources.sounds[i].init(buffer, Sound.FORMAT_TONE);
                GameResources.sounds[i].setGain(soundParams[(i << 2)]);
            }
        }
        catch(Exception e)
        {
            // ignore
        }       
    }

    public static final void playSound(Racer racer, byte index)
    {
        int distance = 0;
        if(racer != null)
        {
            // Once the racer's health is zero or below, only index 8 still plays.
            if(((RacePlayer) racer).health <= 0 && index != 8)
            {
                return;
            }

            distance = racer.distance;
        }

        boolean music = false;
        int modifiedGain = 0;

        if(index == 9 || index == 10 || index == 11 || index == 12 || index == 13)
        {
            music = true;
        }

        // no sound requested
        if(index < 0)
        {
            return;
        }

        if(!music)
        {
            // Indices 1 and 2 keep the gain set by loadSounds and are also exempt from the drop
            // rule below.
            if(index != 1 && index != 2)
            {
                // quieter the farther away the source is
                modifiedGain = (soundParams[(index << 2)]
                                * (100 - Math.abs(distance) * 100 / 25600))
                               / 100;

                if(modifiedGain < 15)
                {
                    modifiedGain = 15;
                }

                sounds[index].setGain(modifiedGain);
            }
        }

        try
        {
            // Effects at distance 25600 or more, ahead or behind, are never started. Starting an
            // effect stops and deallocates any music player.
            if(!music && sfxEnabled && Math.abs(distance) < 25600)
            {
                if(musicPlayer != null)
                {
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                }

                // state 0: the current sound is still playing
                if(currentSound < 9 && (currentSound == -1
                                        || sounds[currentSound].getState() != 0))
                {
                    sounds[index].play(1);
                    currentSound = index;
                    currentSoundDistance = distance;
                }
                else if((Math.abs(distance) > Math.abs(currentSoundDistance)
                         || (soundParams[(currentSound << 2) + 1]
                             > soundParams[(index << 2) + 1]))
                        && index != 1 && index != 2 && index != 8)
                {
                    // the new effect is dropped
                }
                else
                {
                    // A still-playing index 3 is never cut off; in every other case the current
                    // effect is stopped and replaced.
                    if(currentSound != 3 || sounds[currentSound].getState() != 0)
                    {
                        if(currentSound < 9)
                        {
                            sounds[currentSound].stop();
                        }

                        sounds[index].play(1);
                        currentSound = index;
                        currentSoundDistance = distance;
                    }
                }
            }

            if(music && musicEnabled)
            {
                // Before music starts, whatever is current is stopped, whether an effect or the
                // previous track.
                if(currentSound < 9)
                {
                    if(currentSound != -1)
                    {
                        sounds[currentSound].stop();
                    }
                }
                else if(currentSound != -1)
                {
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                }

                // pick a random music track other than the current one
                byte soundIndex;
                // nextInt() % 5 lies in -4..4, so its absolute value plus 9 gives 9–13. The draw
                // repeats until the track differs from currentSound, so the same track never plays
                // twice in a row.
                for(soundIndex = (byte)(Math.abs(Racer.random.nextInt() % 5) + 9);
                        soundIndex == currentSound;
                        soundIndex = (byte)(Math.abs(Racer.random.nextInt() % 5) + 9));

                InputStream inputStream = new Object().getClass()
                                          .getResourceAsStream("/" + soundFiles[soundIndex]);

                // A new player is created for every music start; the previous one, already stopped,
                // is closed to release it.
                if(musicPlayer != null)
                {
                    musicPlayer.close();
                }

                musicPlayer = Manager.createPlayer(inputStream, "audio/midi");
                musicPlayer.realize();

                // A loop count of -1 repeats the track until it is stopped; the volume comes from
                // the group's first value, 60 for every track.
                musicPlayer.setLoopCount(-1);

                VolumeControl volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
                volumeControl.setLevel(soundParams[(soundIndex << 2)]);

                musicPlayer.start();
                // Recording the track index makes later effects see a value of 9 or more, which
                // skips the immediate-play branch.
                currentSound = soundIndex;
            }
        }
        catch(Exception e)
        {
            // ignore
        }
        
    }

    /**
     * Blocks the calling thread: the fade runs from soundParams[40] = 60 down to 1 with a 10 ms
     * sleep per step, about 600 ms, plus a 250 ms pause, and only while the player is STARTED.
     */
    public static final void stopMusic()
    {
        try
        {
            if(musicPlayer != null)
            {
                if(musicPlayer.getState() == Player.STARTED)
                {
                    VolumeControl volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");

                    // fade out
                    for(int i = soundParams[40];i > 0;i--)
                    {
                        volumeControl.setLevel(i);
                        Thread.sleep(10L);
                    }

                    musicPlayer.stop();
                    musicPlayer.setMediaTime(-1L);
                    Thread.sleep(250L);

                    // The level is restored after the fade so that a reused player does not stay
                    // silent.
                    volumeControl.setLevel(soundParams[40]);
                    musicPlayer.deallocate();
                }
            }

            // Effects 1 through 8 are stopped; effect 0 is left playing. Stopping them throws if
            // loadSounds has not run, and that exception is swallowed.
            for(int i = 1;i < 9;i++)
            {
                sounds[i].stop();
            }
        }
        catch(Exception e)
        {
            // ignore
        }
    }
}
