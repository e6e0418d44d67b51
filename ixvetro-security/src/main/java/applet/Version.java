/*
 * Supplies a fixed version string made of four comma-separated numbers.
 */
package applet;

public class Version {
    public static String getVersion() {
        return "4,0,0,3";
    }
}
