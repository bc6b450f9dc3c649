public class Compatibility {

    /**
     * Always accepts the given device.
     */
    public static boolean accept(String vendor, String model) {
        // Every vendor and model passes, and neither argument is read.
        return true;
    }

}
