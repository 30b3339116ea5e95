package de.cyverix.app.common.dom

/** A filter of the participant search: one event, or all when [eventKey] is null */
data class SearchFilterItem(val eventKey: String?, val title: String)
