/*
 * Holds the string constants that name analytics events and the keys of their parameters, plus a
 * small builder for the parameter map. Constants without _PARAM_ name an event. Those containing
 * _PARAM_ are keys inside the Map<String, Object> that goes with it, which is the shape
 * ParamsBuilder.build returns and ITrackingService.trackEvent takes. Many keys share one text,
 * such as "Offline File", so within a single map they are the same entry. FiksuTrackingService
 * switches on EVENT_SIGNUP, so these values must stay compile-time constants for that case label
 * to compile.
 */
package com.lantanix.android.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Every field is a public static final String with a literal initializer, so each is a constant
 * that other classes copy into their own bytecode. After changing a value, recompile every class
 * that uses it, or the old text keeps being used.
 */
public class Events {
    /**
     * Two value styles coexist: slash-separated paths such as this one, and values identical to
     * the constant's own Java name (see EVENT_FILE_VIEW_ACTION_EMAIL_LINK). Code that compares
     * names must use the value and assume neither style.
     */
    public static final String EVENT_LOGIN = "login";
    public static final String EVENT_LOGIN_FORGOT_PASSWORD = "login/forgot/password";
    public static final String EVENT_TRACKER_SENT_FILES_DETAILS = "tracker/sent/filesdetails";
    public static final String EVENT_VIEW_FILE = "view/file";
    /**
     * Keys for the view/file event's parameters; "File Size" and "Offline File" are map keys, not
     * event names.
     */
    public static final String EVENT_VIEW_FILE_PARAM_SIZE = "File Size";
    public static final String EVENT_VIEW_FILE_PARAM_OFFLINE_FILE = "Offline File";
    /**
     * Has the same text as EVENT_SEND_SUCCESS_PARAM_OFFLINE_FILES_COUNT and both EVENT_SEND_PRESS
     * count keys, so any of these four constants reads or writes the same map entry.
     */
    public static final String EVENT_SEND_EDIT_MESSAGE_PARAM_OFFLINE_FILE_COUNT = "Offline File Count";
    public static final String EVENT_TRACKER_SENT_TRACK_DOWNLOAD = "tracker/sent/trackdownload";
    public static final String EVENT_FILE_VIEW_ACTION_PRESSED = "file/viewaction/pressed";
    public static final String EVENT_FILE_VIEW_ACTION_DELETE = "file/viewaction/delete";
    public static final String EVENT_FILE_VIEW_ACTION_COPY_LINK = "file/viewaction/copylink";
    /**
     * Unlike its neighbours, this value repeats the constant's name instead of a file/viewaction/
     * path, so matching on that prefix does not include it.
     */
    public static final String EVENT_FILE_VIEW_ACTION_EMAIL_LINK = "EVENT_FILE_VIEW_ACTION_EMAIL_LINK";
    public static final String EVENT_FILE_VIEW_ACTION_OFFLINE = "EVENT_FILE_VIEW_ACTION_OFFLINE";
    public static final String EVENT_FILE_VIEW_ACTION_RENAME = "file/viewaction/rename";
    public static final String EVENT_FILE_VIEW_ACTION_OPEN_IN = "file/viewaction/openin";
    /**
     * Equal to EVENT_VIEW_FILE_PARAM_OFFLINE_FILE and to every other "Offline File" key below.
     * Putting two of them into one ParamsBuilder keeps only the value set last.
     */
    public static final String EVENT_FILE_VIEW_ACTION_OPEN_IN_PARAM_OFFLINE_FILE = "Offline File";
    public static final String EVENT_FILE_VIEW_ACTION_SIGN = "file/viewaction/sign";
    public static final String EVENT_FILE_VIEW_ACTION_SIGN_PARAM_OFFLINE_FILE = "Offline File";
    public static final String EVENT_FILE_VIEW_ACTION_SEND = "file/viewaction/send";
    /**
     * Event store/filesize carries its measurement under the key "Size" (next line), which differs
     * from the "File Size" key used by view/file.
     */
    public static final String EVENT_UPLOAD_FILE_SIZE = "store/filesize";
    public static final String EVENT_UPLOAD_FILE_SIZE_PARAM_SIZE = "Size";
    public static final String EVENT_TRACKER_RECEIVED_FILES_DETAILS = "tracker/received/filesdetails";
    public static final String EVENT_TRACKER_RECEIVED = "tracker/received";
    public static final String EVENT_TRACKER_SENT = "tracker/sent";
    public static final String EVENT_SEND_SUCCESS = "send/success";
    public static final String EVENT_MOVE_COMPLETED = "move/completed";
    public static final String EVENT_MOVE_SELECT_FOLDER = "move/selectfolder";
    public static final String EVENT_SEND_SUCCESS_PARAM_OFFLINE_FILES_COUNT = "Offline File Count";
    public static final String EVENT_SHARE_PRESS = "share/press";
    public static final String EVENT_SEND_ADD_CONTACTS = "send/addcontacts";
    public static final String EVENT_PASSCODE_OFF = "passcode/off";
    public static final String EVENT_PASSCODE_ON = "passcode/on";
    public static final String EVENT_PASSCODE_SETUP = "passcode/setup";
    /**
     * Send and share each have their own editmessage event, but only the send one has a count key
     * constant (EVENT_SEND_EDIT_MESSAGE_PARAM_OFFLINE_FILE_COUNT).
     */
    public static final String EVENT_SEND_EDIT_MESSAGE = "send/editmessage";
    public static final String EVENT_SHARE_EDIT_MESSAGE = "share/editmessage";
    public static final String EVENT_STORE_SELECTED_MEDIA = "store/selectedmedia";
    /**
     * The key's text is just "Number", so nothing in the map itself ties it to the
     * store/selectedmedia event.
     */
    public static final String EVENT_STORE_SELECTED_PARAM_MEDIA = "Number";
    public static final String EVENT_LOGOUT = "logout";
    public static final String EVENT_SHARE_SUCCESS = "share/success";
    public static final String EVENT_SETTINGS = "settings/launch";
    public static final String EVENT_SETTINGS_TUTORIAL = "EVENT_SETTINGS_TUTORIAL";
    public static final String SETTINGS_CLEAR_TEMP_CACHE = "SETTINGS_CLEAR_TEMP_CACHE";
    public static final String EVENT_SETTINGS_FEEDBACK = "EVENT_SETTINGS_FEEDBACK";
    public static final String EVENT_SETTINGS_RATE = "EVENT_SETTINGS_RATE";
    public static final String EVENT_SETTINGS_PASSCODE = "settings/passcode";
    public static final String EVENT_SETTINGS_ABOUT = "settings/about";
    public static final String EVENT_SETTINGS_TERMSOFSERVICE = "settings/termsofservice";
    public static final String EVENT_SETTINGS_PRIVACYPOLICY = "settings/privacypolicy";
    /**
     * FiksuTrackingService.trackEvent matches this exact value to report a registration. Changing
     * the text changes which events reach that call, and the case label picks up the new value
     * only after recompiling.
     */
    public static final String EVENT_SIGNUP = "signup";
    public static final String EVENT_SIGNUP_TERMS_CONDITIONS = "signup/terms/conditions";
    public static final String EVENT_SIGNUP_INVALID_EMAIL = "signup/invalidemail";
    public static final String EVENT_SIGNUP_PASSWORDS_DONT_MATCH = "signup/password/dontmatch";
    public static final String EVENT_SIGNUP_PASSWORD_LESSTHAN_6 = "signup/password/lessthan6";
    public static final String EVENT_SIGNUP_PASSWORD_LESSTHAN_12 = "signup/password/lessthan12";
    public static final String EVENT_SIGNUP_VALIDATE_EMAIL_RESEND = "EVENT_SIGNUP_VALIDATE_EMAIL_RESEND";
    public static final String EVENT_SIGNUP_VALIDATE_EMAIL_LOGIN = "EVENT_SIGNUP_VALIDATE_EMAIL_LOGIN";
    public static final String EVENT_SEND_FLOW_MY_FOLDERS = "send/flow/myfolders";
    public static final String EVENT_SEND_FLOW_LOCAL_FILES = "send/flow/localfiles";
    public static final String EVENT_SEND_FLOW_PHOTO_LIB = "send/flow/photolibrary";
    /**
     * The send/press event and its file-preview variant use separate key constants. Since both
     * texts are equal, a map filled through either constant looks the same.
     */
    public static final String EVENT_SEND_PRESS_PARAM_OFFLINE_FILE_COUNT = "Offline File Count";
    public static final String EVENT_SEND_PRESS_FROM_FILE_PREVIEW_PARAM_OFFLINE_FILE_COUNT = "Offline File Count";
    public static final String EVENT_STORE_SUCCESS = "store/success";
    public static final String EVENT_STORE_FLOW_LOCAL_FILES = "store/flowlocalfiles";
    public static final String EVENT_FOLDER_VIEW_UPLOAD = "folderview/upload";
    public static final String EVENT_FOLDER_VIEW_SEND = "folderview/send";
    public static final String EVENT_FOLDER_VIEW_SHARE = "folderview/share";
    public static final String EVENT_FOLDER_VIEW_RENAME = "folderview/rename";
    public static final String EVENT_FOLDER_VIEW_NEW_FOLDER = "folderview/newfolder";
    public static final String EVENT_FOLDER_VIEW_DELETE = "folderview/delete";
    public static final String EVENT_FOLDER_VIEW_SELECTION_OPEN_IN = "folderview/selection/openin";
    public static final String EVENT_FOLDER_VIEW_SELECTION_FILE = "folderview/selection/file";
    public static final String EVENT_FOLDER_VIEW_SELECTION_FOLDER = "folderview/selection/folder";
    public static final String EVENT_FOLDER_VIEW_SELECTION_SEND = "folderview/selection/send";
    public static final String EVENT_FOLDER_VIEW_SELECTION_NEW_FOLDER = "folderview/selection/newfolder";
    public static final String EVENT_FOLDER_VIEW_SELECTION_RENAME = "folderview/selection/rename";
    public static final String EVENT_FOLDER_VIEW_SELECTION_SIGN = "folderview/selection/sign";
    public static final String EVENT_FOLDER_VIEW_SELECTION_NEW = "";
    public static final String EVENT_FOLDER_VIEW_SELECTION_DOWNLOAD = "";
    public static final String EVENT_FOLDER_VIEW_SELECTION_DELETE = "folderview/selection/delete";
    public static final String EVENT_FOLDER_VIEW_SELECTION_SHARE = "folderview/selection/share";
    public static final String EVENT_FOLDER_VIEW_SELECTION_MOVE = "folderview/selection/move";
    public static final String EVENT_FOLDER_VIEW_SELECTION_OFFLINE = "";
    public static final String EVENT_FOLDER_VIEW_SELECTION_COPY_LINK = "";
    public static final String EVENT_FOLDER_VIEW_SELECTION_EMAIL_LINK = "";
    public static final String EVENT_FOLDER_VIEW_SELECTION_EDIT_TXT = "";
    public static final String EVENT_FOLDER_VIEW_SELECTION_OFFLINE_FILE_UPDATE = "";
    public static final String EVENT_SEND_PRESS = "send/press";
    public static final String EVENT_SHARE_ADD_CONTACTS = "share/addcontacts";
    public static final String EVENT_SHARE_EDIT_PERMISSIONS = "share/editpermissions";
    public static final String EVENT_NO_SIGNUP_NO_LOGIN = "nosignupnologin";
    public static final String EVENT_FRE_LAUNCH = "fre/launch";
    public static final String EVENT_FRE_GETSTARTED = "fre/getstarted";
    public static final String EVENT_FIRST_LOGIN = "first/login";
    /**
     * The value send/filepreview does not start with send/press, so a prefix match on the press
     * event will not catch it.
     */
    public static final String EVENT_SEND_PRESS_FROM_FILE_PREVIEW = "send/filepreview";
    public static final String EVENT_SPRINGBOARD_LAUNCH = "EVENT_SPRINGBOARD_LAUNCH";
    public static final String EVENT_SPRINGBOARD_MY_FOLDERS = "EVENT_SPRINGBOARD_MY_FOLDERS";
    public static final String EVENT_SPRINGBOARD_OFFLINE_FILES = "EVENT_SPRINGBOARD_OFFLINE_FILES";
    public static final String EVENT_SPRINGBOARD_SIGN = "EVENT_SPRINGBOARD_SIGN";
    public static final String EVENT_SPRINGBOARD_SRT = "EVENT_SPRINGBOARD_SRT";
    public static final String EVENT_SPRINGBOARD_SEND = "EVENT_SPRINGBOARD_SEND";
    public static final String EVENT_SPRINGBOARD_STORE = "EVENT_SPRINGBOARD_STORE";
    public static final String EVENT_STORE_TOOK_PICTURE_WITH_CAMERA = "EVENT_STORE_TOOK_PICTURE_WITH_CAMERA";
    public static final String EVENT_STORE_TOOK_VIDEO_WITH_CAMERA = "EVENT_STORE_TOOK_VIDEO_WITH_CAMERA";
    public static final String EVENT_SEND_FLOW_CAMERA = "EVENT_SEND_FLOW_CAMERA";
    public static final String EVENT_STORE_PRESS = "EVENT_STORE_PRESS";
    public static final String EVENT_STORE_SWIPE_CAMERA = "EVENT_STORE_SWIPE_CAMERA";
    public static final String EVENT_STORE_SWIPE_PHOTO_LIB = "EVENT_STORE_SWIPE_PHOTO_LIB";
    public static final String EVENT_STORE_FLOW_CAMERA = "EVENT_STORE_FLOW_CAMERA";
    public static final String EVENT_STORE_FLOW_PHOTO_LIB = "EVENT_STORE_FLOW_PHOTO_LIB";
    public static final String EVENT_STORE_CREATE_NEW_FOLDER = "EVENT_STORE_CREATE_NEW_FOLDER";

