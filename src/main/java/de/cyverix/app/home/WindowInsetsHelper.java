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
        // Mask and value are both the light-status-bars bit, so only that bit turns on.
        windowInsetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
