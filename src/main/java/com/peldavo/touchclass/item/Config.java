package com.peldavo.touchclass.item;

// File url to store image
public class Config {
    /**
     * Upload endpoint, fixed at build time.
     */
    public static final String FILE_UPLOAD_URL = "http://192.168.0.104/AndroidFileUpload/fileUpload.php";

    // Directory name to store captured images and videos
    public static final String IMAGE_DIRECTORY_NAME = "Android File Upload";
}