    /**
     * From here on, every event constant (those without _PARAM_) has its own Java name as its
     * value, so within this part two event values are equal only if their names are.
     */
    public static final String EVENT_DROPDOWN_UPLOAD = "EVENT_DROPDOWN_UPLOAD";
    public static final String EVENT_DROPDOWN_SHARE = "EVENT_DROPDOWN_SHARE";
    public static final String EVENT_DROPDOWN_NEW = "EVENT_DROPDOWN_NEW";
    public static final String EVENT_DROPDOWN_SORT = "EVENT_DROPDOWN_SORT";
    public static final String EVENT_DROPDOWN_NEW_FOLDER = "EVENT_DROPDOWN_NEW_FOLDER";
    public static final String EVENT_DROPDOWN_ORGANIZE = "EVENT_DROPDOWN_ORGANIZE";
    public static final String EVENT_DROPDOWN_MOVE = "EVENT_DROPDOWN_MOVE";
    public static final String EVENT_DROPDOWN_DELETE = "EVENT_DROPDOWN_DELETE";

    public static final String EVENT_OFFLINE_UPDATE_ALL = "EVENT_OFFLINE_UPDATE_ALL";
    public static final String EVENT_OFFLINE_RELEASE_ALL = "EVENT_OFFLINE_RELEASE_ALL";

