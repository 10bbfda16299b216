/*
 * Holds app-wide fixed values: preference file and key names, service URL format strings, cache
 * and network timings, map bounds, animation sizes, menu item ids and the enums for alert options.
 * Other classes read these directly. ForecastActivity uses SETTINGS, SETTINGS_FORECAST_REGION,
 * FORECAST_REGION_DEFAULT and CACHE_TIME_FORECAST, and InfoActivity fetches DISCLAIMER_URL. Some
 * fields are plain mutable statics, so they act as shared process-wide state rather than
 * constants.
 */
package de.galnetra.android;

import android.location.Location;

/**
 * Has only static members and nested enums, so no instance is ever needed.
 */
public class Constants {

    // Maps
    public static final int SETTINGS_GMAPS_BRIGHTNESS_DEFAULT                        = 19;
    /**
     * Default for the map type preference stored under SETTINGS_GMAPS_MAPTYPE; the brightness
     * default above pairs with SETTINGS_GMAPS_BRIGHTNESS in the same way.
     */
    public static final int SETTINGS_GMAPS_MAPTYPE_SELECTED_DEFAULT                  = 4;
    public static final String SETTINGS_GMAPS_MAPTYPE                                = "gmapsMapType";
    public static final String SETTINGS_GMAPS_BRIGHTNESS                             = "gmapsBrightness";

    /**
     * String.format needs five ints here, in this order: teller, width, height, slice index and
     * slice count. For example, (1, 550, 512, 0, 4) yields w=550&h=512&slice=0&slicecount=4.
     */
    public static final String URL_RADAR_MAPS                                        = "https://mobi.rainmap.example/Image/30?hist=15&teller=%d&w=%d&h=%d&slice=%d&slicecount=%d&ext=png";

    // Ads
    public static final String AD_PUBLISHER_ID                                        = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    // Activity results
    public static final int REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION              = 4001;

    // Settings & Preferences
    public static final String SETTINGS                                               = "galnetra_settings";
    /**
     * Key names inside the SETTINGS preference file; ForecastActivity reads and writes
     * SETTINGS_FORECAST_REGION there. Renaming any key leaves values already saved under the old
     * name unread.
     */
    public static final String PROPERTY_REG_ID                                        = "registration_id";
    public static final String PROPERTY_APP_VERSION                                   = "appVersion";
    public static final String PROPERTY_FCM_MIGRATION_FLAG                            = "fcm_migration_flag";
    public static final String SETTINGS_FORECAST_REGION                               = "forecastregion";
    public static final String SETTINGS_REGION                                        = "region";
    public static final String SETTINGS_STARTED                                       = "hasBeenStarted";
    public static final String SETTINGS_SAT_COUNTRY                                   = "satcountry";
    public static final String SETTINGS_SAT_CONTINENT                                 = "satcontinent";
    public static final String SAT_CONTINENT_EUROPA                                   = "Europa";
    public static final String SAT_CONTINENT_AFRICA                                   = "Afrika";
    public static final String SAT_COUNTRY_EUROPA_DEFAULT                             = "de";
    public static final String SAT_COUNTRY_AFRICA_DEFAULT                             = "af";
    public static final String SAT_COUNTRY_EMPTY                                      = "";

    public static final String SAT_VISUAL                                             = "satvis";
    /**
     * Hour-of-day values 9 and 19, ten hours apart; the comparison that uses them decides whether
     * either end is included.
     */
    public static final int SAT_VISUAL_HOUR_START                                     = 9;
    public static final int SAT_VISUAL_HOUR_END                                       = 19;
    public static final String SAT_INFRARED                                           = "satir";

