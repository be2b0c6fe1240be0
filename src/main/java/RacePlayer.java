/**
 * The player's racer.
 */
final class RacePlayer extends Racer
{
    public int health = 0;
    public int points = 0;
}
