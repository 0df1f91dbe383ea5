/*
 * Holds the tag under which the tests look up NLog output.
 */
package in.co.cc.nsdk.fcm.payload;

public class AppConstants {
    public static final String APPTAG = "NSDK";
}
