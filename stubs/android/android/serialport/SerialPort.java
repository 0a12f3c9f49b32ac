// Stands in for the serial port library's android.serialport.SerialPort (not served): the device path is
// taken under the directory named by the system property "serialport.root"; the baud rate is ignored.
package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads {@code <root><path>} (a file or FIFO the device writes) and appends to {@code <root><path>.out}. */
public class SerialPort {
    public static final String ROOT_PROPERTY = "serialport.root";

    private final FileInputStream in;
    private final FileOutputStream out;

    public SerialPort(File device, int baudrate) throws SecurityException, IOException {
        File path = new File(System.getProperty(ROOT_PROPERTY, ""), device.getPath());
        in = new FileInputStream(path);
        out = new FileOutputStream(path.getPath() + ".out", true);
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void tryClose() {
        try {
            in.close();
            out.close();
        } catch (IOException ignored) {
        }
    }
}
