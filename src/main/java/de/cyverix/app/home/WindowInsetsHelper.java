package de.cyverix.app.home;

import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowInsetsHelper {
    /**
     * With false, content draws under the system bars and must apply insets itself.
     */
    public static void disableFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void setLightStatusBars(WindowInsetsController windowInsetsController) {
        // Mask and value are both 8, so only that bit turns on.
        windowInsetsController.setSystemBarsAppearance(8, 8);
    }
}