    public static final String EVENT_OFFLINE_MARK_FILE_NOT_OFFLINE = "EVENT_OFFLINE_MARK_FILE_NOT_OFFLINE";
    public static final String EVENT_OFFLINE_MARK_FILE_OFFLINE = "EVENT_OFFLINE_MARK_FILE_OFFLINE";
    public static final String EVENT_OFFLINE_FILE_UPDATE_FROM_PREVIEW = "EVENT_OFFLINE_FILE_UPDATE_FROM_PREVIEW";

    public static final String EVENT_SWIPE_SHARE = "EVENT_SWIPE_SHARE";
    public static final String EVENT_SWIPE_SEND = "EVENT_SWIPE_SEND";
    public static final String EVENT_SWIPE_RENAME = "EVENT_SWIPE_RENAME";
    public static final String EVENT_SWIPE_OPEN_IN = "EVENT_SWIPE_OPEN_IN";
    /**
     * Seven swipe events (open in, sign, download, email link, copy link, store, send) each get an
     * "Offline File" key constant, and all hold the same text. Which event the flag belongs to is
     * known only from the event name passed alongside the map.
     */
    public static final String EVENT_SWIPE_OPEN_IN_PARAM_OFFLINE_FILE = "Offline File";
    public static final String EVENT_SWIPE_SIGN = "EVENT_SWIPE_SIGN";
    public static final String EVENT_SWIPE_SIGN_PARAM_OFFLINE_FILE = "Offline File";
    public static final String EVENT_SWIPE_NEW = "EVENT_SWIPE_NEW";
    public static final String EVENT_SWIPE_DOWNLOAD = "EVENT_SWIPE_DOWNLOAD";
    public static final String EVENT_SWIPE_DOWNLOAD_PARAM_OFFLINE_FILE = "Offline File";
    public static final String EVENT_SWIPE_DELETE = "EVENT_SWIPE_DELETE";
    public static final String EVENT_SWIPE_NEW_FOLDER = "EVENT_SWIPE_NEW_FOLDER";
    public static final String EVENT_SWIPE_EDIT_TXT = "EVENT_SWIPE_EDIT_TXT";
    public static final String EVENT_SWIPE_OFFLINE = "EVENT_SWIPE_OFFLINE";
    public static final String EVENT_SWIPE_EMAIL_LINK = "EVENT_SWIPE_EMAIL_LINK";
    public static final String EVENT_SWIPE_EMAIL_LINK_PARAM_OFFLINE_FILE = "Offline File";
    public static final String EVENT_SWIPE_COPY_LINK = "EVENT_SWIPE_COPY_LINK";
    public static final String EVENT_SWIPE_COPY_LINK_PARAM_OFFLINE_FILE = "Offline File";
    public static final String EVENT_SWIPE_STORE = "EVENT_SWIPE_STORE";
    public static final String EVENT_SWIPE_STORE_PARAM_OFFLINE_FILE = "Offline File";
    public static final String EVENT_SWIPE_SEND_PARAM_OFFLINE_FILE = "Offline File";
    public static final String EVENT_SWIPE_OFFLINE_FILE_UPDATE = "EVENT_SWIPE_OFFLINE_FILE_UPDATE";

