package com.lantanix.android.util;

import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.mobcom.MobCom;

/**
 * Localized text for MobCom error codes that arrive without a message. Codes without their own
 * text get the default error message.
 */
public class MobComErrorMsg {

    private MobComErrorMsg() {
    }

    public static String getErrorMsg(int code) {
        int resId;
        switch (code) {
            case MobCom.ERROR_SERVER_UNREACHABLE:
                resId = R.string.mobcom_error_server_unreachable;
                break;
            case MobCom.ERROR_TIMEOUT:
                resId = R.string.mobcom_error_timeout;
                break;
            case MobCom.ERROR_NO_WRITE_PERMISSION:
                resId = R.string.mobcom_error_no_write_permission;
                break;
            case MobCom.ERROR_NO_READ_PERMISSION:
                resId = R.string.mobcom_error_no_read_permission;
                break;
            case MobCom.ERROR_NEED_TO_LOGIN:
                resId = R.string.mobcom_error_need_to_login;
                break;
            case MobCom.ERROR_INVALID_EMAIL_FOUND:
                resId = R.string.invalid_email;
                break;
            case MobCom.ERROR_SRT_BATCH_PASSWORD_WRONG:
                resId = R.string.mobcom_error_wrong_batch_password;
                break;
            case MobCom.ERROR_FOLDER_NOT_FOUND:
                resId = R.string.mobcom_error_folder_not_found;
                break;
            default:
                resId = R.string.error_defualt_message;
        }
        return HTApplication.getAppContext().getString(resId);
    }

    /**
     * Every code shares the default error title.
     */
    public static String getErrorTitle(int code) {
        return HTApplication.getAppContext().getString(R.string.error_default_title);
    }
}
