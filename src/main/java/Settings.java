/**
 * Game settings.
 */
final class Settings
{
    public static int level = 1;
}