    public static final String EVENT_SIGN_PRESS = "EVENT_SIGN_PRESS";
    public static final String EVENT_SIGN_SPRINGBOARD_FROM_EMAIL = "EVENT_SIGN_SPRINGBOARD_FROM_EMAIL";
    public static final String EVENT_SIGN_OPENED_SAMPLE_PDF = "EVENT_SIGN_OPENED_SAMPLE_PDF";
    public static final String EVENT_SIGN_SPRINGBOARD_MY_FOLDERS = "EVENT_SIGN_SPRINGBOARD_MY_FOLDERS";
    public static final String EVENT_SIGN_TOOLBAR_QUICKSIGN = "EVENT_SIGN_TOOLBAR_QUICKSIGN";
    public static final String EVENT_SIGN_SIGNATURE_ADDED = "EVENT_SIGN_SIGNATURE_ADDED";
    public static final String EVENT_SIGN_TOOLBAR_INSERTIMAGE = "EVENT_SIGN_TOOLBAR_INSERTIMAGE";
    public static final String EVENT_SIGN_INSERTIMAGE_ADDED = "EVENT_SIGN_INSERTIMAGE_ADDED";
    public static final String EVENT_SIGN_TOOLBAR_STYLE = "EVENT_SIGN_TOOLBAR_STYLE";
    public static final String EVENT_SIGN_TOOLBAR_INSERTTEXT = "EVENT_SIGN_TOOLBAR_INSERTTEXT";
    public static final String EVENT_SIGN_INSERTTEXT_ADDED = "EVENT_SIGN_INSERTTEXT_ADDED";
    public static final String EVENT_SIGN_TOOLBAR_INSERTDATE = "EVENT_SIGN_TOOLBAR_INSERTDATE";
    public static final String EVENT_SIGN_INSERTDATE_ADDED = "EVENT_SIGN_INSERTDATE_ADDED";
    public static final String EVENT_SIGN_TOOLBAR_SIGNATURE = "EVENT_SIGN_TOOLBAR_SIGNATURE";
    public static final String EVENT_SIGN_STORE_CLOUD = "EVENT_SIGN_STORE_CLOUD";
    public static final String EVENT_SIGN_TOOLBAR_CLEAR = "EVENT_SIGN_TOOLBAR_CLEAR";
    public static final String EVENT_SIGN_SEND_VIA_YSI = "EVENT_SIGN_SEND_VIA_YSI";
    public static final String EVENT_SIGN_SEND_VIA_EMAIL = "EVENT_SIGN_SEND_VIA_EMAIL";