    /**
     * Not final: a mutable static flag shared by every class in the process and reset to false
     * whenever the process restarts, so readers must cope with that default.
     */
    public static boolean IS_ZOOM_FROM_HOMEPAGE                                       = false;
    public static final String ZOOM_END_TIME                                          = "ZoomEndTime";
    public static final String ZOOM_BUNDLE_KEY                                        = "ZoomBundleKey";
    public static final String REDIRECT_ALERT                                         = "RedirectAlert";
    /**
     * Also mutable shared state; it is null until some code assigns a Location, so readers must
     * check for null before using it.
     */
    public static Location ZOOM_LOCATION                                              = null;

    // Services
    public static final int CACHE_TIME_RADAR                                          = 30000;                // 30 sec
    /**
     * Both cache times are in milliseconds. ForecastActivity.isCacheExpired adds this one to the
     * last refresh time, so a refresh at 1,000,000 ms stays fresh until the clock passes 1,300,000
     * ms.
     */
    public static final int CACHE_TIME_FORECAST                                       = 300000;               // 5 min

    /**
     * Both timeouts are in milliseconds; passing them to an API that expects seconds would make
     * them a thousand times longer.
     */
    public static final int CONNECTION_TIMEOUT                                        = 5000;                 // 5 sec
    public static final int SOCKET_TIMEOUT                                            = 60000;                // 1 min

    // Lightning
    public static final String LIGHTNING_ACTIVE                                       = "LightningActive";
    public static final String LIGHTNING_SOURCE_URL                                   = "https://mr.rainmap.example/imagesrender/berichten/lightningsource.txt";

    // General App
    public static final int TIME_OUT_SECONDS_GRAPH_VISIBLE                            = 30;

    // Menu
    public static final int OPTION_ID_REGION_SELECT                                   = 2;
    /**
     * OPTION_ID values repeat: 1, 2, 3 and 4 each appear twice in this block. Ids that share a
     * value must never be added to the same menu, or an item-id check cannot tell them apart.
     */
    public static final int OPTION_ID_RELOAD                                          = 3;
    public static final int OPTION_ID_ANIMATE_SAT                                     = 1;
    public static final int OPTION_ID_RELOAD_SAT                                      = 4;
    public static final int OPTION_ID_SHARE_RADAR                                     = 5;
    public static final int OPTION_ID_INFO                                            = 6;
    public static final int OPTION_ID_ZOOM                                            = 4;
    public static final int OPTION_ID_ANIMATE                                         = 1;
    public static final int OPTION_ID_EUROPE_SELECT                                   = 2;
    public static final int OPTION_ID_AFRICA_SELECT                                   = 3;

    // Services URLs
    public static final String URL_RADAR                                              = "https://mobi.rainmap.example/Image/?hist=15&teller=%d&w=%d&h=%d&regio=%s";
    /**
     * A plain URL with no placeholders, used as is. URL_RADAR above takes teller, width and height
     * as ints and the region as a string.
     */
    public static final String URL_LAST_TIME                                          = "https://www.rainmap.example/imagesrender/last.txt";
    /**
     * Three %s path segments come first, then three %d values for teller, width and height.
     * String.format needs exactly three strings followed by three ints; a wrong argument type
     * throws IllegalFormatConversionException.
     */
    public static final String URL_SATELLITE                                          = "https://sat.wxprovider.example/Image/%s/%s/%s?hist=15&teller=%d&w=%d&h=%d";
    public static final String DIALOG_MESSAGE_TEXT                                    = "basic_dialog_text";
    public static final String DISCLAIMER_URL                                         = "https://www.rainmap.example/data/text/tekstdisclaimerandroid.txt";
    public static final String FORECAST_URL                                           = "https://www.rainmap.example/xmlfeed.aspx";
    /**
     * Fallback forecast region. ForecastActivity matches it case-insensitively against each
     * forecast's region code, so it selects an entry only if the feed contains that code.
     */
    public static final String FORECAST_REGION_DEFAULT                                = "dld";
    public static final String RADAR_REGION_DEFAULT                                   = "";

