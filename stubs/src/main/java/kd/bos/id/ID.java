// Stand-in for the platform: text forms of generated ids.
package kd.bos.id;

public class ID {

    public static String longTo36Radix(long id) {
        return Long.toString(id, 36).toUpperCase();
    }
}