    public static final String EVENT_IAP_USER_CLICK_UPGRADE_BUTTON = "EVENT_IAP_USER_CLICK_UPGRADE_BUTTON";
    public static final String EVENT_IAP_USER_CLICK_MANAGE_SUBSCRIPTION_BUTTON = "EVENT_IAP_USER_CLICK_MANAGE_SUBSCRIPTION_BUTTON";
    public static final String EVENT_IAP_UPGRADE_SUCCESS = "EVENT_IAP_UPGRADE_SUCCESS";
    public static final String EVENT_IAP_UPGRADE_FAILURE = "EVENT_IAP_UPGRADE_FAILURE";
    public static final String EVENT_IAP_SHOW_UPGRADE_PROMPT = "EVENT_IAP_SHOW_UPGRADE_PROMPT";
    /**
     * Key for the prompt's reason. The value type is not fixed here, because ParamsBuilder accepts
     * any Object.
     */
    public static final String EVENT_IAP_SHOW_UPGRADE_PROMPT_PARAM_REASON = "Upgrade Prompt Reason";
    public static final String EVENT_IAP_USER_CLICK_UPGRADE_OPTION = "EVENT_IAP_USER_CLICK_UPGRADE_OPTION";
    /**
     * Same text as EVENT_IAP_USER_CLICK_UPGRADE_ITEM_DETAILS_PARAM_PRODUCT_ID, so both product id
     * keys address one map entry.
     */
    public static final String EVENT_IAP_USER_CLICK_UPGRADE_OPTION_PARAM_PRODUCT_ID = "Purchasing Product Id";
    public static final String EVENT_IAP_USER_CLICK_UPGRADE_ITEM_DETAILS = "EVENT_IAP_USER_CLICK_UPGRADE_ITEM_DETAILS";
    public static final String EVENT_IAP_USER_CLICK_UPGRADE_ITEM_DETAILS_PARAM_PRODUCT_ID = "Purchasing Product Id";