    /**
     * The get and delete formats both start with the userid and authcode strings; delete also
     * takes the alert id as an int through %d.
     */
    public static final String ALERT_API_URL_GET                                      = "https://api.wxprovider.example/alert/2.0/get/?userid=%s&authcode=%s";
    public static final String ALERT_API_URL_DELETE                                   = "https://api.wxprovider.example/alert/2.0/delete/?userid=%s&authcode=%s&id=%d";
    /**
     * Thirteen placeholders in order: userid, authcode (%s), id (%d), latitude, longitude (%f),
     * location, skipovernight (%s), alertduration, alertsendtype, alerttime (%d), country, active
     * (%s) and playsound (%d); alerttype is fixed at 1. Each %f prints six decimals with the
     * default locale's separator, so 52.1 becomes 52.100000 under an English locale. String values
     * are inserted as given, without URL encoding.
     */
    public static final String ALERT_API_URL_UPDATE                                   = "https://api.wxprovider.example/alert/2.0/update/?userid=%s&authcode=%s&id=%d&latitude=%f&longitude=%f&location=%s&skipovernight=%s&alertduration=%d&alertsendtype=%d&alerttime=%d&alerttype=1&country=%s&active=%s&playsound=%d";

    /**
     * Latitude and longitude fill the two %f slots with six decimals each; the radius is fixed at
     * 1.
     */
    public static final String FORECAST_PRECIPITATION_API_URL_GET                     = "https://api.wxprovider.example/precipitation/getforecastbylatlon/?lat=%f&lon=%f&radius=1";
    public static final String CONFIG_URL                                             = "https://www.rainmap.example/android/settings.xml";

    // Lower/Upper Bounds (Ranges) for De
    public static final double LONGITUDE_MAX                                          = 15.5;
    /**
     * With the max values these form a box 12 degrees of longitude wide and 8 degrees of latitude
     * tall: 3.5 to 15.5 east and 47 to 55 north.
     */
    public static final double LONGITUDE_MIN                                          = 3.5;
    public static final double LATITUDE_MAX                                           = 55.0;
    public static final double LATITUDE_MIN                                           = 47.0;

    /**
     * The width is 38 pixels greater than the height, so passing the two in swapped order gives a
     * different image shape.
     */
    public static final int DEFAULT_IMAGE_WIDTH                                       = 550;
    public static final int DEFAULT_IMAGE_HEIGHT                                      = 512;
    /**
     * Animation frame count and timings; the last-frame value (2000) is five times the per-frame
     * value (400).
     */
    public static final int ANIMATION_SIZE                                            = 4;
    public static final int ANIMATION_FRAME_DURATION                                  = 400;
    public static final int ANIMATION_LASTFRAME_DURATION                              = 2000;
    public static final int ANIMATION_SKIPCOUNT                                       = 1;
    public static final String FORECAST_ITEMS                                         = "ForecastItems";
    public static final String LATITUDE                                               = "Latitude";
    public static final String LONGITUDE                                              = "Longitude";

    public static final int NUMBER_OF_SLICES                                          = 4;
    public static final int INTERVAL_IN_MINUTES                                       = 5;

    // screen names
    public static String   SCREEN_NAME_ABOUT_DIALOG                                   = "de.galnetra.android.fragment.AboutDialogFragment";
    /**
     * Like the entry above, these are class names held as plain, non-final strings; moving or
     * renaming a fragment class does not change them.
     */
    public static String   SCREEN_NAME_SATELLITE                                      = "de.galnetra.android.fragment.SatelliteFragment";
    public static String   SCREEN_NAME_FORECAST                                       = "de.galnetra.android.fragment.ForecastFragment";
    public static String   SCREEN_NAME_RADAR                                          = "de.galnetra.android.fragment.RadarFragment";
    public static String   SCREEN_NAME_GMAPS                                          = "de.galnetra.android.fragment.GmapsFragment";
    public static String   SCREEN_NAME_ALERT                                          = "de.galnetra.android.fragment.AlertFragment";
    public static String   SCREEN_NAME_ALERT_DIALOG                                   = "de.galnetra.android.fragment.AlertDialogFragment";
    public static String   SCREEN_NAME_MAPS_SETTINGS_DIALOG                           = "de.galnetra.android.fragment.MapsSettingsDialogFragment";

