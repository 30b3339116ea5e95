package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose
import java.io.Serializable

/** A timing point of an event at [km], with the participant's time there once reached */
data class Split(
    @Expose val key: String = "",
    @Expose val name: String? = null,
    @Expose val km: Double = 0.0,
    @Expose val timeStr: String? = null
) : Serializable