    public static final String EVENT_SHARE_REMOVE_USER = "EVENT_SHARE_REMOVE_USER";
    public static final String EVENT_SHARE_REINVITE = "EVENT_SHARE_REINVITE";
    public static final String EVENT_SHARE_SWITCHED_VRI = "EVENT_SHARE_SWITCHED_VRI";

    /**
     * The API error event has four keys (next lines), each a space-separated label. Since their
     * texts differ, a map for one error can hold all four at once.
     */
    public static final String EVENT_API_ERROR = "EVENT_API_ERROR";
    public static final String EVENT_API_ERROR_PARAM_HTTP_STATUS = "Http status";
    public static final String EVENT_API_ERROR_PARAM_SERVER_ERROR_CODE = "Server error code";
    public static final String EVENT_API_ERROR_PARAM_SERVER_ERROR_MESSAGE = "Server error message";
    public static final String EVENT_API_ERROR_PARAM_REQUEST = "Request";


    /**
     * Fluent builder: chain setParam calls and finish with build. For example, new
     * ParamsBuilder().setParam(EVENT_UPLOAD_FILE_SIZE_PARAM_SIZE, 1024).build() gives a map with
     * one entry "Size" -> 1024.
     */
    public static class ParamsBuilder {
        /**
         * Backed by a HashMap, so entry order is not kept and the builder is not safe to share
         * between threads without outside locking. Null keys and null values are accepted.
         */
        private final Map<String, Object> mParams;

        /**
         * Each builder starts empty, so build() on a fresh builder returns an empty map, not null.
         */
        public ParamsBuilder() {
            mParams = new HashMap<>();
        }

        /**
         * A repeated key replaces the earlier value: setParam("Size", 1).setParam("Size", 2)
         * leaves "Size" -> 2. Returns this so calls can be chained.
         */
        public ParamsBuilder setParam(String key, Object value) {
            mParams.put(key, value);
            return this;
        }

        /**
         * Returns the builder's own map, not a copy. Later setParam calls change a map already
         * handed out, and calling build twice yields the same instance, which the receiver may
         * also modify.
         */
        public Map<String, Object> build() {
            return mParams;
        }
    }
}
