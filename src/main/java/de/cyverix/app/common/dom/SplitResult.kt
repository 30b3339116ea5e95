package de.cyverix.app.common.dom

/** The splits of a participant's event */
data class SplitResult(val splits: List<Split>)
