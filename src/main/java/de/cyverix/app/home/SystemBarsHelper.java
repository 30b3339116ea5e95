package de.cyverix.app.home;

import android.view.WindowInsetsController;

public final class SystemBarsHelper {
    public static void clearLightStatusBars(WindowInsetsController windowInsetsController) {
        // Value 0 with the light-status-bars mask clears that bit and leaves the other appearance
        // flags unchanged.
        windowInsetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
