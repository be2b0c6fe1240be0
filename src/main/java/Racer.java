import java.util.Random;

/**
 * A racer on the track. The statics hold the saved option and the three save slots, which start
 * as resetRacer leaves them.
 */
class Racer
{
    public static boolean extraOption = false;

    // save slots:
    public static String[] slotNames = {"____", "____", "____"};
    public static int[] slotProgress = new int[3];
    public static int[] slotHealth = new int[3];
    public static int[] slotPoints = new int[3];
    public static int[][] slotItems = new int[3][2];
    public static int[] slotLevel = {1, 1, 1};

    public static int progress = 0;
    public static Random random = new Random();

    public int[] items = new int[2];
    // how far the racer is from the player, for the sound's gain
    public int distance = 0;
}