    public static final String KEY_SHOW_UPSELL                                        = "KEY_SHOW_UPSELL";

    /**
     * Alert timer options
     */
    public static enum AlertDurationActive {FOREVER, ONE_MONTH, ONE_WEEK, ONE_DAY, UNTIL_FIRED}

    /**
     * Alert send options
     */
    public static enum AlertSendType {
        /**
         * Declaration order fixes each constant's ordinal(), from ALERTTYPE_NONE at 0 to
         * ALERTTYPE_FCM_GALNETRA at 33. Inserting or reordering entries shifts every later ordinal
         * and any value derived from it.
         */
        ALERTTYPE_NONE,
        ALERTTYPE_EMAIL,
        ALERTTYPE_SMS,
        ALERTTYPE_EMAIL_SMS,
        ALERTTYPE_APPLE_PUSH,
        ALERTTYPE_AC2DM,
        ALERTTYPE_WP7_PUSH,
        ALERTTYPE_APPLE_IPAD_PUSH,
        ALERTTYPE_BLACKBERRY_PUSH,
        ALERTTYPE_GCM,
        ALERTTYPE_APPLE_PUSH_V2,
        ALERTTYPE_APPLE_IPAD_PUSH_V2,
        ALERTTYPE_APPLE_PUSH_V2_DEV,
        ALERTTYPE_APPLE_IPAD_PUSH_V2_DEV,
        ALERTTYPE_GCM_V2,
        ALERTTYPE_APPLE_PUSH_BE,
        ALERTTYPE_APPLE_PUSH_BE_DEV,
        ALERTTYPE_GCM_V2_WEERSLAG,
        ALERTTYPE_IOS_WEERSLAG_DEV,
        ALERTTYPE_IOS_WEERSLAG,
        ALERTTYPE_IOS_RAINRADAR_DEV,
        ALERTTYPE_IOS_RAINRADAR,
        ALERTTYPE_IOS_GALNETRA_DEV,
        ALERTTYPE_IOS_GALNETRA,
        ALERTTYPE_IOS_METEOX_DEV,
        ALERTTYPE_IOS_METEOX,
        ALERTTYPE_IOS_SAT24_DEV,
        ALERTTYPE_IOS_SAT24,
        ALERTTYPE_GCM_METEOX,
        ALERTTYPE_GCM_SAT24,
        ALERTTYPE_GCM_RAINRADAR,
        ALERTTYPE_GCM_RAIN_ALERT_EU,
        ALERTTYPE_FCM_WEERSLAG,
        ALERTTYPE_FCM_GALNETRA

    }

    /**
     * Alert type options
     */
    public static enum AlertType {
        /**
         * As with AlertSendType, declaration order sets ordinal(): RAIN is 0 and ALL is 7.
         */
        RAIN,
        LIGHTNING,
        DRY,
        ALARM,
        TEMP,
        TEMP_WINDCHILL,
        WIND,
        ALL
    }

    /**
     * Notification window options
     */
    public static enum AlertNotificationWindow {
        /**
         * ALWAYS has ordinal 0 and NOT_WEEKEND has 5; reordering the entries changes these
         * numbers.
         */
        ALWAYS,
        DAYTIME_ONLY,
        NOT_DAYTIME,
        NOT_NIGHTTIME,
        WEEKEND_ONLY,
        NOT_WEEKEND
    }

    /**
     * Result types after alert rest api call
     */
    public static enum AlertResultType {CREATE, UPDATE, DELETE, GET, PAUSE}

    /**
     * Pause duration options
     */
    public static enum AlertPauseDuration {DAY, WEEK, MONTH, NONE}

}
