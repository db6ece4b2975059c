/*
 * Shared constants for server addresses, SOAP names, database and table names, circle sizes,
 * greetings, NFC and Bluetooth options, and text pieces. As interface fields they are all
 * implicitly public, static and final, including the ones that do not say so.
 */
package com.velderex.cloud.gps.utils;

public interface Constants {
    
    String DOWNLOAD_URL = "http://d.gpsvendor.example";
    /**
     * Holds only a path, with no host.
     */
    String UPDATE_URL_BUS = "/bus/version.xml";
    
    String BASE_URL = "http://www.gpsvendor.example";
    String DEFAULT_SERVER_HOST = "check.gpsvendor.example";
    
    int DEFAULT_SERVER_PORT = 61005;
    
    String GPS_SOAP_NAME = "gpsSoap";
    String SOAP_NAME = "handleSoap";
    String SOAP_NAMESPACE = "http://www.gpsvendor.example";
    String SOAP_URL = "http://check.gpsvendor.example:8090";
    
    int PACKET_SIZE = 64;
    
    String DOMAIN_TYPE_SCHOOL = "school.";
    String DOMAIN_TYPE_SCHOOL_NURSERY = "school.nurserySchool";
    
    String RELATION_IMAGE_SUFFIX = "_200x200";
    String USER_IMAGE_SUFFIX = "_large";
    
    /**
     * Written as products: 5 * 1000 gives 5000 here, 10 * 1000 gives 10000 for GPS_MIN_TIME, and
     * 10 * 60 * 1000 gives 600000 for RSYNC_DATA_PERIOD.
     */
    long GPS_SEND_PERIOD = 5 * 1000;
    
    long GPS_MIN_TIME = 10 * 1000;
    int GPS_MIN_DISTANCE = 10;
    
    String DATABASE_NAME = "card_record";
    String TABLE_USER_RELATION = "user_relation";
    String TABLE_RECORDS = "records";
    String TABLE_USER_CARD = "user_card";
    String TABLE_USERS = "users";
    String TABLE_GRADES = "grades";
    
    int DEFAULT_SCHOOL_CIRCLE = 200;
    int DEFAULT_SITE_CIRCLE = 80;
    
    /**
     * The two greeting arrays run in parallel with four entries each, so one index picks the
     * matching greeting in either language; the English list repeats Good Morning in the first two
     * slots.
     */
    String[] HELLO_MSG_CH = {"早上好", "上午好", "下午好", "晚上好"};
    String[] HELLO_MSG_EN = {"Good Morning", "Good Morning", "Good Afternoon", "Good Evening"};
    
    int DEFAULT_INTERVAL = 30;
    
    String TITLE_TEACHER = "老师";
    String TITLE_CHILD = "小朋友";
    String TITLE_STUDENT = "同学";
    
    /**
     * DIRECTION_UP and DIRECTION_DOWN are distinct single bits, 0x01 and 0x02.
     */
    public static final int DIRECTION_UP                             = 0x01;

    public static final int DIRECTION_DOWN                           = 0x02;
    
    public static final int BLUETOOTH_MODE_NE                        = 0x00;
    public static final int BLUETOOTH_MODE_LE                        = 0x01;
    
    public static final String NFC_RECEIVER_NAME_BLE                 = "BLE_NFC";
    public static final String NFC_RECEIVER_NAME_ACR1255U            = "ACR1255U-J1";
    
    public static final int NFC_RECEIVER_BASE                        = 0x00;
    public static final int NFC_RECEIVER_BLUETOOTH                   = 0x01;
    
    public static final String OPTIONS_FILE                          = "options";
    
    public static final String RESULT_SUCCESS                        = "success";
    public static final String RESULT_FAILURE                        = "failure";
    
    /**
     * HYPHENS, BOUNDARY and TRLN are plain text pieces; TRLN is a carriage return followed by a
     * line feed.
     */
    public static final String BOUNDARY                              = "=======================";
    
    public static final String HYPHENS                               = "--";
    public static final String TRLN                                  = "\r\n";

    public static final int RSYNC_DATA_PERIOD                  = 10 * 60 * 1000;
    
}
