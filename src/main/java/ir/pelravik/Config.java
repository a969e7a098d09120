package ir.pelravik;

/**
 * Settings and state shared by the whole package. testMode is the test flag every loader sends as
 * the "te" field.
 */
final class Config {
    static String carrierName;
    static String deviceId;
    static String location;
    static String logFlag = "0";
    static String targetId;
    static String token;
    static boolean testMode;
    static boolean playing;
    static boolean popupActive;
    static boolean quizRunning;
    static boolean receiverRegistered;
}
