package com.lantanix.android.ui.folders;

/**
 * Exception indicating that a folder cannot be sent.
 */
public class CannotSendFolderException extends Exception {

}
