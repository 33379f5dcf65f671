/*
 * Builds the local path a photo address is saved under, from the download folder, the active
 * account and, for an album, the pending account. The same address keeps mapping to the same file
 * while those stay unchanged, and isSaved only checks that this file exists.
 */
package com.app.utils;

import com.app.config.AppConfig;
import com.app.model.User;
import com.app.service.AppController;

import java.io.File;

/**
 * Where a photo is saved: downloadPath / "name---fb_user---id" of the active account /
 * "name---fb_album---id" of the pending account when it is an album / the address's last path
 * segment. Each folder level is left out when it is not set.
 */
public class FileUtils {

    public static String getSavePath(String url) {
        String path = AppConfig.downloadPath;
        AppController controller = AppController.getInstance();
        User active = controller.getActiveAccount();
        if (active != null && active.getId() != null) {
            path += File.separator + active.getDisplayName() + "---fb_user---" + active.getId();
        }
        User pending = controller.getPendingAccount();
        if (pending != null && pending.getType() == 3 && pending.getId() != null) {
            path += File.separator + pending.getDisplayName() + "---fb_album---" + pending.getId();
        }
        // The query is cut first, so an address ending in /pics/b.jpg?s=1 saves as b.jpg.
        String name = url.split("\\?")[0];
        return path + File.separator + name.substring(name.lastIndexOf('/') + 1);
    }

    public static boolean isSaved(String url) {
        return new File(getSavePath(url)).exists();
    }
}
