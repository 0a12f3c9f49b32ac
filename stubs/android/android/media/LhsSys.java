// Stands in for the OEM board's framework class android.media.LhsSys (GPIO pins): there are no pins
// here, so pulling one does nothing and reports false.
package android.media;

public class LhsSys {
    public static boolean pullUp(int pin) {
        return false;
    }

    public static boolean pullDown(int pin) {
        return false;
    }
}
