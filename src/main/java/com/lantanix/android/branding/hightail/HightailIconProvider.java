/*
 * Maps folders, remote files and local files to drawable resource ids for their icons. Folders are
 * chosen by share type and, for folders shared by another owner, by write permission. Files go
 * through getIconResourceFromExtension, which compares a lower-cased extension against a fixed set
 * of names and falls back to the default file-type drawable. Local File objects reach it through
 * getIconResourceFromFilename, which cuts the extension after the last dot, while remote files
 * supply their own extension. The class declares no fields, so its methods depend only on their
 * arguments.
 */
package com.lantanix.android.branding.hightail;

import com.lantanix.android.R;
import com.lantanix.android.branding.FileIconProvider;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class HightailIconProvider extends FileIconProvider {
    @Override
    public int getIconResource(@NotNull HTFolder folder) {
        int iconRes;
        // Only two share types get their own icons; any other value of the share type falls to the
        // plain folder icon in the default branch.
        switch (folder.getShareType()) {
            case SHARED_BY_OTHER_OWNER:
                // A folder shared by someone else shows the shared icon only when its permissions
                // allow writing; without write access it shows the read-only icon instead.
                iconRes = folder.getPermissions().canWrite ?
                        R.drawable.folder_shared_selector :
                        R.drawable.folder_read_only_selector;
                break;
            case OWNED_SHARED:
                // The owner's own shared folders get the owner icon whatever their permissions,
                // unlike the branch above.
                iconRes = R.drawable.folder_shared_owner_selector;
                break;
            default:
                iconRes = R.drawable.folder_folder_selector;
        }
        return iconRes;
    }

    @Override
    public int getIconResource(@NotNull HTFile file) {
        // The extension is lower-cased before the lookup, so "PDF" and "pdf" both match. A null
        // extension gives the default icon.
        String extension = file.getExtension();
        return getIconResourceFromExtension(extension == null ? null : extension.toLowerCase());
    }

    /**
     * Directories always get the plain folder icon, because a local File carries no share type or
     * permissions.
     */
    public int getIconResource(@NotNull File file) {
        if (file.isDirectory()) {
            return R.drawable.folder_folder_selector;
        } else {
            return getIconResourceFromFilename(file.getName());
        }
    }

    public int getIconResourceFromFilename(String filename) {
        int iconRes;
        int i = filename.lastIndexOf('.');
        // An index of -1 means there is no dot at all, and 0 means the name starts with its only
        // dot, as in ".nomedia"; both are treated as having no extension and get the default icon.
        if (i <= 0) {
            iconRes = R.drawable.filetype_default_selector;
        } else {
            // Only the text after the last dot counts, so "archive.tar.gz" yields "gz", which is
            // not in the table and gets the default, while "Photo.JPG" yields "jpg". A name ending
            // in a dot leaves nothing after it, which matches no entry.
            String extension = filename.substring(i + 1).toLowerCase();
            iconRes = getIconResourceFromExtension(extension);
        }
        return iconRes;
    }

    /**
     * Matching uses case-sensitive equals, so callers must lower-case first, as both callers here
     * do; an upper-case extension would fall through to the default. Near-duplicates such as jpg
     * and jpeg, htm and html, or tif and tiff each map to their own drawable, so adding a type
     * means adding both a branch and a matching drawable.
     */
    private int getIconResourceFromExtension(String extension) {
        // Starting from the default means that null and any unlisted extension both return it
        // without needing an else branch.
        int iconRes = R.drawable.filetype_default_selector;
        if (extension != null) {
            if (extension.equals("7z")) {
                iconRes = R.drawable.filetype_7z_selector;
            } else if (extension.equals("aac")) {
                iconRes = R.drawable.filetype_aac_selector;
            } else if (extension.equals("ai")) {
                iconRes = R.drawable.filetype_ai_selector;
            } else if (extension.equals("aif")) {
                iconRes = R.drawable.filetype_aif_selector;
            } else if (extension.equals("aiff")) {
                iconRes = R.drawable.filetype_aiff_selector;
            } else if (extension.equals("avi")) {
                iconRes = R.drawable.filetype_avi_selector;
            } else if (extension.equals("bmp")) {
                iconRes = R.drawable.filetype_bmp_selector;
            } else if (extension.equals("cad")) {
                iconRes = R.drawable.filetype_cad_selector;
            } else if (extension.equals("cdr")) {
                iconRes = R.drawable.filetype_cdr_selector;
            } else if (extension.equals("cr2")) {
                iconRes = R.drawable.filetype_cr2_selector;
            } else if (extension.equals("csv")) {
                iconRes = R.drawable.filetype_csv_selector;
            } else if (extension.equals("doc")) {
                iconRes = R.drawable.filetype_doc_selector;
            } else if (extension.equals("docx")) {
                iconRes = R.drawable.filetype_docx_selector;
            } else if (extension.equals("dwf")) {
                iconRes = R.drawable.filetype_dwf_selector;
            } else if (extension.equals("dwg")) {
                iconRes = R.drawable.filetype_dwg_selector;
            } else if (extension.equals("eps")) {
                iconRes = R.drawable.filetype_eps_selector;
            } else if (extension.equals("exe")) {
                iconRes = R.drawable.filetype_exe_selector;
            } else if (extension.equals("f4v")) {
                iconRes = R.drawable.filetype_f4v_selector;
            } else if (extension.equals("fla")) {
                iconRes = R.drawable.filetype_fla_selector;
            } else if (extension.equals("flv")) {
                iconRes = R.drawable.filetype_flv_selector;
            } else if (extension.equals("gif")) {
                iconRes = R.drawable.filetype_gif_selector;
            } else if (extension.equals("htm")) {
                iconRes = R.drawable.filetype_htm_selector;
            } else if (extension.equals("html")) {
                iconRes = R.drawable.filetype_html_selector;
            } else if (extension.equals("ico")) {
                iconRes = R.drawable.filetype_ico_selector;
            } else if (extension.equals("indd")) {
                iconRes = R.drawable.filetype_indd_selector;
            } else if (extension.equals("jpeg")) {
                iconRes = R.drawable.filetype_jpeg_selector;
            } else if (extension.equals("jpg")) {
                iconRes = R.drawable.filetype_jpg_selector;
            } else if (extension.equals("keynote")) {
                iconRes = R.drawable.filetype_keynote_selector;
            } else if (extension.equals("m4a")) {
                iconRes = R.drawable.filetype_m4a_selector;
            } else if (extension.equals("m4v")) {
                iconRes = R.drawable.filetype_m4v_selector;
            } else if (extension.equals("mov")) {
                iconRes = R.drawable.filetype_mov_selector;
            } else if (extension.equals("mp3")) {
                iconRes = R.drawable.filetype_mp3_selector;
            } else if (extension.equals("mp4")) {
                iconRes = R.drawable.filetype_mp4_selector;
            } else if (extension.equals("mpg")) {
                iconRes = R.drawable.filetype_mpg_selector;
            } else if (extension.equals("msg")) {
                iconRes = R.drawable.filetype_msg_selector;
            } else if (extension.equals("mts")) {
                iconRes = R.drawable.filetype_mts_selector;
            } else if (extension.equals("nef")) {
                iconRes = R.drawable.filetype_nef_selector;
            } else if (extension.equals("otf")) {
                iconRes = R.drawable.filetype_otf_selector;
            } else if (extension.equals("pdf")) {
                iconRes = R.drawable.filetype_pdf_selector;
            } else if (extension.equals("png")) {
                iconRes = R.drawable.filetype_png_selector;
            } else if (extension.equals("ppt")) {
                iconRes = R.drawable.filetype_ppt_selector;
            } else if (extension.equals("pptx")) {
                iconRes = R.drawable.filetype_pptx_selector;
            } else if (extension.equals("psb")) {
                iconRes = R.drawable.filetype_psb_selector;
            } else if (extension.equals("psd")) {
                iconRes = R.drawable.filetype_psd_selector;
            } else if (extension.equals("qbb")) {
                iconRes = R.drawable.filetype_qbb_selector;
            } else if (extension.equals("qbm")) {
                iconRes = R.drawable.filetype_qbm_selector;
            } else if (extension.equals("rar")) {
                iconRes = R.drawable.filetype_rar_selector;
            } else if (extension.equals("rtf")) {
                iconRes = R.drawable.filetype_rtf_selector;
            } else if (extension.equals("sit")) {
                iconRes = R.drawable.filetype_sit_selector;
            } else if (extension.equals("sitx")) {
                iconRes = R.drawable.filetype_sitx_selector;
            } else if (extension.equals("stl")) {
                iconRes = R.drawable.filetype_stl_selector;
            } else if (extension.equals("swf")) {
                iconRes = R.drawable.filetype_swf_selector;
            } else if (extension.equals("tif")) {
                iconRes = R.drawable.filetype_tif_selector;
            } else if (extension.equals("tiff")) {
                iconRes = R.drawable.filetype_tiff_selector;
            } else if (extension.equals("ttf")) {
                iconRes = R.drawable.filetype_ttf_selector;
            } else if (extension.equals("txt")) {
                iconRes = R.drawable.filetype_txt_selector;
            } else if (extension.equals("wav")) {
                iconRes = R.drawable.filetype_wav_selector;
            } else if (extension.equals("wma")) {
                iconRes = R.drawable.filetype_wma_selector;
            } else if (extension.equals("wmv")) {
                iconRes = R.drawable.filetype_wmv_selector;
            } else if (extension.equals("xls")) {
                iconRes = R.drawable.filetype_xls_selector;
            } else if (extension.equals("xlsm")) {
                iconRes = R.drawable.filetype_xlsm_selector;
            } else if (extension.equals("xlsx")) {
                iconRes = R.drawable.filetype_xlsx_selector;
            } else if (extension.equals("zip")) {
                // zip is the one entry whose drawable name does not follow the
                // filetype_<extension>_selector pattern used by the others.
                iconRes = R.drawable.filetype_zip_lrg_selector;
            }
        }
        return iconRes;
    }
}
