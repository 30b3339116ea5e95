package de.cyverix.app.common.dom

/** The favourites module; its colours style the list and its swipe actions. */
class FavoritesModule : MeetingModule()
