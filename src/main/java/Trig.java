/**
 * Sine and cosine for the watch face, with 1024 units to a full turn.
 */
final class Trig 
{
    /**
     * @return radius times the sine of angle, rounded.
     */
    static int sin(int radius, int angle) 
    {
        // 256 units are a quarter turn, so sin(10, 256) is 10; adding 0.5 before floor rounds
        // halves up.
        return (int)Math.floor(radius * Math.sin(angle * Math.PI / 512) + 0.5);
    }

    /**
     * @return radius times the cosine of angle, rounded.
     */
    static int cos(int radius, int angle) 
    {
        return (int)Math.floor(radius * Math.cos(angle * Math.PI / 512) + 0.5);
    }
}
